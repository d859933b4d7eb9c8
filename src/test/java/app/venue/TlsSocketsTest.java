/*
 * Checks that TlsSockets' PSK handshake succeeds between two loopback sockets when both keys come
 * from the same code, and then carries a line each way; with different codes both sides fail. Each
 * handshake blocks until the other side answers. So the server side runs on a single-thread
 * executor while the client runs on the test thread.
 */
package app.venue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.tls.TlsClientProtocol;
import org.bouncycastle.tls.TlsServerProtocol;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The venue's TLS-PSK handshake over a loopback socket pair, keyed by the code on each side. */
public class TlsSocketsTest {
    private ServerSocket listener;
    private Socket serverSide;
    private Socket clientSide;
    private ExecutorService executor;

    @Before
    public void connectPair() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Port 0 picks a free port, with backlog 1 and bound to loopback; the client connects
        // first, so accept returns at once.
        listener = new ServerSocket(0, 1, loopback);
        clientSide = new Socket(loopback, listener.getLocalPort());
        serverSide = listener.accept();
        // 10 s timeouts make a stuck handshake fail the test rather than hang it.
        serverSide.setSoTimeout(10000);
        clientSide.setSoTimeout(10000);
        executor = Executors.newSingleThreadExecutor();
    }

    @After
    public void close() throws IOException {
        // Closing the sockets after shutdownNow ends any read still blocked in a handshake.
        executor.shutdownNow();
        clientSide.close();
        serverSide.close();
        listener.close();
    }

    @Test
    public void sameCodeCompletesHandshakeAndCarriesALineEachWay() throws Exception {
        // deriveKey runs once per side, so equal keys come from the code alone and not from a
        // shared array.
        byte[] serverKey = TlsSockets.deriveKey("4711");
        byte[] clientKey = TlsSockets.deriveKey("4711");
        Future<TlsServerProtocol> accepted = executor.submit(() -> TlsSockets.acceptTls(serverSide, serverKey));
        TlsClientProtocol client = TlsSockets.connectTls(clientSide, clientKey);
        // Waits up to 10 s for the server handshake that ran alongside connectTls.
        TlsServerProtocol server = accepted.get(10, TimeUnit.SECONDS);

        send(client.getOutputStream(), "hello desk");
        assertEquals("hello desk", readLine(server));
        send(server.getOutputStream(), "hello tatami");
        assertEquals("hello tatami", readLine(client));
    }

    @Test
    public void differentCodesFailOnBothSides() throws Exception {
        byte[] serverKey = TlsSockets.deriveKey("4711");
        byte[] clientKey = TlsSockets.deriveKey("4712");
        Future<TlsServerProtocol> accepted = executor.submit(() -> TlsSockets.acceptTls(serverSide, serverKey));
        try {
            // The client fails with an IOException; the server's failure reaches this thread
            // wrapped in ExecutionException.
            TlsSockets.connectTls(clientSide, clientKey);
            fail("client handshake succeeded with a different key");
        } catch (IOException expected) {
        }
        try {
            accepted.get(10, TimeUnit.SECONDS);
            fail("server handshake succeeded with a different key");
        } catch (ExecutionException expected) {
            assertTrue(expected.getCause() instanceof IOException);
        }
    }

    /**
     * The newline lets the peer's readLine return; flush makes the line leave before the peer
     * reads.
     */
    private static void send(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String readLine(org.bouncycastle.tls.TlsProtocol protocol) throws IOException {
        // Decodes UTF-8 and returns the text up to the first newline.
        return new BufferedReader(new InputStreamReader(protocol.getInputStream(), StandardCharsets.UTF_8)).readLine();
    }
}
