/*
 * Runs one of several callbacks, chosen by the kind given at construction, with target and payload
 * as its two captured arguments. Kind 0 builds a map from JsonNames alternative names to element
 * indices for a serial descriptor. Kind 1 runs page control ops (send, close, start, stop) against
 * a local judge server. Kind 2 feeds received bytes to a server connection, which parses an HTTP
 * head and then upgrades to a WebSocket, serves an asset or refuses. Kind 3 turns discovered hosts
 * into sorted JSON rows, kind 4 dispatches venue ops and publishes state, and kind 5 and the
 * default branch deliver a TLS handshake or a message to a session, while invoke(Object) forwards
 * posted page messages to a Sender.
 */
package app.relay;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.descriptors.SerialKind;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonNames;
import kotlinx.serialization.json.JsonNull;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;
import kotlinx.serialization.json.internal.JsonException;
import kotlinx.serialization.json.internal.JsonNamesMapKt;

import app.sorting.RowComparator;
import app.venue.ConnectionCloseTask;
import app.venue.ConnectionWorker;
import app.venue.Connection;
import app.venue.DiscoveredHost;
import app.venue.JudgeServer;
import app.venue.MessageHandler;
import app.venue.Session;
import app.venue.SessionAction;
import app.venue.VenueSession;

import callbacks.Sender;
import codec.BinaryCodec;

import org.bouncycastle.tls.TlsClientProtocol;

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

public final class RelayTask implements Function0, Function1 {
    /**
     * Selects the branch of invoke(). Kinds 0 through 5 have their own cases, and any other value
     * falls to the default branch, which treats target as a Session and payload as a JsonObject.
     */
    public final int kind;
    /**
     * The branch's first argument: a descriptor, request, connection, venue or session, depending
     * on kind. For invoke(Object) it is the iterable of accepted route names.
     */
    public final Object target;
    public final Object payload;

