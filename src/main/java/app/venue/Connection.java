package app.venue;

import codec.BinaryCodec;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.text.Charsets;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// one accepted peer socket
public final class Connection
{
    public final JudgeServer server;
    public final Socket socket;
    public final int id;

    // The peer's address, used to cap connections per peer.
    public final String remoteAddress;

    // Bytes received but not yet parsed into WebSocket frames.
    public byte[] buffer;

    /*
    Frame budget: at most 60 frames in any 10-second window; readFrames
    reports failure beyond that.
    */
    public long lastWindowMillis;
    /**
     * Frames counted since lastWindowMillis. The window is fixed, not sliding: the count restarts
     * at the first frame arriving more than 10000 ms after the last restart.
     */
    public int frameCount;

    /**
     * Set once by close(); later calls still close the socket but skip the map removal and the
     * event.
     */
    public boolean closed;

    /*
    When set, close() sends a close event for this connection to the events
    bridge.
    */
    public volatile boolean upgraded;

    public final OutputStream output;
    public final ExecutorService executor;

    /*
    Only this single-worker writer performs socket writes.
    */
    public Connection(final JudgeServer server, final Socket socket, final int id,
            final String remoteAddress)
            throws IOException
    {
        this.server = server;
        this.socket = socket;
        this.id = id;
        this.remoteAddress = remoteAddress;
        this.buffer = new byte[0];
        this.lastWindowMillis = System.currentTimeMillis();

        final OutputStream outputStream = socket.getOutputStream();

        this.output = outputStream;
        // One writer thread per connection keeps writes in order; it is shut down in close().
        this.executor = Executors.newSingleThreadExecutor(
            new DaemonThreadFactory(1));
    }

    // idempotent; also invoked from stop()
    public final void close()
    {
        // Writes already queued still run after shutdown; new sends are rejected.
        this.executor.shutdown();
        try
        {
            // Also ends the blocking read on the read thread.
            this.socket.close();
        }
        catch (final Exception exception)
        {
            // Already closed.
        }
        // Checked after the socket close, so a repeat call still closes the socket while the map
        // and event work happens once.
        if (this.closed)
        {
            return;
        }
        this.closed = true;

        final JudgeServer server = this.server;
        final Integer key = this.id;

        // Removed only while the map holds this instance, so a stale close cannot remove another
        // entry under the same id.
        if (server.connections.get(key) != this)
        {
            return;
        }
        server.connections.remove(key);
        if (this.upgraded)
        {
            server.events.dispatch(new JsonObject(MapsKt.mapOf(
                new Pair("type", JsonElementKt.JsonPrimitive("close")),
                new Pair("conn", JsonElementKt.JsonPrimitive(this.id)))).toString());
        }
    }

