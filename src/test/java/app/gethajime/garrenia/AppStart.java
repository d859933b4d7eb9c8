/*
 * Command-line harness that runs MainActivity under Robolectric outside an ordinary test run. main
 * turns the arguments into system properties and runs the nested Session as a one-test JUnit run,
 * exiting with 0 or 1. Session copies an optional data folder into the app's files folder, starts
 * the activity and fills a queue from a daemon reader thread. It then loops in steps of about 50
 * ms, each handling at most one line, idling the main looper and printing what is new, until time
 * runs out or the activity finishes. Finally it destroys the activity, copies the files back and
 * deletes the ones the app removed.
 */
package app.gethajime.garrenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Display;
import android.webkit.JsPromptResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.relay.RelayTask;
import app.stubs.MediaStoreStub;
import app.stubs.PageShadow;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs MainActivity under Robolectric for a given time and plays the page's and the
 * user's part. Arguments: [--seconds N] [--data DIR] [FILE | -]. Each input line is a page message
 * {"n": ..., "b": ...}, delivered through the page-message listener the WebView would call, or a
 * command: !press positive|negative|neutral, !item N, !text TEXT, !pick PATH, !cancel, !back,
 * !display add|remove, !wait SECONDS, or one of the page's own calls: !alert TEXT, !confirm TEXT,
 * !prompt TEXT[|DEFAULT], !choose ACCEPT, !tap URL, !permission NAME, !renderer gone. Scripts
 * evaluated in the page, page loads, toasts, dialogs and started activities are printed.
 */
public final class AppStart {
    public static void main(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            // A flag given last with no value makes args[++i] throw
            // ArrayIndexOutOfBoundsException. Any argument that is not a flag is taken as the
            // input, and the last one wins.
            if (args[i].equals("--seconds")) System.setProperty("start.seconds", args[++i]);
            else if (args[i].equals("--data")) {
                System.setProperty("start.data", args[++i]);
                System.setProperty("garrenia.shared.dir", new File(args[i], "shared").getAbsolutePath());
            }
            else System.setProperty("start.input", args[i]);
        }
        System.setProperty("garrenia.page.print", "true");
        // Session runs through RobolectricTestRunner directly, so its single @Test method is the
        // whole session.
        Result result = new JUnitCore().run(Request.runner(new RobolectricTestRunner(Session.class)));
        result.getFailures().forEach(f -> f.getException().printStackTrace());
        // The exit status is 0 only when the session ran without failure; each failure's stack
        // trace is printed first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Fields keep state between loop steps: the input queue, dialogs already printed, the toast
     * count seen, a started-for-result intent awaiting !pick or !cancel, and a page dialog
     * awaiting its answer.
     */
    public static final class Session {
        private static final String ORIGIN = "https://appassets.androidplatform.net/";
        // The page's permission names, as android.webkit.PermissionRequest resources.
        private static final Map<String, String> RESOURCES = Map.of("camera", PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                "microphone", PermissionRequest.RESOURCE_AUDIO_CAPTURE, "midi", PermissionRequest.RESOURCE_MIDI_SYSEX,
                "protected-media", PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
        /**
         * Filled by the reader thread and drained by the run loop, so it must be a thread-safe
         * queue.
         */
        private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        /**
         * Dialogs already printed, so each one is printed once.
         */
        private final Set<Object> shown = new HashSet<>();
        private int toasts;
        /**
         * The last intent started with a request code, answered by !pick or !cancel.
         */
        private Intent pending;
        /**
         * The page dialog result not yet answered, and which call (alert, confirm or prompt)
         * created it.
         */
        private JsPromptResult asked;
        private String call;
        private MainActivity activity;

        @Test
        public void run() throws Exception {
            File data = System.getProperty("start.data") == null ? null : new File(System.getProperty("start.data"));
            File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
            // The data is copied in before the activity is built, so the app sees those files from
            // its start.
            if (data != null) copy(data.toPath(), filesDir.toPath());
            MediaStoreStub.install();
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
            startReader(System.getProperty("start.input", "-"));
            // The session length comes from --seconds and defaults to 60.
            long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("start.seconds", "60"));
            while (System.currentTimeMillis() < end && !activity.isFinishing()) {
                // Polling with a 50 ms timeout keeps the looper running when no input arrives.
                String line = lines.poll(50, TimeUnit.MILLISECONDS);
                if (line != null) {
                    // !wait can only extend the deadline. With 60 seconds, "!wait 5" at second 10
                    // leaves the end at 60, while "!wait 100" at second 10 moves it to 110.
                    if (line.startsWith("!wait ")) end = Math.max(end, System.currentTimeMillis() + 1000L * Long.parseLong(line.substring(6).trim()));
                    else handle(line.trim());
                }
                // Advances the main looper's clock by 50 ms and runs what falls due, so the app's
                // delayed tasks keep pace with the loop.
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                report();
            }
            if (activity.isFinishing()) System.out.println("[app] finished");
            controller.pause().stop().destroy();
            // Runs the work posted during destroy, so the files the app writes there are in place
            // before they are copied back.
            ShadowLooper.idleMainLooper();
            if (data != null) {
                copy(filesDir.toPath(), data.toPath());
                prune(data.toPath(), filesDir.toPath());
            }
        }

