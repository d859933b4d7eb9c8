/*
 * Runs one of three background jobs chosen by kind, casting the three fields to the types that job
 * expects. Kind 0 is an accept loop: it starts a handshake thread for each incoming socket and
 * caps concurrent handshakes through the host's shared counter. Kind 1 writes a byte array to a
 * content URI through the activity's content resolver. Any other kind passes its fields to
 * SettingsStore.deliverSortedValues.
 */
package app.venue;

import android.net.Uri;

import app.gethajime.garrenia.MainActivity;
import app.fennolix.SettingsStore;
import kotlin.io.CloseableKt;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class TaskRunner implements Runnable {

    public final int kind;
    public final Object first;
    public final Object second;
    public final java.io.Serializable third;

    /**
     * Kind comes last here but first among the fields. The field types must match the casts of the
     * chosen case, or run() throws ClassCastException.
     */
    public TaskRunner(Object first, Object second, java.io.Serializable third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        java.io.Serializable third = this.third;
        Object second = this.second;
        Object first = this.first;
        switch (kind) {
        case 0: {
            ServerSocket server = (ServerSocket) first;
            VenueSession host = (VenueSession) second;
            AtomicInteger count = host.counter;
            byte[] payload = (byte[]) third;
            while (!server.isClosed()) {
                Socket sock;
                try {
                    // An IOException from accept(), such as the one thrown once the server socket
                    // is closed, ends the loop and the task.
                    sock = server.accept();
                } catch (java.io.IOException e) {
                    return;
                }
                // at most 32 handshakes in flight; extra connections are dropped
                if (count.incrementAndGet() > 32) {
                    // With 32 handshakes already counted, a new socket raises the count to 33. It
                    // is undone here and the socket is closed.
                    count.decrementAndGet();
                    try {
                        sock.close();
                    } catch (Exception e) {}
                    continue;
                }
                Thread th = new Thread(new SocketTask(sock, payload, host, server, 0), "venue-handshake");
                th.setDaemon(true);
                th.start();
            }
            return;
        }
        case 1: {
            MainActivity ma = (MainActivity) first;
            Uri uri = (Uri) second;
            byte[] bytes = (byte[]) third;
            java.io.OutputStream out;
            try {
                // Mode "wt" opens the target for writing and truncates it, so old content longer
                // than bytes does not remain. A null stream or a failure to open ends the task
                // silently.
                out = ma.getContentResolver().openOutputStream(uri, "wt");
                if (out == null) return;
            } catch (Exception e) {
                return;
            }
            try {
                // A failed write closes the stream through closeFinally and ends the task without
                // reporting the error.
                out.write(bytes);
            } catch (Throwable t1) {
                try {
                    throw t1;
                } catch (Throwable t2) {
                    try {
                        CloseableKt.closeFinally(out, t1);
                        throw t2;
                    } catch (Exception e) {
                        return;
                    }
                }
            }
            try {
                out.close();
            } catch (Exception e) {}
            return;
        }
        default:
            SettingsStore.deliverSortedValues((AtomicBoolean) first, (SessionAction) second,
                    (ConcurrentHashMap) third);
            return;
        }
    }
}
