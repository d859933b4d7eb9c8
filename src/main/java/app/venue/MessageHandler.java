/*
 * Reacts to Session events at both ends of the venue link, and kind picks the role. Kind 0 listens
 * on sessions accepted from peers: it keeps results in the inbox once per id and forwards live
 * boards. It also runs the hello handshake, which evicts stale sessions of the same device,
 * refuses conflicts, approves known tokens, or issues a four-character pin and a join request. The
 * other message kinds serve the outgoing desk connection: they trim the outbox on ack, store
 * events, reset, and handle refusal, waiting and approval. The no-argument invoke() handles peer
 * close, connection open and connection close, where repeated failures become an event-code error.
 * State lives on the shared VenueSession, and most paths end in publishState().
 */
package app.venue;

import codec.BinaryCodec;
import org.bouncycastle.tls.TlsException;
import app.garrenia.web.ActivityBridge;
import app.fennolix.SettingsStore;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonNull;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Kind 0 handles messages from peers on the desk side, and other kinds handle messages from the
 * desk connection. In invoke(), kind 1 handles a peer closing, kind 2 the connection opening, and other
 * kinds the connection closing.
 */
public final class MessageHandler implements Function1, Function0 {
    /**
     * Selects the branch in both invoke methods; the two-argument constructor fixes it at 1.
     */
    public final int kind;
    public final VenueSession server;
    public final Session session;

    /**
     * Close-callback form, always kind 1, as attached by AcceptTask2 to each accepted session.
     */
    public MessageHandler(Session session, VenueSession server) {
        this.kind = 1;
        this.session = session;
        this.server = server;
    }