        private void startReader(String input) {
            // "-" reads standard input. Blank lines are skipped, and a read error is printed and
            // ends reading while the session goes on.
            Thread reader = new Thread(() -> {
                try (InputStream in = input.equals("-") ? System.in : new FileInputStream(input);
                     BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    for (String line; (line = r.readLine()) != null; ) {
                        if (!line.isBlank()) lines.add(line);
                    }
                } catch (IOException e) {
                    System.out.println("[start] cannot read " + input + ": " + e);
                }
            });
            // As a daemon, the reader never keeps the JVM alive while blocked on input.
            reader.setDaemon(true);
            reader.start();
        }

        private void handle(String line) {
            System.out.println("[you] " + line);
            if (!line.startsWith("!")) {
                // Lines without "!" are page messages, delivered as the page's own message
                // listener would deliver them.
                new RelayTask(7, MainActivity.ROUTES, activity.sender).invoke(line);
                return;
            }
            // The command name is split from the rest at the first space; arg is trimmed and is
            // empty when there is none.
            String[] cmd = line.substring(1).split(" ", 2);
            String arg = cmd.length > 1 ? cmd[1].trim() : "";
            // This is the latest dialog shown, even if it is already closed. press, item and text
            // throw if it is missing or of the wrong kind, which fails the session.
            Dialog dialog = ShadowDialog.getLatestDialog();
            WebView page = activity.webView;
            WebChromeClient chrome = shadowOf(page).getWebChromeClient();
            switch (cmd[0]) {
                case "alert":
                case "confirm":
                case "prompt":
                    // For a prompt, the text before the first "|" is the message and the rest is
                    // the default, so "!prompt Name|Ann" asks "Name" with "Ann". Alert and confirm
                    // keep the whole arg.
                    String[] text = arg.split("\\|", 2);
                    // The receiver runs answered when the page's dialog is confirmed.
                    JsPromptResult result = new JsPromptResult(r -> answered());
                    asked = result;
                    call = cmd[0];
                    if (cmd[0].equals("alert")) chrome.onJsAlert(page, page.getUrl(), arg, result);
                    else if (cmd[0].equals("confirm")) chrome.onJsConfirm(page, page.getUrl(), arg, result);
                    else chrome.onJsPrompt(page, page.getUrl(), text[0], text.length > 1 ? text[1] : null, result);
                    break;
                case "choose":
                    // The callback prints what the page's file input would receive. The parameters
                    // ask for one file, with accept types from the comma-separated arg, no
                    // capture, and no title, hint or intent.
                    chrome.onShowFileChooser(page, uris -> System.out.println("[page] file input gets " + Arrays.toString(uris)),
                            new WebChromeClient.FileChooserParams() {
                                public int getMode() { return MODE_OPEN; }
                                public String[] getAcceptTypes() { return arg.split(","); }
                                public boolean isCaptureEnabled() { return false; }
                                public CharSequence getTitle() { return null; }
                                public String getFilenameHint() { return null; }
                                public Intent createIntent() { return null; }
                            });
                    break;
                case "tap":
                    // When the client does not take over the URL, it loads in the page, as the
                    // WebView would do on a tap.
                    if (!shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, PageShadow.request(arg, true, true))) page.loadUrl(arg);
                    break;
                case "permission":
                    // Geolocation has its own prompt callback; every other name goes through
                    // RESOURCES, and unknown names are passed on unchanged as the resource string.
                    if (arg.equals("geolocation")) {
                        chrome.onGeolocationPermissionsShowPrompt(ORIGIN, (origin, allow, retain) ->
                                System.out.println("[page] geolocation " + (allow ? "granted" : "refused")));
                        break;
                    }
                    String[] resources = {RESOURCES.getOrDefault(arg, arg)};
                    chrome.onPermissionRequest(new PermissionRequest() {
                        public Uri getOrigin() { return Uri.parse(ORIGIN); }
                        public String[] getResources() { return resources; }
                        public void grant(String[] granted) { System.out.println("[page] " + arg + " granted"); }
                        public void deny() { System.out.println("[page] " + arg + " refused"); }
                    });
                    break;
                case "renderer":
                    shadowOf(page).getWebViewClient().onRenderProcessGone(page, new RenderProcessGoneDetail() {
                        public boolean didCrash() { return true; }
                        public int rendererPriorityAtExit() { return WebView.RENDERER_PRIORITY_IMPORTANT; }
                    });
                    break;
                case "press":
                    // Any arg other than negative or neutral presses the positive button.
                    int which = arg.equals("negative") ? AlertDialog.BUTTON_NEGATIVE
                            : arg.equals("neutral") ? AlertDialog.BUTTON_NEUTRAL : AlertDialog.BUTTON_POSITIVE;
                    ((AlertDialog) dialog).getButton(which).performClick();
                    break;
                case "item":
                    ListView list = ((AlertDialog) dialog).getListView();
                    // The item index must be an integer; any other text throws
                    // NumberFormatException.
                    shadowOf(list).performItemClick(Integer.parseInt(arg));
                    break;
                case "text":
                    // The first EditText found in the dialog gets the text; with none, nothing
                    // happens.
                    EditText edit = findEditText(dialog.getWindow().getDecorView());
                    if (edit != null) edit.setText(arg);
                    break;
                case "pick":
                case "cancel":
                    // Ignored when no start for a result is waiting. A pick returns RESULT_OK with
                    // a file Uri of the path, a cancel returns RESULT_CANCELED with no data, and
                    // clearing pending answers each start once.
                    if (pending == null) break;
                    Intent picked = cmd[0].equals("pick") ? new Intent().setData(Uri.fromFile(new File(arg))) : null;
                    shadowOf(activity).receiveResult(pending, cmd[0].equals("pick") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, picked);
                    pending = null;
                    break;
                case "back":
                    // A dialog on the app's screen takes back first; a presentation is on another display.
                    if (dialog != null && dialog.isShowing() && !(dialog instanceof android.app.Presentation)) dialog.onBackPressed();
                    else new app.garrenia.web.BackInvokedListener(activity).onBackInvoked();
                    break;
                case "display":
                    if (arg.equals("add")) {
                        // Robolectric counts a Wi-Fi display as a presentation display.
                        ShadowDisplayManager.addDisplay("w1280dp-h720dp", Display.TYPE_WIFI);
                    } else {
                        // Removes the last listed display, and only when there is more than one.
                        Display[] all = activity.getSystemService(DisplayManager.class).getDisplays();
                        if (all.length > 1) ShadowDisplayManager.removeDisplay(all[all.length - 1].getDisplayId());
                    }
                    break;
                default:
                    System.out.println("[start] unknown command " + line);
            }
        }

