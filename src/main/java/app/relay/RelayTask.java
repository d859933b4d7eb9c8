package app.relay;

import O.t_2;
import O.x_2;

import app.sorting.RowComparator;
import app.util.Protocol;
import app.venue.ConnectionCloseTask;
import app.venue.ConnectionWorker;
import app.venue.Connection;
import app.venue.DiscoveredHost;
import app.venue.JudgeServer;
import app.venue.MessageHandler;
import app.venue.Session;
import app.venue.SessionAction;
import app.venue.VenueSession;

import i1.z;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

/**
 * Runs one job picked by kind. 0 collects alternative names per element, 1 handles a judge server
 * command, 2 handles bytes received on a connection, 3 applies discovered hosts, 4 handles a venue
 * command, 5 completes a session handshake, and any other kind delivers a session message.
 */
public final class RelayTask implements B.a_2 {
    public final int kind;
    public final Object target;
    public final Object payload;

    /**
     * target and payload are cast in a() according to kind; a value of the wrong type fails there
     * with ClassCastException, not here.
     */
    public RelayTask(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object a() {
        switch (kind) {
            case 0: {
                L.e_2 descriptor = (L.e_2) target;
                O.b_2 json = (O.b_2) payload;
                // Keeps names in element order, each mapped to the index of the element that
                // declared it.
                LinkedHashMap<String, Integer> jsonNames = new LinkedHashMap<>();
                P.h_2.g(descriptor, json);
                int elementsCount = descriptor.d();
                for (int index = 0; index < elementsCount; index += 1) {
                    Iterable elementAnnotations = descriptor.h(index);
                    ArrayList<Object> list = new ArrayList<Object>();
                    for (Object annotation : elementAnnotations) {
                        if (annotation instanceof O.p_2) {
                            list.add(annotation);
                        }
                    }
                    // Only an element with exactly one O.p_2 annotation contributes names; an
                    // element with none or several is ignored.
                    O.p_2 jsonNames1 = list.size() == 1 ? (O.p_2) (list.get(0)) : null;
                    if (jsonNames1 != null) {
                        String[] names1 = jsonNames1.names();
                        if (names1 != null) {
                            for (String name1 : names1) {
                                String entity = C.e_2.a(descriptor.c(), L.h_2.c) ? "enum value" : "property";
                                // A name already present throws P.f_2 naming both elements, even
                                // when the same element lists it twice.
                                if (jsonNames.containsKey(name1)) {
                                    throw new P.f_2("The suggested name '" + name1 + "' for " + entity + " " + descriptor.e(index) + " is already one of the names for " + entity + " " + descriptor.e(((Number) (s.o_2.T0(jsonNames, name1))).intValue()) + " in " + descriptor);
                                }
                                jsonNames.put(name1, index);
                            }
                        }
                    }
                }
                // An empty result returns s.l_2.Q instead of the new map.
                return jsonNames.isEmpty() ? s.l_2.Q : jsonNames;
            }
            case 1: {
                t_2 req = (t_2) target;
                JudgeServer server = (JudgeServer) payload;
                String op = Protocol.getString(req, "op");
                if (op != null) {
                    // Each case label must equal the hashCode of the string compared just below.
                    // The equals check turns away other ops that share the hash.
                    switch (op.hashCode()) {
                        case 3526536:
                            if (op.equals("send")) {
                                Number cid = Protocol.getInt(req, "conn");
                                Connection c = cid != null ? (Connection) server.connections.get(cid.intValue()) : null;

                                String text = Protocol.getString(req, "text");
                                // A send is dropped silently when the connection is unknown, the
                                // text is missing, the socket is not yet upgraded or it is already
                                // closed.
                                if (c != null && text != null) {
                                    if (c.upgraded) {
                                        if (!c.closed) {
                                            byte[] bytes = text.getBytes(G.a_2.a);
                                            c.write(false, Protocol.frame(1, bytes));
                                        }
                                    }
                                }
                            }
                            break;
                        case 94756344:
                            if (op.equals("close")) {
                                Number cid2 = Protocol.getInt(req, "conn");
                                if (cid2 != null) {
                                    Connection c2 = (Connection) server.connections.get(cid2.intValue());
                                    if (c2 != null) {
                                        // An upgraded connection gets a close frame written with
                                        // the flag set; a plain HTTP connection is closed at once.
                                        if (c2.upgraded) {
                                            c2.write(true, Protocol.frame(8, new byte[0]));
                                        } else {
                                            c2.close();
                                        }
                                    }
                                }
                            }
                            break;
                        case 109757538:
                            if (op.equals("start")) {
                                // When a socket already exists, start does not bind again. It
                                // reports running and re-announces every upgraded connection with
                                // an "open" message.
                                if (server.serverSocket != null) {
                                    if (server.running) {
                                        server.reportRunning(true);
                                    }
                                    for (Map.Entry e3 : (Set<Map.Entry>) server.connections.entrySet()) {
                                        int cid3 = ((Number) e3.getKey()).intValue();
                                        Connection c3 = (Connection) e3.getValue();
                                        if (c3.upgraded) {
                                            server.output.c(new t_2(s.o_2.V0(new r.d_2[]{
                                                new r.d_2("type", O.j_2.c("open")),
                                                new r.d_2("conn", O.j_2.b(cid3))
                                            })).toString());
                                        }
                                    }
                                    break;
                                }
                                ServerSocket ss;
                                try {
                                    ss = new ServerSocket();
                                    // SO_REUSEADDR must be set before bind to take effect. It lets
                                    // a restart bind port 8770 while an old socket still lingers.
                                    ss.setReuseAddress(true);
                                    InetAddress address = InetAddress.getByName("0.0.0.0");
                                    ss.bind(new InetSocketAddress(address, 8770), 50);
                                } catch (IOException e) {
                                    // A failed bind leaves the server stopped and reports false.
                                    server.running = false;
                                    server.serverSocket = null;
                                    server.reportRunning(false);
                                    break;
                                }

                                // The socket and the running flag are set before the accept thread
                                // starts, so the worker sees both.
                                server.serverSocket = ss;
                                server.running = true;
                                server.reportRunning(true);
                                Thread thread = new Thread(new ConnectionWorker(0, ss, server), "judge-accept");
                                // A daemon thread does not keep the JVM alive once the other
                                // threads end.
                                thread.setDaemon(true);
                                thread.start();
                            }
                            break;
                        case 3540994:
                            // stop runs when either the socket or the flag is still set, so a
                            // half-started server is torn down too.
                            if (op.equals("stop") && (server.serverSocket != null || server.running)) {
                                server.stop();
                            }
                            break;
                        default:
                            break;
                    }
                }
                return r.p_2.b;
            }
            case 2: {
                Connection conn = (Connection) target;
                byte[] chunk = (byte[]) payload;
                // Data that arrives after the connection has closed is dropped.
                if (!conn.closed) {
                    conn.buffer = s.b_2.U0(conn.buffer, chunk);
                    // Before the upgrade the buffer holds an HTTP request; after it, the buffer
                    // holds WebSocket frames.
                    if (conn.upgraded) {
                        if (!conn.readFrames()) {
                            conn.close();
                        }
                    } else {
                        // Look for the end of the HTTP request head.
                        byte[] seq = "\r\n\r\n".getBytes(G.a_2.a);
                        int idx = -1;
                        // Scans for the blank line that ends the request head. max is the last
                        // start where four bytes still fit, so a 10-byte buffer is checked at
                        // starts 0 to 6. A buffer shorter than 4 bytes is never scanned and leaves
                        // idx at -1.
                        int max = conn.buffer.length - seq.length;
                        for (int start = 0; start <= max && idx < 0; start += 1) {
                            boolean ok = true;
                            for (int i = 0; i < seq.length; i += 1) {
                                if (conn.buffer[start + i] != seq[i]) {
                                    ok = false;
                                    break;
                                }
                            }
                            if (ok) {
                                idx = start;
                            }
                        }
                        boolean keepOpen = true;

                        if (idx < 0) {
                            // Without a terminator the head keeps growing across chunks. Once the
                            // buffer passes 8192 bytes, the connection is closed instead of
                            // waiting for more.
                            if (conn.buffer.length > 8192) {
                                keepOpen = false;
                            }
                        } else {
                            String head = new String(conn.buffer, 0, idx, G.a_2.a);
                            byte[] bytes4 = conn.buffer;
                            // idx + 4 skips the four terminator bytes, so bytes received after the
                            // head stay buffered for frame parsing after an upgrade.
                            conn.buffer = s.b_2.G(bytes4, idx + 4, bytes4.length);
                            List<String> split = G.i_2.C2(head, new String[]{"\r\n"});
                            ArrayList<String> lines = s.c_2.Z0(split);
                            String request = lines.remove(0);
                            List<String> split1 = G.i_2.C2(request, new String[]{" "});
                            // Only GET with both a method and a target is served; anything else
                            // gets 405.
                            if (split1.size() < 2 || !C.e_2.a(split1.get(0), "GET")) {
                                conn.respondError("Not allowed", 405);
                            } else {
                                // The query string after '?' plays no part in routing.
                                List<String> split4 = G.i_2.C2(split1.get(1), new String[]{"?"});
                                String path = split4.get(0);
                                Map<String, String> headers = new HashMap<String, String>();
                                for (String line : lines) {
                                    int colon = G.i_2.v2(line, ':', 0, 6);
                                    // Lines without a colon, or starting with one, are skipped.
                                    if (colon > 0) {
                                        String key2 = line.substring(0, colon);
                                        // Names are trimmed and lower-cased with Locale.ROOT, so
                                        // lookups by lower-case name work whatever case the client
                                        // sends and whatever the default locale. A repeated header
                                        // keeps its last value.
                                        String key3 = G.i_2.F2(key2).toString().toLowerCase(Locale.ROOT);
                                        String value2 = line.substring(colon + 1);
                                        String value3 = G.i_2.F2(value2).toString();
                                        headers.put(key3, value3);
                                    }
                                }
                                String host = headers.get("host");
                                if (host == null) {
                                    host = "";
                                }
                                // Only "localhost" or a dotted IPv4 address, each with an optional port, is accepted.
                                List<String> hp = G.i_2.C2(host, new String[]{":"});
                                boolean hostOk2 = false;
                                // A Host with more than one colon, such as a bracketed IPv6
                                // address, splits into more than two parts and is refused.
                                if (hp.size() == 1 || hp.size() == 2) {
                                    boolean portOk;
                                    if (hp.size() == 2) {
                                        // Limiting the port to five digits keeps parseInt from
                                        // overflowing before the 65535 check. "80" passes, while
                                        // "99999" and "80a" fail.
                                        Pattern pattern3 = Pattern.compile("^\\d{1,5}$");
                                        String input2 = hp.get(1);
                                        portOk = pattern3.matcher(input2).matches()
                                                && Integer.parseInt(hp.get(1)) <= 65535;
                                    } else {
                                        portOk = true;
                                    }
                                    if (portOk) {
                                        if (C.e_2.a(hp.get(0), "localhost")) {
                                            hostOk2 = true;
                                        } else {
                                            List<String> octets = G.i_2.C2(hp.get(0), new String[]{"."});
                                            if (octets.size() == 4) {
                                                hostOk2 = true;
                                                if (!octets.isEmpty()) {
                                                    for (String octet : octets) {
                                                        Pattern pattern = Pattern.compile("^\\d{1,3}$");
                                                        if (!pattern.matcher(octet).matches()
                                                                || Integer.parseInt(octet) > 255) {
                                                            hostOk2 = false;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                if (!hostOk2) {
                                    conn.respondError("Forbidden", 403);
                                } else if (C.e_2.a(path, "/ws")) {
                                    String key = headers.get("sec-websocket-key");
                                    String rawUpgrade = headers.get("upgrade");
                                    if (rawUpgrade == null) {
                                        rawUpgrade = "";
                                    }
                                    String upgrade = rawUpgrade.toLowerCase(Locale.ROOT);
                                    if (!upgrade.equals("websocket") || key == null) {
                                        conn.respondError("Bad request", 400);
                                    } else {
                                        String origin = headers.get("origin");
                                        String expected = "http://".concat(host);
                                        boolean originOk = origin == null || origin.equals(expected);
                                        if (!originOk) {
                                            conn.respondError("Forbidden", 403);
                                        } else {
                                            // Only upgraded connections count against the limits;
                                            // plain HTTP requests in progress do not.
                                            Iterable values = conn.server.connections.values();
                                            ArrayList<Connection> openDevices = new ArrayList<Connection>();
                                            for (Object obj : values) {
                                                if (((Connection) obj).upgraded) {
                                                    openDevices.add((Connection) obj);
                                                }
                                            }
                                            // At most 16 open sockets, and fewer than 2 from the same address.
                                            boolean hasRoom = openDevices.size() < 16;
                                            if (hasRoom) {
                                                int sameDevice;
                                                if (openDevices.isEmpty()) {
                                                    sameDevice = 0;
                                                } else {
                                                    sameDevice = 0;
                                                    for (Connection device : openDevices) {
                                                        if (device.address.equals(conn.address)) {
                                                            sameDevice += 1;
                                                            if (sameDevice < 0) {
                                                                throw new ArithmeticException("Count overflow has happened.");
                                                            }
                                                        }
                                                    }
                                                }
                                                // With 16 sockets open, any new one gets 503. With
                                                // 15 open, an address that already holds 2 also gets
                                                // 503.
                                                hasRoom = sameDevice < 2;
                                            }
                                            if (!hasRoom) {
                                                conn.respondError("Too many phones", 503);
                                            } else {
                                                Base64.Encoder encoder = Base64.getEncoder();
                                                MessageDigest sha1;
                                                try {
                                                    sha1 = MessageDigest.getInstance("SHA-1");
                                                } catch (NoSuchAlgorithmException e) {
                                                    // SHA-1 is a required algorithm on every Java
                                                    // platform, so this path is not expected to run.
                                                    throw rethrow(e);
                                                }
                                                // Accept value: Base64 of SHA-1 over the client key and the WebSocket GUID.
                                                String accept = encoder.encodeToString(sha1.digest(key.concat("258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(G.a_2.a)));
                                                byte[] bytes = ("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(G.a_2.a);
                                                conn.write(false, bytes);
                                                // upgraded is set after the 101 response is written
                                                // and before readFrames. Frame bytes that arrived
                                                // with the handshake are therefore parsed in this
                                                // same call.
                                                conn.upgraded = true;
                                                conn.server.output.c(new t_2(s.o_2.V0(new r.d_2[]{
                                                    new r.d_2("type", O.j_2.c("open")),
                                                    new r.d_2("conn", O.j_2.b(conn.id))
                                                })).toString());
                                                try {
                                                    // Upgraded sockets get a 30 second read timeout. A
                                                    // failure to set it is ignored, and the upgrade
                                                    // stands.
                                                    conn.socket.setSoTimeout(30000);
                                                } catch (Exception e) {
                                                }
                                                // The socket stays open only if the bytes already
                                                // buffered parse; a false result closes it below.
                                                keepOpen = conn.readFrames();
                                            }
                                        }
                                    }
                                } else {
                                    // Paths other than /ws are looked up in the route table. An
                                    // unknown path, or an asset that yields no bytes, gets 404.
                                    String assetName = (String) ((Map) JudgeServer.routes).get(path);
                                    byte[] body = null;
                                    if (assetName != null) {
                                        body = (byte[]) conn.server.assets.c(assetName);
                                    }
                                    if (assetName != null && body != null) {
                                        String contentType;
                                        // Assets passing the .html check are served as HTML; every
                                        // other routed asset is served as JavaScript.
                                        if (!G.q_2.o2(assetName, ".html")) {
                                            contentType = "text/javascript; charset=utf-8";
                                        } else {
                                            contentType = "text/html; charset=utf-8";
                                        }
                                        conn.respond(200, contentType, body);
                                    } else {
                                        conn.respondError("Not found", 404);
                                    }
                                }
                            }
                        }

                        if (!keepOpen) {
                            conn.close();
                        }
                    }
                }
                return r.p_2.b;
            }
            case 3: {
                VenueSession venue = (VenueSession) target;
                List hosts1 = (List) payload;
                // Host lists that arrive after discovery has been cleared are ignored.
                if (venue.discovery != null) {
                    venue.hosts = hosts1;
                    int hostsSize = hosts1.size();
                    ArrayList<t_2> copy = new ArrayList<t_2>(hostsSize);
                    for (DiscoveredHost desk : (List<DiscoveredHost>) hosts1) {
                        Map map = new LinkedHashMap();
                        map.put("name", O.j_2.c(desk.name));
                        LinkedHashMap hostMap = desk.attributes;
                        String str = (String) hostMap.get("tatami");
                        // The tatami attribute is trimmed and parsed. A missing, non-numeric, zero
                        // or negative value leaves the key out.
                        Integer tatami = (str != null && (str = G.i_2.F2(str).toString()) != null) ? G.p_2.n2(str) : null;
                        if (tatami != null && tatami > 0) {
                            map.put("tatami", O.j_2.b(tatami));
                        }
                        String taken = (String) hostMap.get("taken");
                        if (taken != null) {
                            // "taken" is a comma list; entries that do not parse or are not
                            // positive are dropped, so " 2, x,0,3" gives [2, 3].
                            List<String> split3 = G.i_2.C2(taken, new String[]{","});
                            ArrayList<Integer> takenNumbers = new ArrayList<Integer>();
                            for (String part : split3) {
                                Integer value2 = G.p_2.n2(G.i_2.F2(part).toString());
                                if (value2 != null) {
                                    takenNumbers.add(value2);
                                }
                            }
                            ArrayList<Integer> positive = new ArrayList<Integer>();
                            for (Integer n3 : takenNumbers) {
                                if (n3.intValue() > 0) {
                                    positive.add(n3);
                                }
                            }
                            List<x_2> taken2 = new ArrayList<x_2>(positive.size());
                            for (Integer n3 : positive) {
                                taken2.add(O.j_2.b(Integer.valueOf(n3.intValue())));
                            }
                            map.put("taken", new O.d_2(taken2));
                        }
                        copy.add(new t_2(map));
                    }
                    venue.hostsJson = s.c_2.W0(copy, new RowComparator(1));
                    venue.publishState();
                    // A tatami device still waiting to reconnect retries at once with the new
                    // hosts. cancel(false) lets an attempt already running finish instead of
                    // interrupting it.
                    if (C.e_2.a(venue.role, "tatami") && venue.deskSession == null) {
                        Future future = venue.reconnectFuture;
                        if (future != null) {
                            future.cancel(false);
                            venue.reconnectFuture = null;
                            venue.reconnect();
                        }
                    }
                }
                return r.p_2.b;
            }
            case 4: {
                VenueSession venue = (VenueSession) target;
                t_2 msg4 = (t_2) payload;
                String op2 = Protocol.getString(msg4, "op");
                if (op2 == null) {
                    op2 = "";
                }
                // Every op, including unknown ones and hash collisions, ends with publishState.
                // The desk branch of resetEverywhere is the only path that skips it.
                switch (op2.hashCode()) {
                    case -1380604278:
                        if (!op2.equals("browse")) {
                            venue.publishState();
                            break;
                        }
                        venue.browse();
                        venue.publishState();
                        break;

                    case -1215778683:
                        if (!op2.equals("resetDevice")) {
                            venue.publishState();
                            break;
                        }
                        venue.resetDevice();
                        venue.publishState();
                        break;

                    case -793050291: {
                        if (!op2.equals("approve")) {
                            venue.publishState();
                            break;
                        }
                        String deviceId = Protocol.getString(msg4, "deviceId");
                        // Only the desk approves, and only the first unapproved session whose
                        // hello carries this deviceId.
                        if (deviceId != null && C.e_2.a(venue.role, "desk")) {
                            Session match = null;
                            for (Object o : venue.sessions) {
                                Session candidate = (Session) o;
                                if (!candidate.approved && C.e_2.a(Protocol.getString(candidate.hello, "deviceId"), deviceId)) {
                                    match = candidate;
                                    break;
                                }
                            }
                            if (match != null) {
                                String refusal = venue.refusalFor(Protocol.getInt(match.hello, "tatami"), match);
                                if (refusal != null) {
                                    match.send(new t_2(s.o_2.V0(new r.d_2[]{
                                        new r.d_2("type", O.j_2.c("refused")),
                                        new r.d_2("message", O.j_2.c(refusal))
                                    })));
                                    // The close runs 500 ms after the refusal is sent, not at
                                    // once.
                                    venue.schedule(500L, new ConnectionCloseTask(match, 1));
                                    venue.publishState();
                                    break;
                                }
                                // Two random UUIDs give a 72-character token, upper-cased.
                                String token = (UUID.randomUUID().toString() + UUID.randomUUID()).toUpperCase(Locale.ROOT);
                                // The token is recorded and saved before approve runs.
                                venue.tokens.add(token);
                                venue.saveTokens();
                                venue.approve(match, token);
                            }
                        }
                        venue.publishState();
                        break;
                    }

                    case -350376494:
                        if (!op2.equals("resetAll")) {
                            venue.publishState();
                            break;
                        }
                        for (Session session1 : (List<Session>) s.c_2.Y0(venue.sessions)) {
                            session1.owner = null;
                            session1.close();
                        }
                        venue.sessions.clear();
                        venue.liveBoards = new LinkedHashMap();
                        venue.liveChanged();
                        venue.publishState();
                        break;

                    case -75359902:
                        if (!op2.equals("getLive")) {
                            venue.publishState();
                            break;
                        }
                        for (Map.Entry e2 : (Set<Map.Entry>) venue.liveBoards.entrySet()) {
                            int tatami1 = ((Number) e2.getKey()).intValue();
                            String board = (String) e2.getValue();
                            x_2 boardValue = board == null ? O.q_2.INSTANCE : O.j_2.c(board);
                            venue.output.c(new t_2(s.o_2.V0(new r.d_2[]{
                                new r.d_2("type", O.j_2.c("live")),
                                new r.d_2("tatami", O.j_2.b(tatami1)),
                                new r.d_2("board", boardValue)
                            })).toString());
                        }
                        venue.publishState();
                        break;

                    case 96393: {
                        if (!op2.equals("ack")) {
                            venue.publishState();
                            break;
                        }
                        String id = Protocol.getString(msg4, "id");
                        if (id != null) {
                            // Every inbox entry with this id is removed, not only the first.
                            t_2 match = null;
                            for (Object o : venue.inbox) {
                                if (C.e_2.a(Protocol.getString((t_2) o, "id"), id)) {
                                    match = (t_2) o;
                                    break;
                                }
                            }
                            if (match != null) {
                                ArrayList remaining = new ArrayList();
                                for (Object o : venue.inbox) {
                                    if (!C.e_2.a(Protocol.getString((t_2) o, "id"), id)) {
                                        remaining.add(o);
                                    }
                                }
                                ArrayList inbox = venue.inbox = s.c_2.Z0(remaining);
                                // The trimmed inbox is persisted under net.inbox before any ack
                                // goes out.
                                venue.store.put("net.inbox", new O.d_2(inbox));
                                Integer tatami = Protocol.getInt(match, "tatami");
                                ArrayList approved = venue.approvedSessions();
                                ArrayList<Session> filtered = new ArrayList<Session>();
                                for (Object o : approved) {
                                    if (C.e_2.a(Protocol.getInt(((Session) o).hello, "tatami"), tatami)) {
                                        filtered.add((Session) o);
                                    }
                                }
                                // The ack reaches only approved sessions whose hello tatami equals
                                // that of the acknowledged entry.
                                for (Session recipient : filtered) {
                                    recipient.send(new t_2(s.o_2.V0(new r.d_2[]{
                                        new r.d_2("type", O.j_2.c("ack")),
                                        new r.d_2("id", O.j_2.c(id))
                                    })));
                                }
                            }
                        }
                        venue.publishState();
                        break;
                    }

                    case 3208616: {
                        if (!op2.equals("host")) {
                            venue.publishState();
                            break;
                        }
                        Integer tatami = Protocol.getInt(msg4, "tatami");
                        // A missing tatami means 0, and a missing or empty name falls back to
                        // "Control desk".
                        venue.hostTatami = tatami != null ? tatami.intValue() : 0;
                        String name = Protocol.getString(msg4, "name");
                        if (name != null) {
                            if (name.length() <= 0) {
                                name = null;
                            }
                            venue.host(name != null ? name : "Control desk");
                            venue.publishState();
                            break;
                        } else {
                            venue.host("Control desk");
                            venue.publishState();
                            break;
                        }
                    }

                    case 3267882: {
                        if (!op2.equals("join")) {
                            venue.publishState();
                            break;
                        }
                        String desk = Protocol.getString(msg4, "desk");
                        if (desk == null) {
                            desk = "";
                        }
                        Integer tatamiValue = Protocol.getInt(msg4, "tatami");
                        // A missing tatami defaults to 1, and missing desk and code become empty
                        // strings.
                        int tatami = tatamiValue != null ? tatamiValue.intValue() : 1;
                        String code = Protocol.getString(msg4, "code");
                        venue.join(tatami, desk, code != null ? code : "");
                        venue.publishState();
                        break;
                    }

                    case 3526536: {
                        if (!op2.equals("send")) {
                            venue.publishState();
                            break;
                        }
                        Object maybe2 = msg4.get("message");
                        t_2 built = maybe2 instanceof t_2 ? (t_2) maybe2 : null;
                        if (built != null) {
                            String type2 = Protocol.getString(built, "type");
                            // "result" and "clear" travel only from a tatami to the desk. A tatami
                            // stamps its own tatami number on them, and the desk drops them
                            // instead of broadcasting.
                            boolean isResult = C.e_2.a(type2, "result") || C.e_2.a(type2, "clear");
                            if (C.e_2.a(venue.role, "tatami")) {
                                if (isResult) {
                                    built = Protocol.withFields(built, new r.d_2[]{new r.d_2("tatami", O.j_2.b(venue.tatami))});
                                }
                                Object value = built.get("id");
                                // Only messages whose id is neither null nor O.q_2 are queued and
                                // saved to net.outbox; any other message is sent at most once.
                                if (!(value instanceof O.q_2) && value != null) {
                                    venue.outbox.add(built);
                                    venue.store.put("net.outbox", new O.d_2(venue.outbox));
                                }
                                // The message goes out live only when the desk is marked connected
                                // and a desk session exists; a queued copy stays in the outbox
                                // either way.
                                if (venue.deskConnected) {
                                    Session linked = venue.deskSession;
                                    if (linked != null) {
                                        linked.send(built);
                                    }
                                }
                            } else if (C.e_2.a(venue.role, "desk") && !isResult) {
                                for (Object o : venue.approvedSessions()) {
                                    ((Session) o).send(built);
                                }
                            }
                        }
                        venue.publishState();
                        break;
                    }

                    case 3540994:
                        if (!op2.equals("stop")) {
                            venue.publishState();
                            break;
                        }
                        venue.stop();
                        venue.publishState();
                        break;

                    case 530405532: {
                        if (!op2.equals("disconnect")) {
                            venue.publishState();
                            break;
                        }
                        Integer tatami2 = Protocol.getInt(msg4, "tatami");
                        if (tatami2 != null) {
                            for (Session session1 : (List<Session>) s.c_2.Y0(venue.sessions)) {
                                // Only approved sessions on the given tatami are dropped, and
                                // their tokens are removed from the stored set.
                                if (session1.approved) {
                                    Integer sessionTatami = Protocol.getInt(session1.hello, "tatami");
                                    if (sessionTatami == null || sessionTatami.intValue() != tatami2.intValue()) {
                                        continue;
                                    }
                                    String token = Protocol.getString(session1.hello, "token");
                                    if (token != null) {
                                        venue.tokens.remove(token);
                                    }
                                    venue.sessions.remove(session1);
                                    session1.owner = null;
                                    session1.close();
                                }
                            }
                            // Tokens are saved once after the loop, then the tatami's live board
                            // is dropped and the change announced.
                            venue.saveTokens();
                            venue.liveBoards.remove(tatami2);
                            venue.liveChanged();
                        }
                        venue.publishState();
                        break;
                    }

                    case 990157655:
                        // reconnect applies only to the tatami role; from any other role it just
                        // publishes state.
                        if (!op2.equals("reconnect") || !C.e_2.a(venue.role, "tatami")) {
                            venue.publishState();
                            break;
                        }
                        venue.reconnect();
                        venue.publishState();
                        break;

                    case 1421141339:
                        if (!op2.equals("resetEverywhere")) {
                            venue.publishState();
                            break;
                        }
                        if (C.e_2.a(venue.role, "desk")) {
                            for (Object o : venue.approvedSessions()) {
                                ((Session) o).send(new t_2(s.o_2.V0(new r.d_2[]{
                                    new r.d_2("type", O.j_2.c("reset"))
                                })));
                            }
                            // The reset goes to every approved session, and SessionAction runs 800
                            // ms later; no publishState happens here.
                            venue.schedule(800L, new SessionAction(venue, 1));
                            break;
                        }
                        // Any role other than desk resets only this device.
                        venue.resetDevice();
                        venue.publishState();
                        break;

                    case 1478539839:
                        if (!op2.equals("takeInbox")) {
                            venue.publishState();
                            break;
                        }
                        venue.takeInbox();
                        venue.publishState();
                        break;

                    case 1542349558: {
                        if (!op2.equals("decline")) {
                            venue.publishState();
                            break;
                        }
                        String deviceId = Protocol.getString(msg4, "deviceId");
                        if (deviceId != null) {
                            for (Session session3 : (List<Session>) s.c_2.Y0(venue.sessions)) {
                                if (!session3.approved && C.e_2.a(Protocol.getString(session3.hello, "deviceId"), deviceId)) {
                                    session3.send(new t_2(s.o_2.V0(new r.d_2[]{
                                        new r.d_2("type", O.j_2.c("refused")),
                                        new r.d_2("message", O.j_2.c("The control desk declined this device."))
                                    })));
                                    venue.schedule(500L, new ConnectionCloseTask(session3, 0));
                                }
                            }
                        }
                        venue.publishState();
                        break;
                    }

                    case 1952717028: {
                        if (!op2.equals("getEvent")) {
                            venue.publishState();
                            break;
                        }
                        String event = venue.eventText;
                        // Only a tatami with event text answers, and the reply carries the current
                        // outbox too.
                        if (event != null && C.e_2.a(venue.role, "tatami")) {
                            venue.output.c(new t_2(s.o_2.V0(new r.d_2[]{
                                new r.d_2("type", O.j_2.c("event")),
                                new r.d_2("text", O.j_2.c(event)),
                                new r.d_2("outbox", new O.d_2(venue.outbox))
                            })).toString());
                        }
                        venue.publishState();
                        break;
                    }

                    case 2023322993:
                        if (!op2.equals("resetDone")) {
                            venue.publishState();
                            break;
                        }
                        venue.store.remove("net.resetPending");
                        venue.publishState();
                        break;

                    default:
                        venue.publishState();
                        break;
                }
                return r.p_2.b;
            }
            case 5: {
                Session session = (Session) target;
                z response = (z) payload;
                // A handshake that completes after the session has closed is ignored. open is set
                // before onHandshake and the handler run.
                if (!session.closed) {
                    session.open = true;
                    session.onHandshake(response);
                    MessageHandler handler = session.handler;
                    if (handler != null) {
                        handler.onOpen();
                    }
                }
                return r.p_2.b;
            }
            // Every kind other than 0 to 5 is handled as an incoming session message.
            default: {
                Session session = (Session) target;
                t_2 message2 = (t_2) payload;
                if (!session.closed) {
                    B.l_2 listener2 = session.messageListener;
                    if (listener2 != null) {
                        listener2.c(message2);
                    }
                }
                return r.p_2.b;
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
