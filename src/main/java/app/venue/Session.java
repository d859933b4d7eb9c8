package app.venue;

import i1.J_2;
import i1.L_2;
import i1.N_2;

import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * State for one connection: socket, codec, flags and a queue of outgoing packets. A server-side
 * session starts out writable.
 */
public final class Session {

    public final boolean isServer;
    public final Socket socket;
    public final VenueSession hub;
    public final LinkedBlockingQueue outgoing;
    public final byte[] wakeSignal;

    public N_2 endpoint;

    public O.t_2 codec;
    public volatile boolean writable;
    public volatile boolean closed;
    public B.l_2 listener;
    public B.a_2 onClose;
    public MessageHandler handler;
    public Exception error;
    public volatile boolean reading;
    public volatile boolean timedOut;

    public Session(VenueSession hub, Socket socket, boolean isServer) {
        this.hub = hub;
        this.socket = socket;
        this.isServer = isServer;
        this.codec = new O.t_2(s.l_2.Q);
        this.writable = isServer;
        this.outgoing = new LinkedBlockingQueue<>();
        this.wakeSignal = new byte[0];
    }

    public final void close() {
        // empty packet wakes the writer thread
        outgoing.offer(wakeSignal);
        try {
            N_2 ep = this.endpoint;
            if (ep != null) ep.n(true);
        } catch (Exception e) {}
        try {
            this.socket.close();
        } catch (Exception e) {}
        // onClose runs only on the first call, while the steps above repeat on every call.
        if (!closed) {
            closed = true;
            B.a_2 handler = this.onClose;
            if (handler != null) handler.a();
        }
    }

    public final void start(N_2 endpoint) {
        this.endpoint = endpoint;
        boolean blocking = endpoint.z;
        // Both the reader and the writer thread need blocking streams, so a non-blocking endpoint
        // is rejected before any thread starts.
        if (!blocking) {
            throw new IllegalStateException("Cannot use InputStream in non-blocking mode! Use offerInput() instead.");
        }
        J_2 reader = endpoint.h;
        if (!blocking) {
            throw new IllegalStateException("Cannot use OutputStream in non-blocking mode! Use offerOutput() instead.");
        }
        L_2 writer = endpoint.i;
        Thread t1 = new Thread(new ConnectionWorker(2, this, reader), "venue-read");
        t1.setDaemon(true);
        t1.start();
        Thread t2 = new Thread(new ConnectionWorker(3, this, writer), "venue-write");
        t2.setDaemon(true);
        t2.start();
    }

    public final void send(O.t_2 obj) {
        // Sends made before start or after close are dropped without notice.
        if (closed || this.endpoint == null) return;
        // Each message goes out as one line of text, with the newline marking its end.
        outgoing.offer((obj + "\n").getBytes(G.a_2.a));
    }
}