        /**
         * Searches depth-first in child order and returns the first EditText, or null.
         */
        private static EditText findEditText(android.view.View view) {
            if (view instanceof EditText) return (EditText) view;
            if (view instanceof android.view.ViewGroup) {
                android.view.ViewGroup group = (android.view.ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    EditText found = findEditText(group.getChildAt(i));
                    if (found != null) return found;
                }
            }
            return null;
        }

        // Prints what the page's alert, confirm or prompt returns. Robolectric's JsResult records a
        // cancel without calling its receiver, so a cancel is seen in report().
        private void answered() {
            boolean ok = asked.getResult(); // false after a cancel
            // An alert prints no value, a confirm prints true or false, and a prompt prints the
            // quoted text, or null when cancelled.
            System.out.println("[page] " + call + " returns" + (call.equals("alert") ? "" : call.equals("confirm") ? " " + ok
                    : ok ? " \"" + asked.getStringResult() + "\"" : " null"));
            // Clearing asked stops report from answering the same cancelled result again.
            asked = null;
        }

        private void report() {
            if (asked != null && shadowOf(asked).wasCancelled()) answered();
            // Only the latest toast's text is printed, so when two toasts appear in one step the
            // first is not shown.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
            }
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // A dialog is printed the first time it is seen showing.
                if (d.isShowing() && shown.add(d)) printDialog(d);
            }
            // Robolectric lists each start twice: with its request code (-1 when none), and plain.
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) {
                // Drains the plain entry for the same start, so the next step does not report it
                // again.
                shadowOf(activity).getNextStartedActivity();
                // Only starts with a request code wait for !pick or !cancel.
                if (started.requestCode >= 0) pending = started.intent;
                System.out.println("[activity] " + (started.requestCode >= 0 ? "for result " + started.requestCode + ": " : "") + describe(started.intent));
            }
        }

        /**
         * Dialogs other than AlertDialog print only their class name. An AlertDialog prints title
         * | message, its visible buttons in positive, negative, neutral order, and numbered list
         * items, for example "[dialog] Title | Text [OK] (0) First", where the numbers are the
         * ones !item takes.
         */
        private static void printDialog(Dialog d) {
            if (!(d instanceof AlertDialog)) {
                System.out.println("[dialog] " + d.getClass().getSimpleName());
                return;
            }
            AlertDialog a = (AlertDialog) d;
            StringBuilder s = new StringBuilder("[dialog] ");
            TextView message = a.findViewById(android.R.id.message);
            s.append(shadowOf(a).getTitle()).append(" | ").append(message != null ? message.getText() : "");
            for (int b : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                if (a.getButton(b) != null && a.getButton(b).getVisibility() == android.view.View.VISIBLE) {
                    s.append(" [").append(a.getButton(b).getText()).append("]");
                }
            }
            if (a.getListView() != null && a.getListView().getAdapter() != null) {
                for (int i = 0; i < a.getListView().getAdapter().getCount(); i++) {
                    s.append(" (").append(i).append(") ").append(a.getListView().getAdapter().getItem(i));
                }
            }
            System.out.println(s);
        }

        private static String describe(Intent intent) {
            // Prints action and MIME type. For a chooser it adds the inner intent's action, type
            // and stream Uri, and a data Uri is appended when there is one.
            String text = intent.getAction() + " " + intent.getType();
            if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                text += " of " + (inner == null ? "" : inner.getAction() + " " + inner.getType() + " " + inner.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
            }
            return intent.getData() != null ? text + " " + intent.getData() : text;
        }

        // Drops the app's files that the app deleted in this start.
        private static void prune(Path data, Path filesDir) throws IOException {
            // After copying back, any regular file outside "shared" with no counterpart in the
            // files folder is deleted; folders stay, even when empty.
            try (Stream<Path> walk = Files.walk(data)) {
                for (Path p : (Iterable<Path>) walk::iterator) {
                    Path kept = data.relativize(p);
                    if (Files.isRegularFile(p) && !kept.startsWith("shared") && !Files.exists(filesDir.resolve(kept.toString()))) Files.delete(p);
                }
            }
        }

        private static void copy(Path from, Path to) throws IOException {
            // A missing source folder copies nothing.
            if (!Files.isDirectory(from)) return;
            try (Stream<Path> walk = Files.walk(from)) {
                // Walk visits each folder before its contents, so target folders exist before
                // their files are copied. Path.startsWith compares whole name elements, so
                // "shared" matches only that folder, not a name such as "shared2".
                for (Path p : (Iterable<Path>) walk::iterator) {
                    if (from.relativize(p).startsWith("shared")) continue; // the MediaStore stand-in's own folder
                    Path target = to.resolve(from.relativize(p).toString());
                    if (Files.isDirectory(p)) Files.createDirectories(target);
                    else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