    public MessageHandler(VenueSession server, Session session, int kind) {
        this.kind = kind;
        this.server = server;
        this.session = session;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 1: {
                VenueSession server = this.server;
                Session sender = this.session;
                // Only a reading peer puts an entry in liveBoards, keyed by the tatami in its
                // hello, so only that case removes one.
                Integer tatamiNum = BinaryCodec.getInt(sender.hello, "tatami");
                if (tatamiNum != null && sender.reading) {
                    server.liveBoards.remove(tatamiNum);
                }
                server.peers.remove(sender);
                // Only the desk role republishes after losing a peer, while publishState runs for
                // every role.
                if (Objects.equals(server.role, "desk")) {
                    server.publish();
                }
                server.publishState();
                return Unit.INSTANCE;
            }
            case 2: {
                VenueSession server = this.server;
                Session sender = this.session;
                // Open events are acted on only for the session that is currently
                // server.connection.
                if (server.connection == sender) {
                    server.linked = true;
                    // The hello carries tatami, device name and deviceId. The stored net.token is
                    // added only when present, and the desk side approves a known token without
                    // issuing a pin.
                    Map<String, JsonElement> fields = new LinkedHashMap<>();
                    fields.put("type", JsonElementKt.JsonPrimitive("hello"));
                    fields.put("tatami", JsonElementKt.JsonPrimitive(server.tatamiNumber));
                    fields.put("device", JsonElementKt.JsonPrimitive(server.deviceName));
                    fields.put("deviceId", JsonElementKt.JsonPrimitive(server.deviceId));
                    String token = server.settings.getString("net.token");
                    if (token != null) {
                        fields.put("token", JsonElementKt.JsonPrimitive(token));
                    }
                    sender.send(new JsonObject(fields));
                    server.publishState();
                }
                return Unit.INSTANCE;
            }
            default: {
                VenueSession server = this.server;
                Session sender = this.session;
                if (server.connection == sender) {
                    // Clearing connection first makes the connection guards ignore any further
                    // messages or events from this session.
                    server.connection = null;
                    Exception e = sender.error;
                    // Counted as refused when the failure is a TlsException and the session never became
                    // writable.
                    boolean refused = e != null && !sender.writable && (e instanceof TlsException);
                    // deskListed is true when an entry in server.found has a name equal to
                    // deskName.
                    boolean deskListed = false;
                    for (Object item : server.found) {
                        if (Objects.equals(BinaryCodec.getString((JsonObject) item, "name"), server.deskName)) {
                            deskListed = true;
                            break;
                        }
                    }
                    // A session that became writable ends the failure streak; each failure before
                    // that point adds one attempt.
                    if (sender.writable) {
                        server.attempts = 0;
                    } else {
                        server.attempts++;
                    }
                    // A rejected handshake, or repeated failures against a desk that is visible, means a wrong event code
                    if (sender.writable || !(refused || (deskListed && (sender.timedOut || server.attempts >= 2)))) {
                        // Example: not writable, no TlsException, desk listed, not timed out,
                        // attempts now 1, so this branch retries; after the next such failure
                        // attempts is 2 and the else branch reports the event-code mismatch.
                        server.linked = false;
                        server.waiting = false;
                        server.publishState();
                        server.scheduleRetry();
                    } else {
                        // attempts is reset before leave(), so a later join starts a fresh streak.
                        server.attempts = 0;
                        server.linked = false;
                        server.waiting = false;
                        server.error = "The event code doesn't match " + server.deskName + ". Check the code shown on the control desk and join again.";
                        server.leave();
                        server.publishState();
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }

    @Override
    public Object invoke(Object message) {
        switch (this.kind) {
            case 0: {
                VenueSession server = this.server;
                Session sender = this.session;
                JsonObject msg = (JsonObject) message;
                // Messages with no string type, and types not listed here, are ignored.
                String type = BinaryCodec.getString(msg, "type");
                if (type != null) {
                    switch (type) {
                        case "result":
                        case "clear": {
                            // Results from reading devices are stamped with their tatami and kept once per id
                            if (sender.reading) {
                                // The tatami from the sender's hello, or JSON null when it is
                                // absent, is attached to the message through withPairs before it
                                // is stored.
                                JsonElement tatami = sender.hello.get("tatami");
                                if (tatami == null) {
                                    tatami = JsonNull.INSTANCE;
                                }
                                JsonObject stamped = BinaryCodec.withPairs(msg, new Pair("tatami", tatami));
                                String id = BinaryCodec.getString(stamped, "id");
                                // An entry without an id is not stored, though the inbox is still
                                // resent. A duplicate id is dropped, so the inbox keeps one entry
                                // per id.
                                if (id != null) {
                                    boolean known = false;
                                    for (Object item : server.inbox) {
                                        if (Objects.equals(BinaryCodec.getString((JsonObject) item, "id"), id)) {
                                            known = true;
                                            break;
                                        }
                                    }
                                    if (!known) {
                                        server.inbox.add(stamped);
                                        // The whole inbox is persisted under net.inbox after each
                                        // addition.
                                        server.settings.put("net.inbox", new JsonArray(server.inbox));
                                    }
                                }
                                // sendInbox runs for every result or clear from a reading peer,
                                // even when nothing new was added.
                                server.sendInbox();
                            }
                            break;
                        }
                        case "live": {
                            // Senders that are not reading, and messages without a tatami or
                            // board, are ignored.
                            if (sender.reading) {
                                Integer tatamiNum = BinaryCodec.getInt(sender.hello, "tatami");
                                String board = BinaryCodec.getString(msg, "board");
                                if (tatamiNum != null && board != null) {
                                    // The newest board for a tatami replaces the previous one and
                                    // is also dispatched to the sink as a live message.
                                    server.liveBoards.put(tatamiNum, board);
                                    JsonObject live = new JsonObject(MapsKt.mapOf(new Pair[]{
                                            new Pair("type", JsonElementKt.JsonPrimitive("live")),
                                            new Pair("tatami", JsonElementKt.JsonPrimitive(tatamiNum)),
                                            new Pair("board", JsonElementKt.JsonPrimitive(board))}));
                                    server.sink.dispatch(live.toString());
                                }
                            }
                            break;
                        }
                        case "hello": {
                            String deviceId = BinaryCodec.getString(msg, "deviceId");
                            // A hello without a deviceId gets connection- plus 8 hex digits from 4
                            // random bytes; for example, the bytes 0x0a, 0xff, 0x00, 0x10 give
                            // connection-0aff0010.
                            if (deviceId == null) {
                                byte[] bytes = new byte[4];
                                VenueSession.random.nextBytes(bytes);
                                StringBuilder builder = new StringBuilder();
                                for (byte value : bytes) {
                                    builder.append(String.format("%02x", value));
                                }
                                deviceId = "connection-" + builder.toString();
                            }
                            Integer tatamiNum = BinaryCodec.getInt(msg, "tatami");
                            String token = BinaryCodec.getString(msg, "token");
                            // Drop older connections of the same device
                            for (Session connection : CollectionsKt.toList(server.peers)) {
                                // An older session with the same deviceId is closed if it is not
                                // reading, or if it is reading and the newcomer sent the same
                                // non-null token. The loop runs over a copy because matches are
                                // removed from peers inside it.
                                if (connection != sender && Objects.equals(BinaryCodec.getString(connection.hello, "deviceId"), deviceId)
                                        && (!connection.reading || (token != null && Objects.equals(BinaryCodec.getString(connection.hello, "token"), token)))) {
                                    server.peers.remove(connection);
                                    connection.close();
                                }
                            }
                            // The pin field is dropped from the copied hello, so a pin in a stored
                            // hello only ever comes from the issuing step below. deviceId is then
                            // set to the resolved value.
                            Map<Object, Object> fields = new LinkedHashMap<>();
                            for (Object item : msg.entrySet()) {
                                Map.Entry entry = (Map.Entry) item;
                                if (!Objects.equals((String) entry.getKey(), "pin")) {
                                    fields.put(entry.getKey(), entry.getValue());
                                }
                            }
                            sender.hello = BinaryCodec.withPairs(new JsonObject((Map) fields), new Pair[]{new Pair("deviceId", JsonElementKt.JsonPrimitive(deviceId))});
                            // A non-null reason from tatamiConflict is sent back as refused, and
                            // the session is closed after a 500 ms delay instead of at once.
                            String reason = server.tatamiConflict(tatamiNum, sender);
                            if (reason != null) {
                                sender.send(new JsonObject(MapsKt.mapOf(new Pair[]{
                                        new Pair("type", JsonElementKt.JsonPrimitive("refused")),
                                        new Pair("message", JsonElementKt.JsonPrimitive(reason))})));
                                server.schedule(500L, new ConnectionCloseTask(sender, 2));
                                break;
                            }
                            // A token already in approvedTokens skips the pin step entirely.
                            if (token != null && server.approvedTokens.contains(token)) {
                                server.approve(sender, token);
                                break;
                            }
                            // Counts peers that are not reading and whose hello holds an issued
                            // pin. The sender is not counted, because its pin field was just
                            // stripped.
                            int pinSession = 0;
                            for (Object item : server.peers) {
                                Session peer = (Session) item;
                                if (!peer.reading && BinaryCodec.getString(peer.hello, "pin") != null && ++pinSession < 0) {
                                    throw new ArithmeticException("Count overflow has happened.");
                                }
                            }
                            // With 8 or more pending pins the newcomer is refused. Its hello is
                            // emptied first, so it no longer carries a deviceId, tatami or token
                            // while it waits to be closed.
                            if (pinSession >= 8) {
                                sender.hello = new JsonObject(MapsKt.emptyMap());
                                sender.send(new JsonObject(MapsKt.mapOf(new Pair[]{
                                        new Pair("type", JsonElementKt.JsonPrimitive("refused")),
                                        new Pair("message", JsonElementKt.JsonPrimitive("Too many devices are waiting for the control desk. Try again in a minute."))})));
                                server.schedule(500L, new ConnectionCloseTask(sender, 3));
                                break;
                            }
                            SecureRandom random = VenueSession.random;
                            // The pin is the first 4 characters of randomCode. Storing it in the
                            // hello makes this sender count toward the pending limit above, and it
                            // is echoed back in a waiting message.
                            String pin = BinaryCodec.randomCode().substring(0, 4);
                            sender.hello = BinaryCodec.withPairs(sender.hello, new Pair[]{new Pair("pin", JsonElementKt.JsonPrimitive(pin))});
                            sender.send(new JsonObject(MapsKt.mapOf(new Pair[]{
                                    new Pair("type", JsonElementKt.JsonPrimitive("waiting")),
                                    new Pair("pin", JsonElementKt.JsonPrimitive(pin))})));
                            JsonPrimitive requestType = JsonElementKt.JsonPrimitive("joinRequest");
                            JsonPrimitive idValue = deviceId == null ? JsonNull.INSTANCE : JsonElementKt.JsonPrimitive(deviceId);
                            // The join request caps the device name at 40 characters and sends
                            // tatami 0 when the hello had none.
                            String device = BinaryCodec.getString(msg, "device");
                            if (device == null) {
                                device = "";
                            }
                            if (device.length() > 40) {
                                device = device.substring(0, 40);
                            }
                            JsonObject request = new JsonObject(MapsKt.mapOf(new Pair[]{
                                    new Pair("type", requestType),
                                    new Pair("deviceId", idValue),
                                    new Pair("device", JsonElementKt.JsonPrimitive(device)),
                                    new Pair("tatami", JsonElementKt.JsonPrimitive(tatamiNum != null ? tatamiNum.intValue() : 0)),
                                    new Pair("pin", JsonElementKt.JsonPrimitive(pin))}));
                            server.sink.dispatch(request.toString());
                            server.publishState();
                            break;
                        }
                        default:
                            break;
                    }
                }
                return Unit.INSTANCE;
            }
            default: {
                VenueSession server = this.server;
                SettingsStore settings = server.settings;
                Session sender = this.session;
                JsonObject msg = (JsonObject) message;
                // Messages are handled only while the sender is still the current desk connection.
                if (server.connection == sender) {
                    ActivityBridge sink = server.sink;
                    String type = BinaryCodec.getString(msg, "type");
                    if (type != null) {
                        switch (type) {
                            case "ack": {
                                String id = BinaryCodec.getString(msg, "id");
                                if (id == null) {
                                    break;
                                }
                                ArrayList<Object> remaining = new ArrayList<>();
                                // An ack removes every outbox entry with that id, and the
                                // remainder is persisted under net.outbox.
                                for (Object item : server.outbox) {
                                    if (!Objects.equals(BinaryCodec.getString((JsonObject) item, "id"), id)) {
                                        remaining.add(item);
                                    }
                                }
                                server.outbox = (ArrayList) CollectionsKt.toMutableList(remaining);
                                settings.put("net.outbox", new JsonArray(server.outbox));
                                server.publishState();
                                break;
                            }
                            case "event": {
                                String text = BinaryCodec.getString(msg, "text");
                                if (text == null) {
                                    break;
                                }
                                // The text is kept as lastEvent and written to eventFile. A failed
                                // write is ignored, and eventReady is dispatched either way.
                                server.lastEvent = text;
                                try {
                                    server.directory.mkdirs();
                                    FilesKt.writeText(server.eventFile, text, Charsets.UTF_8);
                                } catch (Exception unused) {
                                }
                                sink.dispatch(new JsonObject(MapsKt.mapOf(new Pair[]{
                                        new Pair("type", JsonElementKt.JsonPrimitive("eventReady"))})).toString());
                                break;
                            }
                            case "reset": {
                                // After reset, net.resetPending is saved as true before the sink
                                // is told.
                                server.reset();
                                settings.put("net.resetPending", JsonElementKt.JsonPrimitive(Boolean.TRUE));
                                sink.dispatch(new JsonObject(MapsKt.mapOf(new Pair[]{
                                        new Pair("type", JsonElementKt.JsonPrimitive("reset"))})).toString());
                                server.publishState();
                                break;
                            }
                            case "refused": {
                                String text = BinaryCodec.getString(msg, "message");
                                // A refusal clears the stored token, so the next hello carries
                                // none and goes through the pin step; the link is then left.
                                server.error = text == null ? "The desk turned this device away." : text;
                                settings.remove("net.token");
                                server.leave();
                                server.publishState();
                                break;
                            }
                            case "waiting": {
                                server.waiting = true;
                                String pin = BinaryCodec.getString(msg, "pin");
                                // A waiting message without a pin leaves an empty string.
                                server.pin = pin != null ? pin : "";
                                server.publishState();
                                break;
                            }
                            case "approved": {
                                server.waiting = false;
                                String token = BinaryCodec.getString(msg, "token");
                                // The token from approval is saved under net.token and sent in
                                // later hellos.
                                if (token != null) {
                                    settings.put("net.token", JsonElementKt.JsonPrimitive(token));
                                }
                                // Resend everything the desk has not acknowledged yet
                                for (Object item : server.outbox) {
                                    // connection is reread for each entry, and nothing is sent for
                                    // any entry while it is null.
                                    Session connection = server.connection;
                                    if (connection != null) {
                                        connection.send((JsonObject) item);
                                    }
                                }
                                server.publishState();
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
