/*
 * Applies one queued update to a VenueSession, where kind selects whether the argument is a status
 * string or a JSON event and the session's role decides whether anything changes. Status updates
 * only record the text and arm a single 500 ms delayed SessionAction. Events are saved to the
 * event file, may change the session's tatami count, and are forwarded to every approved peer.
 */
package app.venue;

import codec.BinaryCodec;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

/**
 * Kind 0 handles status updates for the "tatami" role, and every other kind handles events for the
 * "desk" role. With the wrong role nothing happens, and every path returns Unit.INSTANCE.
 */
public final class ViewUpdateTask implements Function0 {
    public final VenueSession session;
    public final String argument;
    public final int kind;

    public ViewUpdateTask(VenueSession venueSession, String argument, int kind) {
        this.kind = kind;
        this.session = venueSession;
        this.argument = argument;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                VenueSession venueSession = this.session;
                if (Intrinsics.areEqual(venueSession.role, "tatami")) {
                    String status = this.argument;
                    venueSession.lastStatus = status;
                    // Schedule one delayed action unless one is already pending.
                    if (venueSession.idleTimer == null) {
                        // While idleTimer is non-null, further statuses only overwrite lastStatus
                        // and add no second scheduled action.
                        venueSession.idleTimer = venueSession.schedule(500L, new SessionAction(venueSession, 3));
                    }
                }
                return Unit.INSTANCE;
            }
            default: {
                VenueSession venueSession = this.session;
                if (Intrinsics.areEqual(venueSession.role, "desk")) {
                    String event = this.argument;
                    venueSession.lastEvent = event;
                    try {
                        // mkdirs makes sure the directory exists before the write; any failure is
                        // swallowed so parsing and forwarding still run.
                        venueSession.directory.mkdirs();
                        FilesKt.writeText(venueSession.eventFile, event, Charsets.UTF_8);
                    } catch (Exception ignored) {
                    }
                    // Events may carry a "tatami" number; adopt it when it changes.
                    JsonObject payload = BinaryCodec.parseObject(event);
                    // Null when the text does not parse to an object or carries no tatami value;
                    // only a number that differs from the current count is saved and published.
                    Integer tatami = payload != null ? BinaryCodec.getInt(payload, "tatami") : null;
                    if (tatami != null && tatami.intValue() != venueSession.tatamiCount) {
                        venueSession.tatamiCount = tatami;
                        venueSession.saveState();
                        venueSession.publish();
                    }
                    // Each approved peer receives the raw event text wrapped as a type/text
                    // object, whether or not the count changed.
                    for (Object element : venueSession.approvedPeers()) {
                        Session peer = (Session) element;
                        peer.send(new JsonObject(MapsKt.mapOf(new Pair[]{new Pair("type", JsonElementKt.JsonPrimitive("event")), new Pair("text", JsonElementKt.JsonPrimitive(event))})));
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
