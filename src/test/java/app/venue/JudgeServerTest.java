/*
 * Drives the judge server end to end inside a Robolectric activity. Each test starts it with a
 * start message through a RelayTask, then talks to port 8770 over real loopback sockets. The
 * server's events are read back as the scripts recorded in PageShadow.SCRIPTS, which count and
 * await poll after idling the main looper. Setup waits for one running:true script before any test
 * goes on. Teardown closes every client socket, then destroys the activity and waits for the
 * server's executor to end. masked builds client frames and frame parses server frames, so
 * WebSocket traffic is checked byte for byte.
 */
package app.venue;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.gethajime.garrenia.MainActivity;
import app.relay.RelayTask;
import app.stubs.PageShadow;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The judge server on port 8770, started by the page's message and used by a real client on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class JudgeServerTest {
    /**
     * Request head without its closing blank line: callers append headers such as Origin and must
     * end the head with \r\n themselves.
     */
    private static final String UPGRADE = "GET /ws HTTP/1.1\r\nHost: 127.0.0.1:8770\r\nUpgrade: websocket\r\n"
            + "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n";
    /**
     * Every socket connect() opens is kept here so stop() can close it, including sockets a test
     * never closes itself.
     */
    private final List<Socket> sockets = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    /**
     * The activity's own server instance; held() and stop() read its executor and connections
     * directly.
     */
    private JudgeServer server;

    /**
     * count and await scan all of SCRIPTS, so it is cleared first for the counts of 1 and 2 used
     * below to mean this test's events.
     */
    @Before
    public void start() throws Exception {
        PageShadow.SCRIPTS.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        server = controller.get().judgeServer;
        judge("{\"op\":\"start\"}");
        assertNotNull(await("\"running\":true", 1));
    }

    @After
    public void stop() throws Exception {
        // Client sockets are closed before the activity is destroyed and the server's executor is
        // awaited.
        for (Socket socket : sockets) socket.close();
        controller.pause().stop().destroy();
        // The stop queued by onDestroy has run once the server's thread ends; port 8770 is free again.
        assertTrue(server.executor.awaitTermination(5, TimeUnit.SECONDS));
    }

    @Test
    public void servesThePhoneAndRelaysBothWays() throws Exception {
        // GET /judge with a numeric loopback Host is served as UTF-8 HTML that loads judges.js;
        // nacl.js is then requested with Host localhost, which is accepted too.
        String page = http("GET /judge HTTP/1.1\r\nHost: 127.0.0.1:8770\r\n\r\n");
        assertTrue(page, page.startsWith("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n"));
        assertTrue(page.contains("<script src=\"judges.js\">"));
        String nacl = http("GET /nacl.js HTTP/1.1\r\nHost: localhost\r\n\r\n");
        assertTrue(nacl.startsWith("HTTP/1.1 200 OK\r\nContent-Type: text/javascript") && nacl.contains("nacl"));

        Socket phone = connect();
        // The Origin names the server's own address and port; a foreign Origin gets 403 in
        // refusesWhatTheRulesDoNotAllow.
        String head = upgrade(phone, "Origin: http://127.0.0.1:8770\r\n");
        assertTrue(head, head.startsWith("HTTP/1.1 101 "));
        // RFC 6455's own example key and answer.
        assertTrue(head, head.contains("\r\nSec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"));
        // conn is the number from the first open event, and every later event and command for this
        // socket carries it.
        int conn = openedConn(1);
        // A masked text frame (opcode 1) from the client must come out as a message event with the
        // same text.
        phone.getOutputStream().write(masked(1, "Aka".getBytes(UTF_8)));
        assertNotNull(await("{\"type\":\"message\",\"conn\":" + conn + ",\"text\":\"Aka\"}", 1));

        // A second start re-reports and re-announces the open socket.
        judge("{\"op\":\"start\"}");
        // The counts are 2 because setup's start already gave one running:true and the upgrade
        // above one open event.
        assertNotNull(await("\"running\":true", 2));
        assertNotNull(await("{\"type\":\"open\",\"conn\":" + conn + "}", 2));

        judge("{\"op\":\"send\",\"conn\":" + conn + ",\"text\":\"Shiro wins\"}");
        DataInputStream in = new DataInputStream(phone.getInputStream());
        // frame() gives "opcode:text", so "1:" is a text frame sent in answer to the send command.
        assertEquals("1:Shiro wins", frame(in));
        judge("{\"op\":\"close\",\"conn\":" + conn + "}");
        // A close command gives a close frame (opcode 8) with an empty payload; then the TCP
        // connection ends and a close event is reported.
        assertEquals("8:", frame(in));
        assertTrue(closed(in));
        assertNotNull(await("{\"type\":\"close\",\"conn\":" + conn + "}", 1));
        judge("{\"op\":\"stop\"}");
        assertNotNull(await("{\"type\":\"server\",\"running\":false}", 1));
    }

    @Test
    public void refusesWhatTheRulesDoNotAllow() throws Exception {
        // The request is otherwise valid, so the 405 comes from the POST method alone.
        assertTrue(http("POST /judge HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").startsWith("HTTP/1.1 405 "));
        // Each Host gets 403: a foreign name, IPv6 loopback, an octet above 255, a port above
        // 65535 and an empty value.
        for (String host : new String[] {"example.com", "[::1]:8770", "127.0.0.256", "127.0.0.1:99999", ""}) {
            assertTrue(host, http("GET /judge HTTP/1.1\r\nHost: " + host + "\r\n\r\n").startsWith("HTTP/1.1 403 "));
        }
        assertTrue(http("GET /index.html HTTP/1.1\r\nHost: localhost\r\n\r\n").startsWith("HTTP/1.1 404 "));
        // A WebSocket upgrade whose Origin isn't the server's own is refused with 403 instead of
        // 101.
        assertTrue(http(UPGRADE + "Origin: http://example.com\r\n\r\n").startsWith("HTTP/1.1 403 "));
        // A request head past 8 KiB without its end is closed unanswered.
        assertEquals("", http("GET /judge HTTP/1.1\r\nX: " + "a".repeat(9000)));
    }

    @Test
    public void limitsSocketsPerAddress() throws Exception {
        upgrade(connect(), "");
        upgrade(connect(), "");
        // A third WebSocket from the same address gets 503.
        assertTrue(http(UPGRADE + "\r\n").startsWith("HTTP/1.1 503 "));
        // Polls up to 100 times at 20 ms until the refused connection has left the server's map
        // and only the two sockets remain.
        for (int i = 0; i < 100 && held() != 2; i++) Thread.sleep(20);
        // Two sockets and six plain connections make the address's eight; the ninth is closed at once.
        for (int i = 0; i < 6; i++) connect();
        // Same polling, now until the six plain connections are registered alongside the two
        // sockets.
        for (int i = 0; i < 100 && held() != 8; i++) Thread.sleep(20);
        assertEquals(8, held());
        // The OS accepts the ninth connection, but the server closes it, so the first read sees
        // end of stream or a reset.
        assertTrue(closed(connect().getInputStream()));
    }

    @Test
    public void readsFramesAcrossReadsAndClosesOnBadOnes() throws Exception {
        Socket phone = connect();
        // é is two bytes in UTF-8, so the payload is 6 bytes and the frame 2 + 4 + 6 = 12 bytes.
        byte[] text = masked(1, "héllo".getBytes(UTF_8));
        // The frame's first bytes come with the handshake, the rest one byte per write.
        phone.getOutputStream().write((UPGRADE + "\r\n" + new String(text, 0, 3, ISO_8859_1)).getBytes(ISO_8859_1));
        // ISO-8859-1 on both ends keeps the three frame bytes unchanged inside the handshake
        // string; the other nine follow one byte per write, 5 ms apart.
        for (int i = 3; i < text.length; i++) {
            phone.getOutputStream().write(text[i]);
            Thread.sleep(5);
        }
        DataInputStream in = new DataInputStream(phone.getInputStream());
        // readHead stops at the blank line, leaving the bytes that follow for frame().
        assertTrue(readHead(in).startsWith("HTTP/1.1 101 "));
        int conn = openedConn(1);
        assertNotNull(await("{\"type\":\"message\",\"conn\":" + conn + ",\"text\":\"héllo\"}", 1));
        // A ping (opcode 9) is answered with a pong (opcode 10) carrying the same payload.
        phone.getOutputStream().write(masked(9, "p".getBytes(UTF_8)));
        assertEquals("10:p", frame(in));
        // A client close (opcode 8) is echoed with an empty close frame, and then the connection
        // ends.
        phone.getOutputStream().write(masked(8, new byte[0]));
        assertEquals("8:", frame(in));
        assertTrue(closed(in));

        // 60 frames in 10 s pass, the 61st closes.
        conn = closesOn(out -> {
            // All 61 frames are written at once, far inside 10 s; frames 0 to 59 become message
            // events.
            for (int i = 0; i < 61; i++) out.write(masked(1, String.valueOf(i).getBytes(UTF_8)));
        });
        assertEquals(60, count("{\"type\":\"message\",\"conn\":" + conn + ","));
        // 4 KiB is the cap: one byte more closes.
        closesOn(out -> {
            // 4096 bytes use masked()'s 16-bit length form (bytes 0x10 0x00) and arrive as one
            // message; 4097 (0x10 0x01) closes the socket.
            out.write(masked(1, "x".repeat(4096).getBytes(UTF_8)));
            out.write(masked(1, new byte[4097]));
        });
        assertEquals(1, count("\"text\":\"" + "x".repeat(4096) + "\""));
        // An unmasked frame and a 64-bit length close too.
        closesOn(out -> out.write(new byte[] {(byte) 0x81, 1, 'a'}));
        // The frame before this has second byte 1, without the mask bit; here 0xFF sets the mask
        // bit with length code 127, which RFC 6455 uses for an 8-byte length.
        closesOn(out -> out.write(new byte[] {(byte) 0x81, (byte) 0xFF, 0, 0, 0, 0, 0, 0, 0, 1}));
    }

    /**
     * Lets closesOn take a lambda that writes to the stream and may throw checked exceptions.
     */
    private interface Writes {
        void to(OutputStream out) throws Exception;
    }

    // Opens a socket, writes to it and returns its conn once the server has closed it.
    private int closesOn(Writes writes) throws Exception {
        // Open events are counted first so that openedConn waits for one more, giving this new
        // socket's conn rather than one from an earlier step.
        int opened = count("{\"type\":\"open\",");
        Socket phone = connect();
        assertTrue(upgrade(phone, "").startsWith("HTTP/1.1 101 "));
        int conn = openedConn(opened + 1);
        writes.to(phone.getOutputStream());
        // Both the close event and the closed stream are required.
        assertNotNull(await("{\"type\":\"close\",\"conn\":" + conn + "}", 1));
        assertTrue(closed(phone.getInputStream()));
        return conn;
    }

    /**
     * The body is wrapped with the judge route into one JSON message and run through a RelayTask
     * of kind 7 with the activity's routes and sender.
     */
    private void judge(String body) {
        new RelayTask(7, MainActivity.ROUTES, controller.get().sender).invoke("{\"n\":\"judge\",\"b\":" + body + "}");
    }

    private static int count(String part) {
        // Runs the work queued on the main looper first, so scripts posted there are recorded
        // before counting.
        ShadowLooper.idleMainLooper();
        return (int) PageShadow.SCRIPTS.stream().filter(s -> s.contains(part)).count();
    }

    // The script holding part once it has been evaluated `times` times, or null after 5 s.
    private static String await(String part, int times) throws InterruptedException {
        // 200 tries 25 ms apart make the 5 s limit; reduce keeps the last match, so the newest
        // matching script is returned.
        for (int i = 0; i < 200; i++) {
            if (count(part) >= times) {
                return PageShadow.SCRIPTS.stream().filter(s -> s.contains(part)).reduce((a, b) -> b).get();
            }
            Thread.sleep(25);
        }
        return null;
    }

    // The conn of the n-th open event.
    private static int openedConn(int n) throws InterruptedException {
        // Takes the newest open script once at least n exist and reads the first conn number in
        // it.
        Matcher m = Pattern.compile("\"conn\":(\\d+)").matcher(await("{\"type\":\"open\",", n));
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    private int held() throws Exception {
        // The size is read by a task on the server's executor and waited for, so it is taken in
        // turn with that executor's other work.
        return server.executor.submit(() -> server.connections.size()).get();
    }

    private Socket connect() throws IOException {
        Socket socket = new Socket("127.0.0.1", 8770);
        // A 5 s read timeout makes a missing answer fail the test instead of hanging it.
        socket.setSoTimeout(5000);
        // With Nagle's delay off, each small write leaves at once, including the single bytes in
        // readsFramesAcrossReadsAndClosesOnBadOnes.
        socket.setTcpNoDelay(true);
        sockets.add(socket);
        return socket;
    }

    private String upgrade(Socket socket, String headers) throws IOException {
        // ISO-8859-1 turns each char into one byte.
        socket.getOutputStream().write((UPGRADE + headers + "\r\n").getBytes(ISO_8859_1));
        return readHead(socket.getInputStream());
    }

    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        // Reads one byte at a time until the blank line so no byte of a following frame is
        // consumed; each byte becomes one char.
        for (int b; head.indexOf("\r\n\r\n") < 0; head.append((char) b)) {
            // End of stream before the blank line throws with the partial head as the message.
            if ((b = in.read()) < 0) throw new EOFException(head.toString());
        }
        return head.toString();
    }

    // Everything the server answers before it closes.
    private String http(String request) throws IOException {
        Socket socket = connect();
        socket.getOutputStream().write(request.getBytes(UTF_8));
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try {
            // Copies until the server closes; a read timeout is not a SocketException, so it
            // propagates instead of being caught below.
            socket.getInputStream().transferTo(answer);
        } catch (SocketException reset) {
            // A close with unread bytes resets the connection.
        }
        // An empty string means the server closed without answering.
        return answer.toString(UTF_8);
    }

    private static boolean closed(InputStream in) throws IOException {
        try {
            // A byte read means still open (false); -1 or a reset means closed; a timeout
            // propagates.
            return in.read() < 0;
        } catch (SocketException reset) {
            return true;
        }
    }

    // One server frame as "opcode:text".
    private static String frame(DataInputStream in) throws IOException {
        // The second byte is taken whole as the length, which holds when the mask bit is clear;
        // only the 16-bit form for 126 is read. Example: 0x81, 10 and "Shiro wins" give "1:Shiro
        // wins".
        int opcode = in.read() & 0x0F;
        int length = in.read();
        if (length == 126) length = in.readUnsignedShort();
        byte[] payload = new byte[length];
        in.readFully(payload);
        return opcode + ":" + new String(payload, UTF_8);
    }

    // A client frame masked with the key 1 2 3 4.
    private static byte[] masked(int opcode, byte[] payload) {
        // Example: opcode 1 with "Aka" gives n = 3, header 2 and a 9-byte frame: 0x81, 0x83, key 1
        // 2 3 4, then 'A'^1, 'k'^2, 'a'^3.
        int n = payload.length, header = n < 126 ? 2 : 4;
        byte[] out = new byte[header + 4 + n];
        out[0] = (byte) (0x80 | opcode);
        // The mask bit is always set, as client frames require.
        out[1] = (byte) (0x80 | (n < 126 ? n : 126));
        if (n >= 126) {
            out[2] = (byte) (n >> 8);
            out[3] = (byte) n;
        }
        for (int i = 0; i < 4; i++) out[header + i] = (byte) (i + 1);
        // Byte i is XORed with key byte i & 3, cycling through the four key bytes.
        for (int i = 0; i < n; i++) out[header + 4 + i] = (byte) (payload[i] ^ out[header + (i & 3)]);
        return out;
    }
}
