/*
 * Runs timer and settings callbacks against one VenueSession, with kind picking the action. Kind 0
 * clears pinTimer and connects to the desk, and kind 1 resets and publishes. Kind 2 restarts the
 * role saved in settings, and kind 3 clears idleTimer and sends the last status board to the desk.
 * Other kinds call onTimer. The list passed to invoke(Object) is handed to a kind 3 RelayTask
 * posted on the server, so it is handled from there.
 */
package app.venue;

import codec.BinaryCodec;
import discovery.DiscoveryCallback;
import app.relay.RelayTask;
import app.fennolix.SettingsStore;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import java.util.List;

/**
 * Timer and settings callbacks selected by kind. invoke(Object) forwards a received list to RelayTask kind 3
 * on the server's queue.
 */
public final class SessionAction implements Function0<Object>, DiscoveryCallback {
    public final int kind;
    public final VenueSession server;

    public SessionAction(VenueSession server, int kind) {
        this.kind = kind;
        this.server = server;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 0:
                // pinTimer is set to null before reconnecting, marking that timer as spent.
                this.server.pinTimer = null;
                this.server.connectToDesk();
                break;
            case 1:
                this.server.reset();
                this.server.publishState();
                break;
            case 2: {
                SettingsStore settings = this.server.settings;
                String role = settings.getString("net.role");
                String name = settings.getString("net.deskName");
                if (name == null) {
                    name = "";
                }
                // The desk role hosts under the saved desk name, or "Control desk" when that is
                // empty. The tatami role starts with net.tatami parsed, defaulting to 1, and the
                // current joinCode, and any other role does nothing.
                if (java.util.Objects.equals(role, "desk")) {
                    this.server.host(name.length() == 0 ? "Control desk" : name);
                } else if (java.util.Objects.equals(role, "tatami")) {
                    Integer parse = BinaryCodec.parseInt(settings.get("net.tatami"));
                    this.server.startTatami(parse != null ? parse.intValue() : 1, name, this.server.joinCode);
                }
                return Unit.INSTANCE;
            }
            case 3: {
                this.server.idleTimer = null;
                String board = this.server.lastStatus;
                // The board is sent only while linked, with a non-null lastStatus and an existing
                // connection.
                if (this.server.linked && board != null) {
                    Session connection = this.server.connection;
                    if (connection != null) {
                        connection.send(new JsonObject(MapsKt.mapOf(new Pair[]{
                                new Pair("type", JsonElementKt.JsonPrimitive("live")),
                                new Pair("tatami", JsonElementKt.JsonPrimitive(this.server.tatamiNumber)),
                                new Pair("board", JsonElementKt.JsonPrimitive(board))})));
                    }
                }
                return Unit.INSTANCE;
            }
            default:
                this.server.onTimer();
                break;
        }
        return Unit.INSTANCE;
    }

    @Override
    public Object invoke(Object message) {
        List list = (List) message;
        VenueSession server = this.server;
        server.post(new RelayTask(3, server, list));
        return Unit.INSTANCE;
    }
}
