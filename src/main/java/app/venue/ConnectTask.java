/*
 * Opens an outgoing TLS client connection on a worker thread. It tunes the peer's socket, connects
 * with a 10-second limit, runs the TLS handshake with the payload, then posts the resulting
 * protocol to the listener as a RelayTask of kind 5. Any exception posts a FailureTask instead,
 * and a socket timeout also marks the session as timed out.
 */
package app.venue;

import app.relay.RelayTask;
import org.bouncycastle.tls.TlsClientProtocol;

import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

public final class ConnectTask implements Runnable {

    public final Session peer;
    public final String host;
    public final int port;
    public final byte[] payload;
    public final VenueSession listener;

    public ConnectTask(Session peer, String host, int port, byte[] payload, VenueSession listener) {
        this.peer = peer;
        this.host = host;
        this.port = port;
        this.payload = payload;
        this.listener = listener;
    }

    @Override
    public final void run() {
        Session peer = this.peer;
        String host = this.host;
        int port = this.port;
        byte[] payload = this.payload;
        VenueSession listener = this.listener;
        try {

            peer.socket.setTcpNoDelay(true);
            peer.socket.setKeepAlive(true);
            long start = System.currentTimeMillis();
            peer.socket.connect(new InetSocketAddress(host, port), 10000);
            // the handshake gets whatever is left of the 10 s budget
            peer.socket.setSoTimeout(Math.max(1, 10000 - (int) (System.currentTimeMillis() - start)));
            TlsClientProtocol hr = TlsSockets.connectTls(peer.socket, payload);
            // Zero turns the read timeout off, so reads after the handshake can block
            // indefinitely.
            peer.socket.setSoTimeout(0);
            listener.post(new RelayTask(5, peer, hr));
        } catch (Exception e) {

            // The flag is set before the failure is posted, so it is already in place when the
            // listener gets the task.
            if (e instanceof SocketTimeoutException) peer.timedOut = true;
            listener.post(new FailureTask(peer, e, 0));
        }
    }
}
