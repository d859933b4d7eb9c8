/*
 * Runs on the hub's executor thread for each socket that the accept loop hands over, and decides
 * whether to keep it. The socket is closed and dropped when it came from a listener that is no
 * longer current, when 32 connections are already tracked, or when 8 are already open from the
 * same peer address. Otherwise it gets the next id and a Connection in the hub's shared map, and a
 * daemon read thread starts on its input. Any throwable is rethrown unchecked to the QuietTask
 * wrapper that submit adds.
 */
package app.venue;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;

// turn one accepted socket into a tracked Connection and start its read thread
public final class AcceptTask implements Function0
{
    public final JudgeServer server;
    public final Socket socket;
    /**
     * The listener that accepted this socket, compared by identity with the hub's current
     * listener.
     */
    public final ServerSocket serverSocket;

    public AcceptTask(final JudgeServer server, final Socket socket, final ServerSocket serverSocket)
    {
        this.server = server;
        this.socket = socket;
        this.serverSocket = serverSocket;
    }

    public final Object invoke()
    {
        try
        {
            final Socket socket = this.socket;

            // A null socket throws here and reaches the outer catch.
            Intrinsics.checkNotNull(socket);

            final JudgeServer hub = this.server;
            // This map is also changed by Connection.close and JudgeServer.stop.
            final LinkedHashMap<Integer, Connection> map = hub.connections;

            // A socket accepted by a listener that is no longer the current
            // one is dropped.
            if (hub.listener != this.serverSocket)
            {
                try
                {
                    socket.close();
                }
                catch (final Exception exception)
                {
                    // Already gone.
                }
                return Unit.INSTANCE;
            }
            // The 33rd socket is closed without ever being tracked or given an id.
            if (map.size() >= 32)
            {
                // At most 32 connections in total.
                try
                {
                    socket.close();
                }
                catch (final Exception exception)
                {
                    // Already gone.
                }
            }
            else
            {
                final InetAddress peer = socket.getInetAddress();
                String remote;
                if (peer == null || (remote = peer.getHostAddress()) == null)
                {
                    // Every socket with no resolvable address shares the empty key, so they all
                    // count against one per-peer limit.
                    remote = "";
                }
                int fromPeer = 0;
                for (final Connection held : map.values())
                {
                    // The increment only goes negative on int overflow. Example: 7 held
                    // connections from one address give fromPeer 7, so the socket is accepted;
                    // with 8 it is rejected.
                    if (held.remoteAddress.equals(remote) && ++fromPeer < 0)
                    {
                        throw new ArithmeticException("Count overflow has happened.");
                    }
                }
                if (fromPeer >= 8)
                {
                    // At most 8 connections from one peer address.
                    try
                    {
                        socket.close();
                    }
                    catch (final Exception exception)
                    {
                        // Already gone.
                    }
                }
                else
                {
                    // The counter starts at 1 and only moves forward here.
                    final int id = hub.nextId;

                    hub.nextId = id + 1;

                    // If getting the output stream throws, nothing has been put into the map yet.
                    final Connection connection = new Connection(hub, socket, id, remote);

                    // The connection must be registered before reads start, because
                    // Connection.close only removes and reports a connection that the map still
                    // maps to it.
                    map.put(id, connection);
                    try
                    {
                        socket.setTcpNoDelay(true);
                        // A read that waits 10 s with no data throws, which ends the read loop and
                        // queues its close.
                        socket.setSoTimeout(10000);
                    }
                    catch (final Exception exception)
                    {
                        // Socket options are best-effort.
                    }
                    final InputStream theReader = socket.getInputStream();
                    // Kind 1 selects the per-connection read loop, which owns all blocking reads
                    // on this socket.
                    final Thread thread = new Thread(new ConnectionWorker(1, connection, theReader), "judge-read");
                    thread.setDaemon(true);
                    thread.start();
                }
            }
            return Unit.INSTANCE;
        }
        catch (final Throwable throwable)
        {
            // Checked exceptions pass through here without being declared.
            throw sneakyThrow(throwable);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
    {
        // T is inferred as RuntimeException at the call site, and the cast is erased, so any
        // throwable is thrown as it is.
        throw (T) thrown;
    }
}
