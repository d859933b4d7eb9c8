/*
 * Background socket work for the venue link, chosen by kind. Kind 0 runs on a newly accepted
 * socket: it sets TCP options and completes the TLS handshake under a 10 second read timeout. It
 * then clears the timeout and posts an AcceptTask2 so the session is created on the server's
 * queue. A failed handshake closes the socket and, when a relay bridge is set, reports the peer
 * address and exception to it. Other kinds unregister an NSD service and wait up to two seconds on
 * a latch.
 */
package app.venue;

import android.net.nsd.NsdManager;

import org.bouncycastle.tls.TlsServerProtocol;
import app.garrenia.web.ActivityBridge;
import app.garrenia.web.NsdRegistrationListener;
import app.fennolix.SettingsStore;
import runtime.ResolveState;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class SocketTask implements Runnable {
    public final int kind;
    public final Object t1;
    public final Object t2;
    public final Object t3;
    public final Object t4;

    public SocketTask(Object t1, Object t2, Object t3, Object t4, int kind) {
        this.kind = kind;
        this.t1 = t1;
        this.t2 = t2;
        this.t3 = t3;
        this.t4 = t4;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                Socket socket = (Socket) this.t1;
                byte[] secret = (byte[]) this.t2;
                VenueSession server = (VenueSession) this.t3;
                ServerSocket acceptedServer = (ServerSocket) this.t4;
                try {
                    socket.setTcpNoDelay(true);
                    socket.setKeepAlive(true);
                    // The 10000 ms timeout bounds how long the handshake can block on reads; it is
                    // reset to 0, meaning no timeout, once TLS is established.
                    socket.setSoTimeout(10000);
                    byte[] header = TlsSockets.protocolLabel;
                    // Authenticate the accepted socket before it becomes a session
                    TlsServerProtocol tls = TlsSockets.acceptTls(socket, secret);
                    socket.setSoTimeout(0);
                    // The listener that accepted is passed on, so AcceptTask2 can discard the
                    // socket if server.listenSocket has changed by then.
                    server.post(new AcceptTask2(server, acceptedServer, socket, tls, 0));
                } catch (Exception e) {
                    try {
                        socket.close();
                    } catch (Exception unused) {
                    }
                    ActivityBridge bridge = server.relay;
                    if (bridge != null) {
                        InetAddress inetAddress = socket.getInetAddress();
                        // A missing address or message becomes an empty string; for example, an
                        // IOException with no message reports the host with "IOException: ".
                        String str = "";
                        String host = inetAddress != null ? inetAddress.getHostAddress() : null;
                        if (host == null) {
                            host = str;
                        }
                        String simpleName = e.getClass().getSimpleName();
                        String message = e.getMessage();
                        if (message != null) {
                            str = message;
                        }
                        bridge.handleMessage(host, simpleName + ": " + str);
                    }
                } finally {
                    // The decrement is in finally, so each run of this branch lowers the counter
                    // exactly once, on success or failure.
                    server.counter.decrementAndGet();
                }
                return;
            }
            default: {
                ResolveRetry:
                {
                    ResolveState retry = (ResolveState) this.t1;
                    SettingsStore store = (SettingsStore) this.t2;
                    NsdRegistrationListener nsdRegistrationListener = (NsdRegistrationListener) this.t3;
                    CountDownLatch countDownLatch = (CountDownLatch) this.t4;
                    // Unregistering happens only when retry.registered is set. The latch wait
                    // returns after 2 seconds even if the latch is never counted down, and any
                    // exception is ignored.
                    if (retry.registered) {
                        try {
                            NsdManager manager = (NsdManager) store.primary;
                            manager.unregisterService(nsdRegistrationListener);
                            countDownLatch.await(2, TimeUnit.SECONDS);
                        } catch (Exception unused2) {
                        }
                    }
                }
                return;
            }
        }
    }
}