    // Parse out and relay every complete frame currently buffered. Returns
    // false when the connection must be closed (protocol error or over
    // rate). Only masked text, close and ping frames are acted on; 64-bit
    // lengths and payloads over 4 KiB are rejected.
    public final boolean readFrames()
    {
        byte[] buf;

        // Loops while a 2-byte header may be present; a partial frame stays in pending for the
        // next read.
        while ((buf = this.buffer).length >= 2)
        {
            // The top four bits, FIN and RSV, are ignored; only the opcode is used.
            final int opcode = buf[0] & 0x0F;
            final boolean masked = (buf[1] & 0x80) != 0;
            final int length7 = buf[1] & 0x7F;
            final int length;
            // Offset of the masking key in `buf`.
            int maskOff = 2;

            if (length7 == 126)
            {
                if (buf.length < 4)
                {
                    return true;
                }
                // 16-bit big-endian length: bytes 0x01 0x00 give 256.
                length = ((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF);
                maskOff = 4;
            }
            else if (length7 == 127)
            {
                // A 64-bit length would exceed the 4 KiB cap anyway, so it is refused outright.
                return false;
            }
            else
            {
                length = length7;
            }

            // Client frames must be masked.
            if (!masked || length > 0x1000)
            {
                return false;
            }

            // Header, 4-byte key and payload: a masked 5-byte text frame needs 2 + 4 + 5 = 11
            // bytes.
            final int total = maskOff + 4 + length;

            if (buf.length < total)
            {
                return true; // wait for the rest of the frame
            }

            // Rate guard over a 10-second window, counted for every frame.
            final long now = System.currentTimeMillis();

            if (now - this.lastWindowMillis > 10000)
            {
                this.lastWindowMillis = now;
                this.frameCount = 0;
            }
            // Only complete frames count, so a frame still waiting for bytes uses no budget;
            // ignored opcodes still count.
            if (++this.frameCount > 60)
            {
                return false;
            }

            final int keyOff = maskOff;
            final byte[] payload = new byte[length];

            for (int i = 0; i < length; i++)
            {
                // Unmasking: payload byte i is XORed with key byte i mod 4.
                payload[i] = (byte) (buf[maskOff + 4 + i] ^ buf[keyOff + (i & 3)]);
            }

            // Consumed before dispatch, so a frame is never parsed twice, even when a send
            // follows.
            this.buffer = ArraysKt.copyOfRange(buf, total, buf.length);
            switch (opcode)
            {
                // Invalid UTF-8 in the payload becomes U+FFFD instead of failing the frame.
                case 0x1:
                    // Text: pass the message on to the events bridge.
                    final JsonObject message = new JsonObject(MapsKt.mapOf(
                        new Pair("type", JsonElementKt.JsonPrimitive("message")),
                        new Pair("conn", JsonElementKt.JsonPrimitive(this.id)),
                        new Pair("text", JsonElementKt.JsonPrimitive(new String(payload,
                            Charsets.UTF_8)))));

                    this.server.events.dispatch(message.toString());
                    continue;
                // The pong uses opcode 10 and the same payload; the connection stays open.
                case 0x9:
                    // Ping -> pong echoing the payload.
                    this.send(false, BinaryCodec.frame(10, payload));
                    continue;
                case 0x8:
                    // Close: answer with a close frame, then close the socket.
                    this.send(true, BinaryCodec.frame(8, new byte[0]));
                    // Stops here: bytes after the close frame stay unread, and the write task
                    // closes the connection.
                    return true;
                default:
                    // Other frames are ignored.
            }
        }
        return true;
    }

    // MARK: -
    // Minimal HTTP/1.1 response, then close.
    public final void writeResponse(final int code, final String type, final byte[] body)
    {
        // Codes not listed get the reason phrase Error.
        final String texts = (String) MapsKt.mapOf(
            new Pair(200, "OK"),
            new Pair(400, "Bad Request"),
            new Pair(403, "Forbidden"),
            new Pair(404, "Not Found"),
            new Pair(405, "Method Not Allowed"),
            new Pair(503, "Service Unavailable")
        ).get(code);
        final String status = texts == null ? "Error" : texts;
        // Content-Length counts body bytes, not characters.
        final String head = "HTTP/1.1 " + code + " " + status + "\r\n" +
        "Content-Type: " + type + "\r\n" +
        "Content-Length: " + body.length + "\r\n" +
        "Cache-Control: no-store\r\n" +
        "Connection: close\r\n" +
        // Allows own and inline scripts, inline styles and connections to
        // the page's own origin and WebSockets; everything else is denied.
        "Content-Security-Policy: default-src 'none'; script-src 'self' 'unsafe-inline';" +
            " style-src 'unsafe-inline'; connect-src 'self' ws:; base-uri 'none';" +
            " form-action 'none'; frame-ancestors 'none'\r\n" +
        "X-Content-Type-Options: nosniff\r\n" +
        "Referrer-Policy: no-referrer\r\n\r\n";
        final byte[] headBytes = head.getBytes(Charsets.UTF_8);

        // Head and body are queued as one write with closeAfter, so the response is followed by a
        // half-close and a close.
        this.send(true, ArraysKt.plus(headBytes, body));
    }

    public final void respondError(final String message, final int code)
    {
        // Encoded first so the Content-Length matches the UTF-8 byte count.
        final byte[] encoded = message.getBytes(Charsets.UTF_8);

        this.writeResponse(code, "text/plain; charset=utf-8", encoded);
    }

    /*
    Queue bytes on the connection's writer. When closeAfter is set, the
    connection is closed once they are written.
    */
    public final void send(final boolean closeAfter, final byte[] frame)
    {
        // After close() the writer rejects the task; the exception is dropped, so bytes sent then
        // are lost.
        try
        {
            final Executor executor = this.executor;

            executor.execute(
                new WriteTask(this, frame, this.server, closeAfter));
        }
        catch (final Exception exception)
        {
            // The writer has been shut down; the connection is closing.
        }
    }
}
