/*
 * Holds four blocking loops in one Runnable, chosen by kind, with target and source cast to suit
 * that kind. Kind 0 accepts sockets for a JudgeServer. Kind 1 reads one Connection. Kind 2 reads
 * newline-delimited JSON for a Session, and any other kind writes a Session's queued frames. The
 * loops hand work to a hub's thread through submit or post. Kinds 1 and 2 post a close task last,
 * so it is queued behind every chunk or line they passed on.
 */
package app.venue;

import app.relay.RelayTask;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

// blocking socket loops: accepting, reading and writing
public final class ConnectionWorker implements Runnable
{
    /**
     * Picks the loop; a target or source of the wrong type fails with ClassCastException.
     */
    public final int kind;
    public final Object target;
    public final Object source;

    public ConnectionWorker(final int kind, final Object target, final Object source)
    {
        this.kind = kind;
        this.target = target;
        this.source = source;
    }

    public final void run()
    {
        switch (this.kind)
        {
            case 0:
            {
                // Accepts until the listener closes; each socket is handed
                // to the hub's thread.
                final ServerSocket serverSocket = (ServerSocket) this.target;
                final JudgeServer hub = (JudgeServer) this.source;

                // Closing the listener from stop makes accept throw, which ends this loop.
                while (!serverSocket.isClosed())
                {
                    final Socket socket;
                    try
                    {
                        socket = serverSocket.accept();
                    }
                    catch (final IOException e)
                    {
                        // The listener was closed.
                        return;
                    }
                    // The listener is passed along so the task can tell it has since been
                    // replaced.
                    hub.submit(new AcceptTask(hub, socket, serverSocket));
                }
                return;
            }
            case 1:
            {
                // Reads one connection and passes each chunk to the hub's
                // thread; the close is queued behind them.
                final Connection connection = (Connection) this.target;
                final InputStream input = (InputStream) this.source;

                Intrinsics.checkNotNull(input);

                final JudgeServer hub = connection.server;
                // An 8 KiB read buffer, reused for every read.
                final byte[] buffer = new byte[8 * 0x400];

                try
                {
                    while (true)
                    {
                        // The 10 s timeout set on accept also ends this loop through the catch.
                        final int count = input.read(buffer);

                        if (count < 0)
                        {
                            break;
                        }
                        // Copies exactly count bytes, because the buffer is overwritten by the
                        // next read.
                        hub.submit(new RelayTask(2, connection,
                            Arrays.copyOf(buffer, count)));
                    }
                }
                catch (final Exception exception)
                {
                    // The close task below reports the connection's end.
                }
                // This runs on the same single-threaded executor as the chunk tasks, so it runs
                // after all of them.
                hub.submit(new CloseTask(connection, 0));
                return;
            }
            case 2:
            {
                final Session session = (Session) this.target;
                final InputStream input = (InputStream) this.source;

                Intrinsics.checkNotNull(input);

                // Newline-delimited input; each line that parses as a JSON
                // object is passed to the session's hub.
                final var pending = new ByteArrayOutputStream();
                final byte[] buffer = new byte[0x4000];

                try
                {
                    while (true)
                    {
                        final int count = input.read(buffer);

                        if (count < 0)
                        {
                            break;
                        }

                        // Start of the part of this chunk not yet consumed by a line.
                        int start = 0;
                        for (int i = 0; i < count; i++)
                        {
                            if (buffer[i] == '\n')
                            {
                                // Joins the line's bytes, without the newline, to any partial line
                                // carried over from earlier reads. Decoding only once the line is
                                // complete keeps multi-byte UTF-8 characters that are split across
                                // reads intact.
                                pending.write(
                                    buffer, start, i - start);

                                final String line = pending.toString(
                                    Charsets.UTF_8.name());

                                // Cleared before parsing, so the next line starts empty even when
                                // this one is skipped.
                                pending.reset();
                                start = i + 1;
                                Intrinsics.checkNotNull(line);

                                JsonObject object = null;
                                JsonElement element = null;

                                try
                                {
                                    element = Json.Default.parseToJsonElement(line);
                                }
                                catch (final Exception ignored)
                                {
                                    // Lines that are not JSON are skipped.
                                }
                                // Arrays, strings and numbers parse but are dropped; for example,
                                // the line [1] posts nothing.
                                if (element instanceof JsonObject)
                                {
                                    object = (JsonObject) element;
                                }
                                if (object != null)
                                {
                                    session.hub.post(new RelayTask(6, session, object));
                                }
                            }
                        }

                        // Carries the bytes after the last newline over to the next read; this is
                        // zero bytes when the chunk ended with a newline.
                        pending.write(buffer, start, count - start);
                        // Stop reading once an unterminated line outgrows the limit.
                        if (pending.size() >
                                (!session.reading && session.isServer
                                    ? 64 * 0x400 : 32 * 0x400 * 0x400))
                        {
                            // The limit is 64 KiB while the session is a server and not reading,
                            // and 32 MiB otherwise. Example: 70,000 pending bytes under the first
                            // limit stop the loop without a failure report, and only the close
                            // task follows.
                            break;
                        }
                    }
                }
                catch (final Exception exception)
                {
                    // The failure is posted before the close task, so the hub handles it first.
                    session.hub.post(new FailureTask(session, exception, 1));
                }
                session.hub.post(new ConnectionCloseTask(session, 4));
                return;
            }
            default:
            {
                // Writes queued frames in order until the wake signal arrives.
                final Session session = (Session) this.target;
                final OutputStream output = (OutputStream) this.source;

                Intrinsics.checkNotNull(output);

                try
                {
                    byte[] frame;

                    // take blocks until a frame arrives. The loop ends when the wake signal object
                    // itself is taken, compared by identity, and frames queued after it are not
                    // written.
                    while ((frame = (byte[]) session.outgoing.take())
                            != session.wakeSignal)
                    {
                        output.write(frame);
                        output.flush();
                    }
                }
                catch (final Exception exception)
                {
                    // A close is posted only when a write fails; ending on the wake signal posts
                    // nothing.
                    session.hub.post(new ConnectionCloseTask(session, 5));
                }
            }
        }
    }
}
