/*
 * Session state is shared by several threads: a reader and a writer started by start(), callers of
 * send(), and close(). start() must be given the TLS endpoint before anything is sent, because
 * until then send() drops messages. Outgoing JSON goes through the queue as newline-terminated
 * UTF-8 lines. close() wakes the writer, shuts the endpoint and the socket, and runs onClose on
 * the first call.
 */
package app.venue;

import java.io.InputStream;
import java.io.OutputStream;
import org.bouncycastle.tls.TlsProtocol;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;
import kotlinx.serialization.json.JsonObject;

import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * State for one connection: socket, hello message, flags and a queue of outgoing packets. A server-side
 * session starts out writable.
 */
public final class Session {

    public final boolean isServer;
    public final Socket socket;
    public final VenueSession hub;
    public final LinkedBlockingQueue outgoing;
    /**
     * Zero-length packet that close() queues; send() never makes an empty packet, since each one
     * ends in a newline.
     */
    public final byte[] wakeSignal;

    public TlsProtocol endpoint;

    public JsonObject hello;
    public volatile boolean writable;
    public volatile boolean closed;
    public Function1 listener;
    public Function0 onClose;
    public MessageHandler handler;
    public Exception error;
    public volatile boolean reading;
    public volatile boolean timedOut;

    public Session(VenueSession hub, Socket socket, boolean isServer) {
        this.hub = hub;
        this.socket = socket;
        this.isServer = isServer;
        this.hello = new JsonObject(MapsKt.emptyMap());
        this.writable = isServer;
        this.outgoing = new LinkedBlockingQueue<>();
        this.wakeSignal = new byte[0];
    }

    public final void close() {
        // empty packet wakes the writer thread
        outgoing.offer(wakeSignal);
        try {
            TlsProtocol ep = this.endpoint;
            if (ep != null) ep.close();
        } catch (Exception e) {}
        try {
            this.socket.close();
        } catch (Exception e) {}
        // Only a call that finds closed still false runs onClose. Later calls still queue the wake
        // packet and close the endpoint and socket again, ignoring any errors.
        if (!closed) {
            closed = true;
            Function0 handler = this.onClose;
            if (handler != null) handler.invoke();
        }
    }

    public final void start(TlsProtocol endpoint) {
        this.endpoint = endpoint;
        boolean blocking = true; // a TlsProtocol built on streams is blocking; getInputStream() checks it too
        if (!blocking) {
            throw new IllegalStateException("Cannot use InputStream in non-blocking mode! Use offerInput() instead.");
        }
        InputStream reader = endpoint.getInputStream();
        if (!blocking) {
            throw new IllegalStateException("Cannot use OutputStream in non-blocking mode! Use offerOutput() instead.");
        }
        OutputStream writer = endpoint.getOutputStream();
        // The reader thread gets the TLS input stream and the writer thread its output stream.
        // Both are daemon threads, so they do not keep the process alive.
        Thread t1 = new Thread(new ConnectionWorker(2, this, reader), "venue-read");
        t1.setDaemon(true);
        t1.start();
        Thread t2 = new Thread(new ConnectionWorker(3, this, writer), "venue-write");
        t2.setDaemon(true);
        t2.start();
    }

    public final void send(JsonObject obj) {
        // Messages sent before start() sets the endpoint, or after close(), are dropped without
        // notice.
        if (closed || this.endpoint == null) return;
        // The JSON text plus a newline, so {"a":1} is queued as 8 bytes.
        outgoing.offer((obj + "\n").getBytes(Charsets.UTF_8));
    }
}
