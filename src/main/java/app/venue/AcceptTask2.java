/*
 * Carries four untyped slots whose meaning depends on kind, and serves two jobs. As a Function0,
 * invoke() turns a socket that has passed the TLS handshake into a Session on the VenueSession. It
 * attaches a kind 0 MessageHandler as the session's listener and a kind 1 handler as its close
 * callback, then starts it. close() is teardown: kind 1 sets a cancel flag, cancels a scheduled
 * future and queues NSD discovery work, and every other kind queues a kind 1 SocketTask that
 * unregisters an NSD service. Both close() branches run their work on the ScheduledExecutorService
 * held in SettingsStore.extra.
 */
package app.venue;

import org.bouncycastle.tls.TlsServerProtocol;
import app.garrenia.web.NsdDiscoveryListener;
import app.garrenia.web.NsdDiscoveryTask;
import app.garrenia.web.NsdRegistrationListener;
import app.fennolix.SettingsStore;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import runtime.ResolveState;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * invoke() adopts an authenticated socket regardless of kind. close() hands NSD work to the executor
 * in store.extra according to kind.
 */
public final class AcceptTask2 implements Function0 {
    /**
     * Selects the close() branch; invoke() never checks it and always reads the slots in the
     * accept layout.
     */
    public final int kind;
    /**
     * For invoke(), t1 to t4 are the VenueSession, the ServerSocket that accepted, the socket and
     * its TlsServerProtocol. close() kind 1 reads flag, future, store and discovery listener;
     * other kinds read store, ResolveState, registration listener and latch.
     */
    public final Object t1;
    public final Object t2;
    public final Object t3;
    public final Object t4;

    public AcceptTask2(Object t1, Object t2, Object t3, Object t4, int kind) {
        this.kind = kind;
        this.t1 = t1;
        this.t2 = t2;
        this.t3 = t3;
        this.t4 = t4;
    }

    @Override
    public Object invoke() {
        VenueSession server = (VenueSession) this.t1;
        ServerSocket acceptedServer = (ServerSocket) this.t2;
        Socket wrapped = (Socket) this.t3;
        TlsServerProtocol tls = (TlsServerProtocol) this.t4;
        ServerSocket listenSocket = server.listenSocket;
        // Only keep the connection if it came from the socket that is still listening
        if (listenSocket == acceptedServer) {
            // The session joins peers and gets both handlers before start(tls), so the kind 1
            // close handler can later remove it from peers.
            Session session = new Session(server, wrapped, true);
            server.peers.add(session);
            session.listener = new MessageHandler(server, session, 0);
            session.onClose = new MessageHandler(session, server);
            session.start(tls);
        } else {
            // A socket accepted by a listener that is no longer server.listenSocket is discarded,
            // and a failure while closing it is ignored.
            try {
                wrapped.close();
            } catch (Exception unused) {
            }
        }
        return Unit.INSTANCE;
    }

    public void close() {
        switch (this.kind) {
            case 1: {
                AtomicBoolean cancelled = (AtomicBoolean) this.t1;
                Future pending = (ScheduledFuture) this.t2;
                SettingsStore store = (SettingsStore) this.t3;
                NsdDiscoveryListener nsdDiscoveryListener = (NsdDiscoveryListener) this.t4;
                cancelled.set(true);
                // cancel(false) does not interrupt a run already in progress; the AtomicBoolean is
                // set just before it.
                pending.cancel(false);
                ((ScheduledExecutorService) store.extra).execute(new NsdDiscoveryTask(store, nsdDiscoveryListener, 1));
                return;
            }
            default: {
                SettingsStore store = (SettingsStore) this.t1;
                ResolveState retry = (ResolveState) this.t2;
                NsdRegistrationListener nsdRegistrationListener = (NsdRegistrationListener) this.t3;
                CountDownLatch countDownLatch = (CountDownLatch) this.t4;
                ((ScheduledExecutorService) store.extra).execute(new SocketTask(retry, store, nsdRegistrationListener, countDownLatch, 1));
                return;
            }
        }
    }
}
