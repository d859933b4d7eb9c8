/*
 * Runs a full desk and Tatami session between two VenueSession instances in one JVM, with the
 * roles each way round. One session is the activity's own venue and the other is built by
 * device(). The app's device gets page messages through a RelayTask; the other gets them posted
 * straight to its session. Each device's outgoing messages are read back from PageShadow.SCRIPTS,
 * filtered by its window function name. Before each step a test takes a mark, the current script
 * count, and then waits for a matching message after it, idling the main looper while it polls.
 * Teardown stops every venue and waits until this process's NSD record files are gone.
 */
package app.venue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import app.fennolix.SettingsStore;
import app.garrenia.web.ActivityBridge;
import app.gethajime.garrenia.MainActivity;
import app.relay.RelayTask;
import app.stubs.PageShadow;
import codec.BinaryCodec;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonElementKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** The venue jobs: a desk and a Tatami in one JVM, one of them the app's own start, the other joined as MainActivity joins its venue. */
@RunWith(RobolectricTestRunner.class)
public class VenueJobTest {
    @Rule public TemporaryFolder folders = new TemporaryFolder();
    ActivityController<MainActivity> controller;
    Device app;
    /**
     * Every device, the app's included; stopAll sends each a stop, and VenueRulesTest removes one
     * before rebuilding it.
     */
    final List<Device> devices = new ArrayList<>();

    @Before
    public void startApp() {
        PageShadow.SCRIPTS.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The app's device keeps the activity so its messages go through the relay; its page
        // function is onVenue.
        app = new Device(controller.get(), controller.get().venue, "onVenue");
        devices.add(app);
    }

    /** Another device in this JVM: its own data folder, joined like MainActivity joins its venue. */
    Device device(File dir, String name, String fn) {
        MainActivity activity = controller.get();
        // A second session over its own data folder and name, with a SettingsStore made from the
        // activity and its own page function fn.
        VenueSession venue = new VenueSession(dir, name, new SettingsStore(activity), new ActivityBridge(activity, fn));
        // SessionAction with 2 is posted on the session's queue before any message is sent.
        venue.post(new SessionAction(venue, 2));
        // No activity, so page() posts this device's messages straight to its session.
        Device d = new Device(null, venue, fn);
        devices.add(d);
        return d;
    }

    @After
    public void stopAll() throws Exception {
        for (Device d : devices) d.venue("{\"op\":\"stop\"}");
        // Record files sit in the garrenia.nsd.dir folder, or garrenia-nsd under the temp folder;
        // this process's files start with its pid and a dash.
        File dir = new File(System.getProperty("garrenia.nsd.dir", new File(System.getProperty("java.io.tmpdir"), "garrenia-nsd").getPath()));
        String mine = ProcessHandle.current().pid() + "-";
        // Waits up to 20 s until none of this process's .service files remain; a missing folder
        // counts as none.
        until("NSD records removed", () -> {
            File[] left = dir.listFiles((f, n) -> n.startsWith(mine) && n.endsWith(".service"));
            return left == null || left.length == 0;
        });
        // Only devices built by device() have their scheduler shut down here.
        for (Device d : devices) if (d.activity == null) d.venue.scheduler.shutdownNow();
        controller.pause().stop().destroy();
    }

    @Test
    public void deskJob() {
        // The app's venue is the desk and a tablet device is the Tatami; tatamiJob swaps them.
        pairAndExchange(app, device(folders.getRoot(), "Tab", "onTatami"));
    }

    @Test
    public void tatamiJob() {
        pairAndExchange(device(folders.getRoot(), "Desk PC", "onDesk"), app);
    }

    /** Host, join with the code, PIN on both, approve, a result to the inbox and its ack, a live board and an event. */
    static void pairAndExchange(Device desk, Device tatami) {
        pair(desk, tatami, 1);
        int mark = mark();
        tatami.venue("{\"op\":\"send\",\"message\":{\"type\":\"result\",\"id\":\"r1\",\"winner\":\"aka\"}}");
        // The result reaches the desk's inbox tagged with the sending Tatami's number, 1 from
        // pair().
        JsonObject inbox = desk.await(mark, s -> is(s, "inbox"));
        JsonObject item = (JsonObject) ((JsonArray) inbox.get("items")).get(0);
        assertEquals("r1", BinaryCodec.getString(item, "id"));
        assertEquals(Integer.valueOf(1), BinaryCodec.getInt(item, "tatami"));
        mark = mark();
        desk.venue("{\"op\":\"ack\",\"id\":\"r1\"}");
        // The ack must empty the Tatami's outbox; the desk's inbox is checked right after.
        tatami.await(mark, s -> is(s, "state") && ((JsonArray) s.get("outbox")).isEmpty());
        assertTrue(desk.venue.inbox.isEmpty());

        mark = mark();
        tatami.page("status", "board one");
        // The status route carries plain text, which the desk reports as board.
        JsonObject live = desk.await(mark, s -> is(s, "live"));
        assertEquals("board one", BinaryCodec.getString(live, "board"));
        desk.page("event", "{\"title\":\"Cup\"}");
        // mark still dates from before the status step, so the wait covers both steps.
        tatami.await(mark, s -> is(s, "eventReady"));
        mark = mark();
        tatami.venue("{\"op\":\"getEvent\"}");
        assertEquals("{\"title\":\"Cup\"}", BinaryCodec.getString(tatami.await(mark, s -> is(s, "event")), "text"));
    }