    /**
     * target and payload are cast in invoke() according to kind; a value of the wrong type fails there
     * with ClassCastException, not here.
     */
    public RelayTask(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object invoke() {
        // Each case casts target and payload to what its task needs. Kind 0 returns a map or
        // throws, and every other branch returns Unit.INSTANCE.
        switch (kind) {
            case 0: {
                SerialDescriptor descriptor = (SerialDescriptor) target;
                Json json = (Json) payload;
                // LinkedHashMap keeps names in the order they were met, which is element order and
                // then annotation order, and lets a duplicate be reported against the element that
                // claimed the name first.
                LinkedHashMap<String, Integer> jsonNames = new LinkedHashMap<>();
                JsonNamesMapKt.namingStrategy(descriptor, json);
                int elementsCount = descriptor.getElementsCount();
                // Walks every element index of the descriptor, from 0 up to getElementsCount()
                // minus one.
                for (int index = 0; index < elementsCount; index += 1) {
                    Iterable elementAnnotations = descriptor.getElementAnnotations(index);
                    ArrayList<Object> list = new ArrayList<Object>();
                    // Keeps only JsonNames annotations and drops any other annotation on the
                    // element.
                    for (Object annotation : elementAnnotations) {
                        if (annotation instanceof JsonNames) {
                            list.add(annotation);
                        }
                    }
                    // Only an element with exactly one JsonNames annotation contributes names; an
                    // element with none or several is ignored.
                    JsonNames jsonNames1 = list.size() == 1 ? (JsonNames) (list.get(0)) : null;
                    if (jsonNames1 != null) {
                        String[] names1 = jsonNames1.names();
                        if (names1 != null) {
                            for (String name1 : names1) {
                                // The wording is used only in the duplicate-name error: "enum
                                // value" when the descriptor's kind is ENUM, "property" for any
                                // other kind.
                                String entity = Intrinsics.areEqual(descriptor.getKind(), SerialKind.ENUM.INSTANCE) ? "enum value" : "property";
                                // A name already present throws JsonException naming both elements, even
                                // when the same element lists it twice.
                                if (jsonNames.containsKey(name1)) {
                                    // Example: element 0 "first" lists name "a" and element 1
                                    // "second" also lists "a". At index 1, "a" already maps to 0,
                                    // so the message reads "The suggested name 'a' for property
                                    // second is already one of the names for property first in"
                                    // followed by the descriptor.
                                    throw new JsonException("The suggested name '" + name1 + "' for " + entity + " " + descriptor.getElementName(index) + " is already one of the names for " + entity + " " + descriptor.getElementName(((Number) (MapsKt.getValue(jsonNames, name1))).intValue()) + " in " + descriptor);
                                }
                                // Records the element that owns this alternative name. A later
                                // element with the same name throws above instead of overwriting
                                // this entry.
                                jsonNames.put(name1, index);
                            }
                        }
                    }
                }
                // An empty result returns the shared empty map instead of the new map.
                return jsonNames.isEmpty() ? MapsKt.emptyMap() : jsonNames;
            }
            case 1: {
                // The request carries its op and arguments as JSON fields read through
                // BinaryCodec. A request with no op does nothing and still returns Unit.
                JsonObject req = (JsonObject) target;
                JudgeServer server = (JudgeServer) payload;
                String op = BinaryCodec.getString(req, "op");
                if (op != null) {
                    // The switch is on the op's hash code, and each case confirms the text with
                    // equals. An unknown op, or one whose hash matches but whose text differs,
                    // falls through to break and does nothing.
                    switch (op.hashCode()) {
                        case 3526536:
                            if (op.equals("send")) {
                                // The "conn" field is the key into server.connections. A missing
                                // id or an unknown key leaves c null, and nothing is sent.
                                Number cid = BinaryCodec.getInt(req, "conn");
                                Connection c = cid != null ? (Connection) server.connections.get(cid.intValue()) : null;

                                String text = BinaryCodec.getString(req, "text");
                                // Text is written only to a connection that exists, has finished
                                // the upgrade and is not closed. It is encoded as UTF-8 and
                                // wrapped by BinaryCodec.frame before send.
                                if (c != null && text != null) {
                                    if (c.upgraded) {
                                        if (!c.closed) {
                                            byte[] bytes = text.getBytes(Charsets.UTF_8);
                                            c.send(false, BinaryCodec.frame(1, bytes));
                                        }
                                    }
                                }
                            }
                            break;
                        case 94756344:
                            // For an upgraded connection, close sends a frame built with 8 and an
                            // empty body, passing true to send. A connection still in its HTTP
                            // phase is closed at once.
                            if (op.equals("close")) {
                                Number cid2 = BinaryCodec.getInt(req, "conn");
                                if (cid2 != null) {
                                    Connection c2 = (Connection) server.connections.get(cid2.intValue());
                                    if (c2 != null) {
                                        if (c2.upgraded) {
                                            c2.send(true, BinaryCodec.frame(8, new byte[0]));
                                        } else {
                                            c2.close();
                                        }
                                    }
                                }
                            }
                            break;
                        case 109757538:
                            if (op.equals("start")) {
                                // When a listener already exists, start binds nothing new. It
                                // reports running again if the flag is set and re-dispatches an
                                // "open" event for each upgraded connection, so the event consumer
                                // receives the current set of sockets.
                                if (server.listener != null) {
                                    if (server.running) {
                                        server.reportRunning(true);
                                    }
                                    for (Map.Entry e3 : server.connections.entrySet()) {
                                        int cid3 = ((Number) e3.getKey()).intValue();
                                        Connection c3 = (Connection) e3.getValue();
                                        if (c3.upgraded) {
                                            server.events.dispatch(new JsonObject(MapsKt.mapOf(new Pair[]{
                                                new Pair("type", JsonElementKt.JsonPrimitive("open")),
                                                new Pair("conn", JsonElementKt.JsonPrimitive(cid3))
                                            })).toString());
                                        }
                                    }
                                    // This break leaves the op switch, skipping the bind below.
                                    break;
                                }
                                ServerSocket ss = null;
                                try {
                                    // Reuse-address is set before bind, because Java applies
                                    // SO_REUSEADDR reliably only to an unbound socket.
                                    ss = new ServerSocket();
                                    ss.setReuseAddress(true);
                                    InetAddress address = InetAddress.getByName("0.0.0.0");
                                    // Binds on all IPv4 interfaces at port 8770, with a backlog of
                                    // 50 pending connections.
                                    ss.bind(new InetSocketAddress(address, 8770), 50);
                                } catch (IOException e) {
                                    // On a failed bind, the half-made socket is closed, and
                                    // running and listener are cleared before the failure is
                                    // reported. The op then ends without starting a thread.
                                    if (ss != null) try { ss.close(); } catch (IOException ignored) {}
                                    server.running = false;
                                    server.listener = null;
                                    server.reportRunning(false);
                                    break;
                                }

                                // listener and running are set and reported before the accept
                                // thread starts.
                                server.listener = ss;
                                server.running = true;
                                server.reportRunning(true);
                                // The accept loop runs in a ConnectionWorker of kind 0, given the
                                // bound socket and the server. As a daemon thread, it does not
                                // keep the JVM alive on its own.
                                Thread thread = new Thread(new ConnectionWorker(0, ss, server), "judge-accept");
                                thread.setDaemon(true);
                                thread.start();
                            }
                            break;
                        case 3540994:
                            // stop runs when either a listener or the running flag remains. This
                            // also covers a state where only one of the two is set.
                            if (op.equals("stop") && (server.listener != null || server.running)) {
                                server.stop();
                            }
                            break;
                        default:
                            break;
                    }
                }
                return Unit.INSTANCE;
            }
            case 2: {
                // Kind 2 handles one chunk of bytes read from a server connection.
                Connection conn = (Connection) target;
                byte[] chunk = (byte[]) payload;
                // Chunks that arrive after the connection closed are dropped without touching the
                // buffer.
                if (!conn.closed) {
                    // ArraysKt.plus makes a new array holding the old buffer followed by the
                    // chunk. Data therefore accumulates across calls until a full request head or
                    // frame can be parsed.
                    conn.buffer = ArraysKt.plus(conn.buffer, chunk);
                    if (conn.upgraded) {
                        // After the upgrade, every chunk goes to readFrames, and a false result
                        // closes the connection.
                        if (!conn.readFrames()) {
                            conn.close();
                        }
                    } else {
                        // Look for the end of the HTTP request head.
                        byte[] seq = "\r\n\r\n".getBytes(Charsets.UTF_8);
                        // Searches for the first CRLF CRLF, byte by byte. A buffer shorter than 4
                        // bytes makes max negative, so the loop never runs and idx stays -1.
                        int idx = -1;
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
                        // Cleared only when the head grows too large or when readFrames after the
                        // upgrade returns false. The connection is closed at the end in those
                        // cases.
                        boolean keepOpen = true;

                        if (idx < 0) {
                            // Without a complete head, up to 8192 bytes are kept while waiting for
                            // more data. Once the buffer is larger than that, the connection is
                            // closed.
                            if (conn.buffer.length > 8192) {
                                keepOpen = false;
                            }
                        } else {
                            // The head is decoded from the bytes before the separator only.
                            String head = new String(conn.buffer, 0, idx, Charsets.UTF_8);
                            byte[] bytes4 = conn.buffer;
                            // Bytes after the 4-byte separator stay in the buffer. Frames the
                            // client sent right after its request are therefore kept for
                            // readFrames below.
                            conn.buffer = ArraysKt.copyOfRange(bytes4, idx + 4, bytes4.length);
                            List<String> split = StringsKt.split(head, new String[]{"\r\n"}, false, 0);
                            ArrayList<String> lines = (ArrayList) CollectionsKt.toMutableList(split);
                            // split always returns at least one element, so remove(0) cannot fail.
                            // An empty head gives the request line "", which becomes a
                            // single-element split and a 405.
                            String request = lines.remove(0);
                            List<String> split1 = StringsKt.split(request, new String[]{" "}, false, 0);
                            // Example: "GET /ws HTTP/1.1" splits into three parts and passes.
                            // "POST /ws HTTP/1.1", lowercase "get", or a bare "GET" gets 405.
                            if (split1.size() < 2 || !Intrinsics.areEqual(split1.get(0), "GET")) {
                                conn.respondError("Not allowed", 405);
                            } else {
                                // The query string is dropped, so "/ws?x=1" is routed as "/ws".
                                List<String> split4 = StringsKt.split(split1.get(1), new String[]{"?"}, false, 0);
                                String path = split4.get(0);
                                Map<String, String> headers = new HashMap<String, String>();
                                // Lines without a colon, or starting with one, are skipped. Names
                                // are trimmed and lowercased, values are trimmed, and a repeated
                                // header keeps its last value.
                                for (String line : lines) {
                                    int colon = StringsKt.indexOf(line, ':', 0, false);
                                    if (colon > 0) {
                                        String key2 = line.substring(0, colon);
                                        String key3 = StringsKt.trim(key2).toString().toLowerCase(Locale.ROOT);
                                        String value2 = line.substring(colon + 1);
                                        String value3 = StringsKt.trim(value2).toString();
                                        headers.put(key3, value3);
                                    }
                                }
                                String host = headers.get("host");
                                // A missing Host becomes "", which has one part that is neither
                                // "localhost" nor four octets, so the request gets 403.
                                if (host == null) {
                                    host = "";
                                }
                                // Only "localhost" or a dotted IPv4 address, each with an optional port, is accepted.
                                List<String> hp = StringsKt.split(host, new String[]{":"}, false, 0);
                                boolean hostOk2 = false;
                                if (hp.size() == 1 || hp.size() == 2) {
                                    boolean portOk;
                                    if (hp.size() == 2) {
                                        // Limiting the port to 1 to 5 digits keeps parseInt from
                                        // overflowing. "65535" passes, while "65536" and "123456"
                                        // fail.
                                        Pattern pattern3 = Pattern.compile("^\\d{1,5}$");
                                        String input2 = hp.get(1);
                                        portOk = pattern3.matcher(input2).matches()
                                                && Integer.parseInt(hp.get(1)) <= 65535;
                                    } else {
                                        portOk = true;
                                    }
                                    if (portOk) {
                                        if (Intrinsics.areEqual(hp.get(0), "localhost")) {
                                            hostOk2 = true;
                                        } else {
                                            List<String> octets = StringsKt.split(hp.get(0), new String[]{"."}, false, 0);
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
                                } else if (Intrinsics.areEqual(path, "/ws")) {
                                    String key = headers.get("sec-websocket-key");
                                    String rawUpgrade = headers.get("upgrade");
                                    if (rawUpgrade == null) {
                                        rawUpgrade = "";
                                    }
                                    // The Upgrade value is compared case-insensitively, so
                                    // "WebSocket" is accepted. A missing Sec-WebSocket-Key also
                                    // gets 400.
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
                                            // Counts only upgraded connections. This one is not
                                            // upgraded yet, so it is never in the count.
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
                                                        if (device.remoteAddress.equals(conn.remoteAddress)) {
                                                            sameDevice += 1;
                                                            if (sameDevice < 0) {
                                                                throw new ArithmeticException("Count overflow has happened.");
                                                            }
                                                        }
                                                    }
                                                }
                                                // Example: two sockets already open from the same
                                                // remote address give sameDevice 2, and a third
                                                // attempt from that address is refused with 503.
                                                hasRoom = sameDevice < 2;
                                            }
                                            if (!hasRoom) {
                                                conn.respondError("Too many phones", 503);
                                            } else {
                                                Base64.Encoder encoder = Base64.getEncoder();
                                                MessageDigest sha1;
                                                try {
                                                    // SHA-1 lookup is a checked call, and rethrow passes
                                                    // a failure on as is without a throws clause.
                                                    sha1 = MessageDigest.getInstance("SHA-1");
                                                } catch (NoSuchAlgorithmException e) {
                                                    throw rethrow(e);
                                                }
                                                // Accept value: Base64 of SHA-1 over the client key and the WebSocket GUID.
                                                String accept = encoder.encodeToString(sha1.digest(key.concat("258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(Charsets.UTF_8)));
                                                // The 101 response carries exactly the Upgrade,
                                                // Connection and Sec-WebSocket-Accept headers, ended
                                                // by an empty line.
                                                byte[] bytes = ("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(Charsets.UTF_8);
                                                // The handshake bytes are handed to send before
                                                // upgraded is set. Every later chunk for this
                                                // connection then takes the readFrames path at the
                                                // top of this case.
                                                conn.send(false, bytes);
                                                conn.upgraded = true;
                                                // The page learns of the new socket through an
                                                // "open" event carrying this connection's id.
                                                conn.server.events.dispatch(new JsonObject(MapsKt.mapOf(new Pair[]{
                                                    new Pair("type", JsonElementKt.JsonPrimitive("open")),
                                                    new Pair("conn", JsonElementKt.JsonPrimitive(conn.id))
                                                })).toString());
                                                try {
                                                    // A 30-second read timeout is applied to the
                                                    // upgraded socket. Any failure to set it is ignored,
                                                    // and the socket stays open.
                                                    conn.socket.setSoTimeout(30000);
                                                } catch (Exception e) {
                                                }
                                                // Frames that arrived in the same chunk as the head
                                                // are processed now. A false result closes the
                                                // connection below.
                                                keepOpen = conn.readFrames();
                                            }
                                        }
                                    }
                                } else {
                                    // ROUTES maps request paths to asset names. A path missing
                                    // from it, or an asset that readAsset returns as null, gets
                                    // 404.
                                    String assetName = (String) ((Map) JudgeServer.ROUTES).get(path);
                                    byte[] body = null;
                                    if (assetName != null) {
                                        body = conn.server.commands.readAsset(assetName);
                                    }
                                    if (assetName != null && body != null) {
                                        String contentType;
                                        // The check is case-sensitive: "index.html" is served as
                                        // HTML, while "app.js", "index.HTML" and any other name
                                        // are served as JavaScript.
                                        if (!StringsKt.endsWith(assetName, ".html", false)) {
                                            contentType = "text/javascript; charset=utf-8";
                                        } else {
                                            contentType = "text/html; charset=utf-8";
                                        }
                                        conn.writeResponse(200, contentType, body);
                                    } else {
                                        conn.respondError("Not found", 404);
                                    }
                                }
                            }
                        }

                        // A connection that sent an incomplete head stays open while keepOpen is
                        // true and waits for the next chunk.
                        if (!keepOpen) {
                            conn.close();
                        }
                    }
                }
                return Unit.INSTANCE;
            }
            case 3: {
                VenueSession venue = (VenueSession) target;
                // payload is the list of discovered hosts. Each element is cast to DiscoveredHost
                // when rows are built.
                List hosts1 = (List) payload;
                // While connectLoop is null, a discovery result is ignored entirely, and even
                // known is left unchanged.
                if (venue.connectLoop != null) {
                    // The raw host list is kept in known, and found receives the JSON rows built
                    // from it.
                    venue.known = hosts1;
                    int hostsSize = hosts1.size();
                    ArrayList<JsonObject> copy = new ArrayList<JsonObject>(hostsSize);
                    for (DiscoveredHost desk : (List<DiscoveredHost>) hosts1) {
                        Map map = new LinkedHashMap();
                        map.put("name", JsonElementKt.JsonPrimitive(desk.name));
                        LinkedHashMap hostMap = desk.txt;
                        String str = (String) hostMap.get("tatami");
                        // The TXT value "tatami" is trimmed and parsed. " 3 " gives 3, while "x"
                        // or a missing key gives null.
                        Integer tatami = (str != null && (str = StringsKt.trim(str).toString()) != null) ? StringsKt.toIntOrNull(str) : null;
                        // Zero and negative numbers leave "tatami" out of the row, as does a value
                        // that did not parse.
                        if (tatami != null && tatami > 0) {
                            map.put("tatami", JsonElementKt.JsonPrimitive(tatami));
                        }
                        String taken = (String) hostMap.get("taken");
                        if (taken != null) {
                            // Example: taken "3, x,0,5" splits and parses to [3, 0, 5], "x" being
                            // skipped. The positive filter then leaves [3, 5], written as a JSON
                            // array.
                            List<String> split3 = StringsKt.split(taken, new String[]{","}, false, 0);
                            ArrayList<Integer> takenNumbers = new ArrayList<Integer>();
                            for (String part : split3) {
                                Integer value2 = StringsKt.toIntOrNull(StringsKt.trim(part).toString());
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
                            List<JsonPrimitive> taken2 = new ArrayList<JsonPrimitive>(positive.size());
                            for (Integer n3 : positive) {
                                taken2.add(JsonElementKt.JsonPrimitive(Integer.valueOf(n3.intValue())));
                            }
                            // "taken" is present whenever the TXT key exists, even if the result
                            // is an empty array.
                            map.put("taken", new JsonArray(taken2));
                        }
                        copy.add(new JsonObject(map));
                    }
                    // found is replaced by a new sorted list each time, ordered by
                    // RowComparator(1), and then published.
                    venue.found = CollectionsKt.sortedWith(copy, new RowComparator(1));
                    venue.publishState();
                    // On a tatami without a connection, a pending pin timer is cancelled without
                    // interrupting and the desk is connected to at once. With no timer pending,
                    // nothing more happens.
                    if (Intrinsics.areEqual(venue.role, "tatami") && venue.connection == null) {
                        Future future = venue.pinTimer;
                        if (future != null) {
                            future.cancel(false);
                            venue.pinTimer = null;
                            venue.connectToDesk();
                        }
                    }
                }
                return Unit.INSTANCE;
            }
            case 4: {
                VenueSession venue = (VenueSession) target;
                JsonObject msg4 = (JsonObject) payload;
                // A missing op becomes "", which reaches the default branch and only publishes
                // state.
                String op2 = BinaryCodec.getString(msg4, "op");
                if (op2 == null) {
                    op2 = "";
                }
                // Each case confirms the op text with equals, and a mismatch only publishes state.
                // Every path ends in publishState, except resetEverywhere on a desk, which leaves
                // that to the action scheduled 800 ms later.
                switch (op2.hashCode()) {
                    case -1380604278:
                        if (!op2.equals("browse")) {
                            venue.publishState();
                            break;
                        }
                        venue.startDiscovery();
                        venue.publishState();
                        break;

                    case -1215778683:
                        if (!op2.equals("resetDevice")) {
                            venue.publishState();
                            break;
                        }
                        venue.reset();
                        venue.publishState();
                        break;

                    case -793050291: {
                        if (!op2.equals("approve")) {
                            venue.publishState();
                            break;
                        }
                        String deviceId = BinaryCodec.getString(msg4, "deviceId");
                        // Approval is handled only in the desk role. It picks the first peer that
                        // is not yet reading and whose hello carries this deviceId.
                        if (deviceId != null && Intrinsics.areEqual(venue.role, "desk")) {
                            Session match = null;
                            for (Object o : venue.peers) {
                                Session candidate = (Session) o;
                                if (!candidate.reading && Intrinsics.areEqual(BinaryCodec.getString(candidate.hello, "deviceId"), deviceId)) {
                                    match = candidate;
                                    break;
                                }
                            }
                            if (match != null) {
                                // tatamiConflict gets the tatami number from the peer's hello and
                                // the peer itself. A non-null result is a refusal text sent to the
                                // peer before it is closed.
                                String refusal = venue.tatamiConflict(BinaryCodec.getInt(match.hello, "tatami"), match);
                                if (refusal != null) {
                                    match.send(new JsonObject(MapsKt.mapOf(new Pair[]{
                                        new Pair("type", JsonElementKt.JsonPrimitive("refused")),
                                        new Pair("message", JsonElementKt.JsonPrimitive(refusal))
                                    })));
                                    // The close runs 500 ms later through ConnectionCloseTask kind
                                    // 1, after the refused message was handed to send.
                                    venue.schedule(500L, new ConnectionCloseTask(match, 1));
                                    venue.publishState();
                                    break;
                                }
                                // The token is two random UUID strings joined and uppercased, 72
                                // characters long.
                                String token = (UUID.randomUUID().toString() + UUID.randomUUID()).toUpperCase(Locale.ROOT);
                                // The token is stored and saved before approve runs, so it is
                                // already persisted when the peer is approved.
                                venue.approvedTokens.add(token);
                                venue.saveApprovedTokens();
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
                        // Iterates over a copy, because peers is cleared afterward. onClose is
                        // nulled before each close.
                        for (Session session1 : CollectionsKt.toList(venue.peers)) {
                            session1.onClose = null;
                            session1.close();
                        }
                        venue.peers.clear();
                        // liveBoards gets a new empty map before liveChanged is called.
                        venue.liveBoards = new LinkedHashMap();
                        venue.liveChanged();
                        venue.publishState();
                        break;

                    case -75359902:
                        if (!op2.equals("getLive")) {
                            venue.publishState();
                            break;
                        }
                        // Emits one "live" message per tatami in liveBoards. A null board is
                        // written as JSON null, not left out.
                        for (Map.Entry e2 : (Set<Map.Entry>) venue.liveBoards.entrySet()) {
                            int tatami1 = ((Number) e2.getKey()).intValue();
                            String board = (String) e2.getValue();
                            JsonPrimitive boardValue = board == null ? JsonNull.INSTANCE : JsonElementKt.JsonPrimitive(board);
                            venue.sink.dispatch(new JsonObject(MapsKt.mapOf(new Pair[]{
                                new Pair("type", JsonElementKt.JsonPrimitive("live")),
                                new Pair("tatami", JsonElementKt.JsonPrimitive(tatami1)),
                                new Pair("board", boardValue)
                            })).toString());
                        }
                        venue.publishState();
                        break;

                    case 96393: {
                        if (!op2.equals("ack")) {
                            venue.publishState();
                            break;
                        }
                        // An ack without an id, or whose id matches no inbox entry, changes
                        // nothing.
                        String id = BinaryCodec.getString(msg4, "id");
                        if (id != null) {
                            JsonObject match = null;
                            for (Object o : venue.inbox) {
                                if (Intrinsics.areEqual(BinaryCodec.getString((JsonObject) o, "id"), id)) {
                                    match = (JsonObject) o;
                                    break;
                                }
                            }
                            if (match != null) {
                                // Every inbox entry with this id is dropped, not only the first,
                                // and the remaining list is saved under net.inbox.
                                ArrayList remaining = new ArrayList();
                                for (Object o : venue.inbox) {
                                    if (!Intrinsics.areEqual(BinaryCodec.getString((JsonObject) o, "id"), id)) {
                                        remaining.add(o);
                                    }
                                }
                                ArrayList inbox = venue.inbox = (ArrayList) CollectionsKt.toMutableList(remaining);
                                venue.settings.put("net.inbox", new JsonArray(inbox));
                                // The ack goes to approved peers whose hello tatami equals the
                                // entry's tatami. When both are missing, areEqual(null, null)
                                // matches, so peers without a tatami receive acks for entries
                                // without one.
                                Integer tatami = BinaryCodec.getInt(match, "tatami");
                                ArrayList approved = venue.approvedPeers();
                                ArrayList<Session> filtered = new ArrayList<Session>();
                                for (Object o : approved) {
                                    if (Intrinsics.areEqual(BinaryCodec.getInt(((Session) o).hello, "tatami"), tatami)) {
                                        filtered.add((Session) o);
                                    }
                                }
                                for (Session recipient : filtered) {
                                    recipient.send(new JsonObject(MapsKt.mapOf(new Pair[]{
                                        new Pair("type", JsonElementKt.JsonPrimitive("ack")),
                                        new Pair("id", JsonElementKt.JsonPrimitive(id))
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
                        Integer tatami = BinaryCodec.getInt(msg4, "tatami");
                        // A missing tatami sets tatamiCount to 0.
                        venue.tatamiCount = tatami != null ? tatami.intValue() : 0;
                        String name = BinaryCodec.getString(msg4, "name");
                        if (name != null) {
                            // An empty name is treated as missing, and both cases host under
                            // "Control desk".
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
                        String desk = BinaryCodec.getString(msg4, "desk");
                        if (desk == null) {
                            desk = "";
                        }
                        Integer tatamiValue = BinaryCodec.getInt(msg4, "tatami");
                        // Defaults when fields are missing: tatami 1, desk "" and code "".
                        int tatami = tatamiValue != null ? tatamiValue.intValue() : 1;
                        String code = BinaryCodec.getString(msg4, "code");
                        venue.startTatami(tatami, desk, code != null ? code : "");
                        venue.publishState();
                        break;
                    }

                    case 3526536: {
                        if (!op2.equals("send")) {
                            venue.publishState();
                            break;
                        }
                        Object maybe2 = msg4.get("message");
                        // A "message" that is absent or not a JSON object is ignored.
                        JsonObject built = maybe2 instanceof JsonObject ? (JsonObject) maybe2 : null;
                        if (built != null) {
                            String type2 = BinaryCodec.getString(built, "type");
                            // "result" and "clear" are treated as results. A tatami stamps them
                            // with its number, and a desk never forwards them.
                            boolean isResult = Intrinsics.areEqual(type2, "result") || Intrinsics.areEqual(type2, "clear");
                            if (Intrinsics.areEqual(venue.role, "tatami")) {
                                if (isResult) {
                                    // withPairs returns the message with "tatami" set to this
                                    // device's tatamiNumber.
                                    built = BinaryCodec.withPairs(built, new Pair[]{new Pair("tatami", JsonElementKt.JsonPrimitive(venue.tatamiNumber))});
                                }
                                Object value = built.get("id");
                                // Only messages whose id is neither null nor JsonNull are queued and
                                // saved to net.outbox; any other message is sent at most once.
                                if (!(value instanceof JsonNull) && value != null) {
                                    venue.outbox.add(built);
                                    venue.settings.put("net.outbox", new JsonArray(venue.outbox));
                                }
                                // The live send happens only while linked with a connection
                                // present. A message with an id stays queued in outbox either way.
                                if (venue.linked) {
                                    Session linked = venue.connection;
                                    if (linked != null) {
                                        linked.send(built);
                                    }
                                }
                            } else if (Intrinsics.areEqual(venue.role, "desk") && !isResult) {
                                for (Object o : venue.approvedPeers()) {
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
                        // The stop op leaves the current role through leave().
                        venue.leave();
                        venue.publishState();
                        break;

                    case 530405532: {
                        if (!op2.equals("disconnect")) {
                            venue.publishState();
                            break;
                        }
                        // Without a tatami number, disconnect only publishes state.
                        Integer tatami2 = BinaryCodec.getInt(msg4, "tatami");
                        if (tatami2 != null) {
                            for (Session session1 : CollectionsKt.toList(venue.peers)) {
                                // Only reading peers whose hello tatami equals the given number
                                // are affected. Each has its token revoked, is removed from peers,
                                // and is closed with onClose nulled first.
                                if (session1.reading) {
                                    Integer sessionTatami = BinaryCodec.getInt(session1.hello, "tatami");
                                    if (sessionTatami == null || sessionTatami.intValue() != tatami2.intValue()) {
                                        continue;
                                    }
                                    String token = BinaryCodec.getString(session1.hello, "token");
                                    if (token != null) {
                                        venue.approvedTokens.remove(token);
                                    }
                                    venue.peers.remove(session1);
                                    session1.onClose = null;
                                    session1.close();
                                }
                            }
                            // Tokens are saved and the tatami's live board removed even when no
                            // peer matched.
                            venue.saveApprovedTokens();
                            venue.liveBoards.remove(tatami2);
                            venue.liveChanged();
                        }
                        venue.publishState();
                        break;
                    }

                    case 990157655:
                        // reconnect applies only to the tatami role, and any other role just
                        // publishes state.
                        if (!op2.equals("reconnect") || !Intrinsics.areEqual(venue.role, "tatami")) {
                            venue.publishState();
                            break;
                        }
                        venue.connectToDesk();
                        venue.publishState();
                        break;

                    case 1421141339:
                        if (!op2.equals("resetEverywhere")) {
                            venue.publishState();
                            break;
                        }
                        // A desk sends "reset" to every approved peer and schedules SessionAction
                        // kind 1 after 800 ms. Any other role resets itself at once.
                        if (Intrinsics.areEqual(venue.role, "desk")) {
                            for (Object o : venue.approvedPeers()) {
                                ((Session) o).send(new JsonObject(MapsKt.mapOf(new Pair[]{
                                    new Pair("type", JsonElementKt.JsonPrimitive("reset"))
                                })));
                            }
                            venue.schedule(800L, new SessionAction(venue, 1));
                            break;
                        }
                        venue.reset();
                        venue.publishState();
                        break;

                    case 1478539839:
                        if (!op2.equals("takeInbox")) {
                            venue.publishState();
                            break;
                        }
                        // takeInbox hands the inbox over through sendInbox and then publishes
                        // state.
                        venue.sendInbox();
                        venue.publishState();
                        break;

                    case 1542349558: {
                        if (!op2.equals("decline")) {
                            venue.publishState();
                            break;
                        }
                        String deviceId = BinaryCodec.getString(msg4, "deviceId");
                        // Unlike approve, every not-yet-reading peer with this deviceId is
                        // refused. Each close is scheduled 500 ms later through
                        // ConnectionCloseTask kind 0.
                        if (deviceId != null) {
                            for (Session session3 : CollectionsKt.toList(venue.peers)) {
                                if (!session3.reading && Intrinsics.areEqual(BinaryCodec.getString(session3.hello, "deviceId"), deviceId)) {
                                    session3.send(new JsonObject(MapsKt.mapOf(new Pair[]{
                                        new Pair("type", JsonElementKt.JsonPrimitive("refused")),
                                        new Pair("message", JsonElementKt.JsonPrimitive("The control desk declined this device."))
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
                        String event = venue.lastEvent;
                        // Only a tatami with a stored lastEvent answers. The reply carries the
                        // event text together with the current outbox.
                        if (event != null && Intrinsics.areEqual(venue.role, "tatami")) {
                            venue.sink.dispatch(new JsonObject(MapsKt.mapOf(new Pair[]{
                                new Pair("type", JsonElementKt.JsonPrimitive("event")),
                                new Pair("text", JsonElementKt.JsonPrimitive(event)),
                                new Pair("outbox", new JsonArray(venue.outbox))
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
                        // resetDone only clears the pending-reset setting.
                        venue.settings.remove("net.resetPending");
                        venue.publishState();
                        break;

                    default:
                        venue.publishState();
                        break;
                }
                return Unit.INSTANCE;
            }
            case 5: {
                // Kind 5 completes a session's TLS client handshake, with payload as the finished
                // protocol.
                Session session = (Session) target;
                TlsClientProtocol response = (TlsClientProtocol) payload;
                // A handshake that completes after the session has closed is ignored. writable is set
                // before start and the handler run.
                if (!session.closed) {
                    session.writable = true;
                    session.start(response);
                    // The handler is read after start, and a null handler is skipped.
                    MessageHandler handler = session.handler;
                    if (handler != null) {
                        handler.invoke();
                    }
                }
                return Unit.INSTANCE;
            }
            default: {
                // Reached for every kind other than 0 to 5. A message for a closed session, or one
                // with no listener, is dropped.
                Session session = (Session) target;
                JsonObject message2 = (JsonObject) payload;
                if (!session.closed) {
                    Function1 listener2 = session.listener;
                    if (listener2 != null) {
                        listener2.invoke(message2);
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }

    /**
     * Kind 7, the page-message listener: target is the route names and payload the Sender. The
     * posted text is JSON {n, b}; a name not among the routes is dropped, and any other goes to
     * the sender with its body.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object invoke(Object message) {
        // A non-String message fails the cast. Text for which parseObject returns null leaves name
        // null, so nothing is sent.
        JsonObject posted = BinaryCodec.parseObject((String) message);
        String name = posted != null ? BinaryCodec.getString(posted, "n") : null;
        // target is tested as an Iterable with contains. The body "b" may be absent, and then get
        // returns null, which is passed to send as is.
        if (name != null && CollectionsKt.contains((Iterable) target, name)) {
            ((Sender) payload).send(name, posted.get("b"));
        }
        return Unit.INSTANCE;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased at runtime, so the cast does nothing and thrown propagates unchanged. The
        // method never returns, and its RuntimeException return type lets callers write throw
        // rethrow(e) to end the path.
        throw (T) thrown;
    }
}
