package app.gethajime.garrenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Display;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.relay.RelayTask;
import app.stubs.MediaStoreStub;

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
import java.util.HashSet;
import java.util.List;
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
 * !display add|remove, !wait SECONDS. Scripts evaluated in the page, toasts, dialogs and started
 * activities are printed.
 */
public final class AppStart {
    public static void main(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--seconds")) System.setProperty("start.seconds", args[++i]);
            else if (args[i].equals("--data")) System.setProperty("start.data", args[++i]);
            else System.setProperty("start.input", args[i]);
        }
        System.setProperty("garrenia.page.print", "true");
        Result result = new JUnitCore().run(Request.runner(new RobolectricTestRunner(Session.class)));
        result.getFailures().forEach(f -> f.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    public static final class Session {
        private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        private final Set<Object> shown = new HashSet<>();
        private int toasts;
        private Intent pending;
        private MainActivity activity;

        @Test
        public void run() throws Exception {
            File data = System.getProperty("start.data") == null ? null : new File(System.getProperty("start.data"));
            File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
            if (data != null) copy(data.toPath(), filesDir.toPath());
            MediaStoreStub.install();
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
            startReader(System.getProperty("start.input", "-"));
            long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("start.seconds", "60"));
            while (System.currentTimeMillis() < end && !activity.isFinishing()) {
                String line = lines.poll(50, TimeUnit.MILLISECONDS);
                if (line != null) {
                    if (line.startsWith("!wait ")) end = Math.max(end, System.currentTimeMillis() + 1000L * Long.parseLong(line.substring(6).trim()));
                    else handle(line.trim());
                }
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                report();
            }
            if (activity.isFinishing()) System.out.println("[app] finished");
            controller.pause().stop().destroy();
            ShadowLooper.idleMainLooper();
            if (data != null) copy(filesDir.toPath(), data.toPath());
        }

        private void startReader(String input) {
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
            reader.setDaemon(true);
            reader.start();
        }

        private void handle(String line) {
            System.out.println("[you] " + line);
            if (!line.startsWith("!")) {
                new RelayTask(7, MainActivity.ROUTES, activity.sender).invoke(line);
                return;
            }
            String[] cmd = line.substring(1).split(" ", 2);
            String arg = cmd.length > 1 ? cmd[1].trim() : "";
            Dialog dialog = ShadowDialog.getLatestDialog();
            switch (cmd[0]) {
                case "press":
                    int which = arg.equals("negative") ? AlertDialog.BUTTON_NEGATIVE
                            : arg.equals("neutral") ? AlertDialog.BUTTON_NEUTRAL : AlertDialog.BUTTON_POSITIVE;
                    ((AlertDialog) dialog).getButton(which).performClick();
                    break;
                case "item":
                    ListView list = ((AlertDialog) dialog).getListView();
                    shadowOf(list).performItemClick(Integer.parseInt(arg));
                    break;
                case "text":
                    EditText edit = findEditText(dialog.getWindow().getDecorView());
                    if (edit != null) edit.setText(arg);
                    break;
                case "pick":
                case "cancel":
                    if (pending == null) break;
                    Intent picked = cmd[0].equals("pick") ? new Intent().setData(Uri.fromFile(new File(arg))) : null;
                    shadowOf(activity).receiveResult(pending, cmd[0].equals("pick") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, picked);
                    pending = null;
                    break;
                case "back":
                    new app.garrenia.web.BackInvokedListener(activity).onBackInvoked();
                    break;
                case "display":
                    if (arg.equals("add")) {
                        // Robolectric counts a Wi-Fi display as a presentation display.
                        ShadowDisplayManager.addDisplay("w1280dp-h720dp", Display.TYPE_WIFI);
                    } else {
                        Display[] all = activity.getSystemService(DisplayManager.class).getDisplays();
                        if (all.length > 1) ShadowDisplayManager.removeDisplay(all[all.length - 1].getDisplayId());
                    }
                    break;
                default:
                    System.out.println("[start] unknown command " + line);
            }
        }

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

        private void report() {
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
            }
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && shown.add(d)) printDialog(d);
            }
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) {
                pending = started.intent;
                System.out.println("[activity] for result " + started.requestCode + ": " + describe(started.intent));
            }
            Intent plain = shadowOf(activity).getNextStartedActivity();
            if (plain != null) System.out.println("[activity] " + describe(plain));
        }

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
            String text = intent.getAction() + " " + intent.getType();
            if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                text += " of " + (inner == null ? "" : inner.getAction() + " " + inner.getType() + " " + inner.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
            }
            return intent.getData() != null ? text + " " + intent.getData() : text;
        }

        private static void copy(Path from, Path to) throws IOException {
            if (!Files.isDirectory(from)) return;
            try (Stream<Path> walk = Files.walk(from)) {
                for (Path p : (Iterable<Path>) walk::iterator) {
                    Path target = to.resolve(from.relativize(p).toString());
                    if (Files.isDirectory(p)) Files.createDirectories(target);
                    else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
