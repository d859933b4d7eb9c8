/*
 * Checks the venue's rules with VenueJobTest's devices and helpers, reusing its setup and teardown
 * through a held instance. The restart test rebuilds a desk over the same data folder. The paired
 * Tatami must reconnect without a PIN and resend its outbox, and each result id must land in the
 * inbox once. The other tests expect a taken Tatami number and a wrong code to be refused with the
 * error texts shown, and no join request to reach the desk.
 */
package app.venue;

import static app.venue.VenueJobTest.is;
import static app.venue.VenueJobTest.mark;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.venue.VenueJobTest.Device;
import codec.BinaryCodec;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The venue's rules: token reuse and outbox resend, one inbox entry per id, tatami conflicts, wrong codes. */
@RunWith(RobolectricTestRunner.class)
public class VenueRulesTest {
    @Rule public TemporaryFolder folders = new TemporaryFolder();
    /**
     * A plain instance: its app and devices are shared, but JUnit applies only this class's rules,
     * so folders here is the one in use.
     */
    final VenueJobTest pair = new VenueJobTest();

    @Before
    public void startApp() {
        pair.startApp();
    }

    @After
    public void stopAll() throws Exception {
        pair.stopAll();
    }

    @Test
    public void approvedTatamiComesBackWithoutPinAndResendsWhatTheRestartedDeskKeepsOnce() throws Exception {
        // A named folder lets the restarted desk below open the same data.
        File deskDir = folders.newFolder("desk");
        Device desk = pair.device(deskDir, "Desk PC", "onDesk");
        Device tatami = pair.app;
        VenueJobTest.pair(desk, tatami, 3);
        int mark = mark();
        tatami.venue("{\"op\":\"send\",\"message\":{\"type\":\"result\",\"id\":\"r1\"}}");
        desk.await(mark, s -> is(s, "inbox"));
        // Kept to check that the restarted desk shows the same code.
        String code = desk.venue.deskCode;

        // The desk's process ends; meanwhile the Tatami queues another result.
        desk.venue.post(() -> {
            desk.venue.stopAll();
            return Unit.INSTANCE;
        });
        // stopAll is the last queued task, and awaiting the shut-down scheduler means the desk is
        // fully gone before the Tatami sends again.
        desk.venue.scheduler.shutdown();
        assertTrue(desk.venue.scheduler.awaitTermination(10, TimeUnit.SECONDS));
        // The Tatami must notice the loss before r2 is queued.
        tatami.await(mark, s -> is(s, "state") && s.get("connected").toString().equals("false"));
        mark = mark();
        tatami.venue("{\"op\":\"send\",\"message\":{\"type\":\"result\",\"id\":\"r2\"}}");
        // r1 was never acked, so the outbox holds r1 and r2.
        tatami.await(mark, s -> is(s, "state") && ((JsonArray) s.get("outbox")).size() == 2);

        // The old desk leaves the list so teardown doesn't message its stopped session.
        pair.devices.remove(desk);
        Device again = pair.device(deskDir, "Desk PC", "onDesk");
        tatami.await(mark, s -> is(s, "state") && s.get("connected").toString().equals("true"));
        // r1 reached the first desk and is resent, yet the inbox lists it once: [r1, r2].
        JsonObject inbox = again.await(mark, s -> is(s, "inbox") && ((JsonArray) s.get("items")).size() == 2);
        assertEquals("[r1, r2]", ids(inbox.get("items")).toString());
        assertEquals(code, again.venue.deskCode);
        // The Tatami came back on its stored token: no join request and no PIN.
        for (JsonObject m : again.seen(mark)) assertTrue(m.toString(), !is(m, "joinRequest"));
        for (JsonObject m : tatami.seen(mark)) assertTrue(m.toString(), !m.containsKey("pin"));

        again.venue("{\"op\":\"ack\",\"id\":\"r1\"}");
        again.venue("{\"op\":\"ack\",\"id\":\"r2\"}");
        tatami.await(mark, s -> is(s, "state") && ((JsonArray) s.get("outbox")).isEmpty());
        // The inbox saved under net.inbox is empty after both acks.
        assertEquals("[]", ids(again.venue.settings.get("net.inbox")).toString());
    }

    @Test
    public void tatamiNumberInUseIsRefused() throws Exception {
        Device desk = pair.app;
        String name = VenueJobTest.pair(desk, pair.device(folders.newFolder("a"), "Tab A", "onTabA"), 1);
        Device other = pair.device(folders.newFolder("b"), "Tab B", "onTabB");
        int mark = mark();
        // deskCode is a Java string, so the quotes are added here by hand.
        other.venue("{\"op\":\"join\",\"tatami\":1,\"desk\":\"" + name + "\",\"code\":\"" + desk.venue.deskCode + "\"}");
        JsonObject state = other.await(mark, s -> is(s, "state") && s.containsKey("error"));
        // The error names the device that holds Tatami 1.
        assertEquals("Tatami 1 is already in use on Tab A. Pick another Tatami, or disconnect it on the desk first.",
                BinaryCodec.getString(state, "error"));
        other.await(mark, s -> is(s, "state") && "none".equals(BinaryCodec.getString(s, "role")));
        for (JsonObject m : desk.seen(mark)) assertTrue(m.toString(), !is(m, "joinRequest"));
    }

    @Test
    public void wrongCodeNeverGetsThrough() throws Exception {
        Device desk = pair.app;
        String name = "Hall " + System.nanoTime();
        desk.venue("{\"op\":\"host\",\"name\":\"" + name + "\"}");
        Device tatami = pair.device(folders.newFolder("t"), "Tab", "onTab");
        int mark = mark();
        tatami.venue("{\"op\":\"join\",\"tatami\":1,\"desk\":\"" + name + "\",\"code\":\"WRONG-CODE\"}");
        JsonObject state = tatami.await(mark, s -> is(s, "state") && s.containsKey("error"));
        assertEquals("The event code doesn't match " + name + ". Check the code shown on the control desk and join again.",
                BinaryCodec.getString(state, "error"));
        // The desk's toast names the refused device's address.
        VenueJobTest.until("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("A device (127.0.0.1) couldn't connect: "));
        for (JsonObject m : desk.seen(mark)) assertTrue(m.toString(), !is(m, "joinRequest"));
        // The refused device leaves no peer behind.
        assertTrue(desk.venue.peers.isEmpty());
    }

    static List<String> ids(JsonElement items) {
        // Collects each item's id; List.toString gives the "[r1, r2]" form compared above.
        List<String> ids = new ArrayList<>();
        for (JsonElement item : (JsonArray) items) ids.add(BinaryCodec.getString((JsonObject) item, "id"));
        return ids;
    }
}