    /** The desk hosts, the Tatami joins with the desk's code, the PIN shows on both and the desk approves; gives the desk's name. */
    static String pair(Device desk, Device tatami, int number) {
        // nanoTime gives each pairing its own hall name.
        String name = "Hall " + System.nanoTime();
        int mark = mark();
        desk.venue("{\"op\":\"host\",\"tatami\":2,\"name\":\"" + name + "\"}");
        // The code is taken as raw JSON through toString, so a string code keeps its quotes and is
        // spliced into the join message unchanged.
        String code = desk.await(mark, s -> is(s, "state") && s.get("code") != null && !"".equals(BinaryCodec.getString(s, "code")))
                .get("code").toString();
        mark = mark();
        tatami.venue("{\"op\":\"join\",\"tatami\":" + number + ",\"desk\":\"" + name + "\",\"code\":" + code + "}");
        JsonObject request = desk.await(mark, s -> is(s, "joinRequest"));
        String pin = BinaryCodec.getString(request, "pin");
        // Both sides must show the same PIN: the one in the desk's join request and the one in the
        // Tatami's state.
        tatami.await(mark, s -> is(s, "state") && pin.equals(BinaryCodec.getString(s, "pin")));
        // Exactly one pending request on the desk before approval.
        desk.await(mark, s -> is(s, "state") && ((JsonArray) s.get("pending")).size() == 1);

        mark = mark();
        desk.venue("{\"op\":\"approve\",\"deviceId\":\"" + BinaryCodec.getString(request, "deviceId") + "\"}");
        // Approval connects the Tatami and leaves a net.token in its settings.
        tatami.await(mark, s -> is(s, "state") && s.get("connected").toString().equals("true"));
        assertNotNull(tatami.venue.settings.getString("net.token"));
        return name;
    }

    static int mark() {
        // An index into SCRIPTS; seen() scans from it.
        return PageShadow.SCRIPTS.size();
    }

    static boolean is(JsonObject message, String type) {
        return type.equals(BinaryCodec.getString(message, "type"));
    }

    /** One device: its venue, and the page messages it gets (window.<fn>(...) scripts). */
    static final class Device {
        /**
         * null for devices from device(); page() picks its path by it.
         */
        final MainActivity activity;
        final VenueSession venue;
        final String fn;

        Device(MainActivity activity, VenueSession venue, String fn) {
            this.activity = activity;
            this.venue = venue;
            this.fn = fn;
        }

        void venue(String body) {
            page("venue", body);
        }

        /** A page message: through the app's listener for its own start, as MainActivity routes it for another device. */
        void page(String route, String body) {
            if (activity != null) {
                // The venue route takes the body as a JSON object; other routes take it as a JSON
                // string, so board one becomes "board one" with quotes.
                String b = route.equals("venue") ? body : JsonElementKt.JsonPrimitive(body).toString();
                new RelayTask(7, MainActivity.ROUTES, activity.sender).invoke("{\"n\":\"" + route + "\",\"b\":" + b + "}");
            } else if (route.equals("venue")) {
                // Without an activity, venue bodies go to the session as a RelayTask of kind 4;
                // status gets ViewUpdateTask 0 and every other route 1.
                venue.post(new RelayTask(4, venue, BinaryCodec.parseObject(body)));
            } else {
                venue.post(new ViewUpdateTask(venue, body, route.equals("status") ? 0 : 1));
            }
        }

        /** The messages this device's page got since the mark. */
        List<JsonObject> seen(int from) {
            List<JsonObject> out = new ArrayList<>();
            // For fn onDesk the head is "window.onDesk && window.onDesk("; the argument is what
            // lies between it and the last two characters.
            String head = "window." + fn + " && window." + fn + "(";
            List<String> scripts = PageShadow.SCRIPTS;
            for (int i = from; i < scripts.size(); i++) {
                String s = scripts.get(i);
                if (s.startsWith(head)) out.add(BinaryCodec.parseObject(s.substring(head.length(), s.length() - 2)));
            }
            return out;
        }

        /** Waits for a page message since the mark that passes the test. */
        JsonObject await(int from, Predicate<JsonObject> test) {
            JsonObject[] got = new JsonObject[1];
            until(fn + " page message", () -> {
                // The first passing message in order wins; the array holds it because the lambda
                // can't assign a local.
                for (JsonObject m : seen(from)) if (got[0] == null && test.test(m)) got[0] = m;
                return got[0] != null;
            });
            return got[0];
        }
    }

    /** Idles the main looper until the condition holds, at most 20 s. */
    static void until(String what, BooleanSupplier condition) {
        // 20 s from now; each pass idles the main looper so posted scripts get recorded, checks,
        // then sleeps 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
