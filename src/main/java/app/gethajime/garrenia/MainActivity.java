/*
 * Hosts the bundled pages in a full-screen WebView and routes each message the page posts to the
 * venue session, the judge server, the backup scheduler, speech, export, print or the presentation
 * display. Messages reach onPageMessage through sender, which showWebView passes to every WebView
 * it creates. onCreate builds the three bridges before the services that take them, and onDestroy
 * unregisters and shuts those services down. The public fields fileChooserCallback and
 * pendingExport are read and cleared in onActivityResult. tvDialog holds the one presentation
 * shown at a time.
 */
package app.gethajime.garrenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintManager;
import android.view.Display;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import app.fennolix.SettingsStore;
import app.garrenia.web.ActivityBridge;
import app.garrenia.web.AppChromeClient;
import app.garrenia.web.BackCompat;
import app.garrenia.web.BackInvokedListener;
import app.garrenia.web.BackupScheduler;
import app.garrenia.web.BackupTask;
import app.garrenia.web.BoardPresentation;
import app.garrenia.web.ExportClickListener;
import app.garrenia.web.ExternalDisplayListener;
import app.garrenia.web.PresentationDismissListener;
import app.garrenia.web.PrintAdapterWrapper;
import app.garrenia.web.SaveOrEvalTask;
import app.garrenia.web.SpeechManager;
import app.garrenia.web.WebViewFactory;
import app.relay.RelayTask;
import app.venue.JudgeServer;
import app.venue.SessionAction;
import app.venue.TaskRunner;
import app.venue.VenueSession;
import app.venue.ViewUpdateTask;
import callbacks.Sender;
import codec.BinaryCodec;

import java.io.File;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

/** The app's one activity: a full-screen WebView over the bundled pages, and the parts they drive. */
public final class MainActivity extends Activity {
    // The page's message names: window.webkit.messageHandlers[name].postMessage(body).
    public static final List<String> ROUTES = List.of(
            "venue", "judge", "status", "event", "backup", "restore", "speak", "export", "print", "board");

    /**
     * Bound to the main looper: ActivityBridge posts its page calls here, and display events are
     * delivered on it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Built on first access under the app's files directory; the mkdirs result is ignored, so an
     * existing directory is fine.
     */
    public final Lazy<File> backupDir = LazyKt.lazy(() -> {
        File dir = new File(getFilesDir(), "backups");
        dir.mkdirs();
        return dir;
    });
    public WebView webView;
    public ValueCallback<Uri[]> fileChooserCallback;
    public byte[] pendingExport;
    public BoardPresentation tvDialog;
    /**
     * A method reference, so every page message any created WebView forwards ends in
     * onPageMessage.
     */
    public final Sender sender = this::onPageMessage;
    public ActivityBridge venueBridge;
    public ActivityBridge judgeBridge;
    public ActivityBridge boardBridge;
    public VenueSession venue;
    public JudgeServer judgeServer;
    public SpeechManager speech;
    public BackupScheduler backups;
    public ExternalDisplayListener displayListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bridges come first because VenueSession, JudgeServer and SpeechManager are given
        // them below.
        venueBridge = new ActivityBridge(this, "onVenue");
        judgeBridge = new ActivityBridge(this, "onJudge");
        boardBridge = new ActivityBridge(this, "onBoard");
        showWebView();
        // The back-invoked dispatcher exists only from API 33; older versions reach goBackOrExit
        // through onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            BackCompat.register(getOnBackInvokedDispatcher(), new BackInvokedListener(this));
        }
        displayListener = new ExternalDisplayListener(this);
        // Registered on mainHandler so its callbacks arrive on the main thread; onDestroy
        // unregisters the same listener.
        getSystemService(DisplayManager.class).registerDisplayListener(displayListener, mainHandler);
        venue = new VenueSession(getFilesDir(), Build.MODEL, new SettingsStore(this), venueBridge);
        venue.relay = venueBridge;
        venue.post(new SessionAction(venue, 2));
        judgeServer = new JudgeServer(judgeBridge, judgeBridge);
        speech = new SpeechManager(this, venueBridge);
        backups = new BackupScheduler(this);
        // Called last, so a presentation display that is already connected shows the board from
        // the start.
        showOnPresentationDisplay();
    }

    // Creates the page's WebView and loads the start page; a lost renderer gets a new one.
    private void showWebView() {
        // The old view is kept so it can be destroyed only after the new one has replaced it as
        // content.
        WebView old = webView;
        webView = WebViewFactory.create(this, false, sender, page -> {}, () -> {
            // Skipped while the activity is finishing, so no new view is built while it closes.
            if (!isFinishing()) showWebView();
        });
        webView.setWebChromeClient(new AppChromeClient(this));
        setContentView(webView);
        webView.loadUrl(WebViewFactory.toAssetUrl("index"));
        if (old != null) old.destroy();
    }

    // Handles one message the page posted; names outside ROUTES never get here.
    private void onPageMessage(String name, JsonElement body) {
        // A JSON string body gives its raw content, and any other body gives its JSON text. For
        // example, "abc" becomes abc, and {"a":1} stays {"a":1}.
        String text = body instanceof JsonPrimitive && ((JsonPrimitive) body).isString()
                ? ((JsonPrimitive) body).getContent() : body.toString();
        switch (name) {
            case "venue":
                // venue and judge accept only object bodies; any other body is dropped without a
                // reply.
                if (body instanceof JsonObject) venue.post(new RelayTask(4, venue, body));
                break;
            case "judge":
                if (body instanceof JsonObject) judgeServer.submit(new RelayTask(1, body, judgeServer));
                break;
            case "status":
                venue.post(new ViewUpdateTask(venue, text, 0));
                break;
            case "event":
                venue.post(new ViewUpdateTask(venue, text, 1));
                break;
            case "backup":
                // The save is queued before the name is recorded and before BackupTask kind 1 is
                // scheduled on the same scheduler with no delay.
                backups.scheduler.execute(new SaveOrEvalTask(this, text, 0));
                backups.lastBackupName = text;
                backups.backupTask = backups.scheduler.schedule(new BackupTask(1, backups), 0, TimeUnit.MILLISECONDS);
                break;
            case "restore":
                backups.scheduler.execute(new BackupTask(0, this));
                break;
            case "speak":
                // Locked on speech so ready, failed and pendingText are read together. Before the
                // engine is ready, only the latest text is kept. After it has failed, text is
                // dropped.
                synchronized (speech) {
                    if (speech.ready) speech.speak(text);
                    else if (!speech.failed) speech.pendingText = text;
                }
                break;
            case "export":
                // A body that is not an object is passed as null, which exportFile turns away.
                exportFile(body instanceof JsonObject ? (JsonObject) body : null);
                break;
            case "print":
                // text serves both as the print job name and as the document name for the
                // WebView's adapter.
                getSystemService(PrintManager.class).print(text, new PrintAdapterWrapper(webView.createPrintDocumentAdapter(text), this), null);
                break;
            case "board":
                showBoard(text);
                break;
        }
    }

    // {data: base64 bytes, mime, name}: offers Save (item 0) or Share (item 1).
    private void exportFile(JsonObject export) {
        // A missing or non-string field in any of the three leaves every value null up to the
        // check below, so no dialog shows.
        String data = export == null ? null : BinaryCodec.getString(export, "data");
        String mime = export == null ? null : BinaryCodec.getString(export, "mime");
        String fileName = export == null ? null : BinaryCodec.getString(export, "name");
        if (data == null || mime == null || fileName == null) return;
        // The standard Base64 decoder runs before the dialog is built, so the listener holds the
        // raw bytes.
        ExportClickListener listener = new ExportClickListener(this, Base64.getDecoder().decode(data), mime, fileName);
        new AlertDialog.Builder(this).setTitle(fileName).setItems(new String[] {"Save", "Share"}, listener).show();
    }

    private void showBoard(String board) {
        // The board is stored before the presentation check, so a presentation built later can
        // read the last board through boardBridge.
        boardBridge.boardState.currentBoard = board;
        BoardPresentation presentation = tvDialog;
        // With no presentation, or one whose WebView is not made yet, the board is only stored.
        if (presentation == null || presentation.webView == null) return;
        String page = WebViewFactory.getPageName(board);
        if (page == null) page = "index";
        // If the same page is loaded and ready, the board is applied in place. Otherwise pageReady
        // is cleared and the board's page is loaded. For example, a board on page x arriving while
        // index shows triggers a reload.
        if (page.equals(presentation.currentPage) && presentation.pageReady) {
            presentation.applyBoard(board);
        } else {
            presentation.pageReady = false;
            presentation.currentPage = page;
            presentation.webView.loadUrl(WebViewFactory.toAssetUrl(page));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // null when the picker was cancelled or returned no data.
        Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        // Request 1 answers the page's file chooser. Passing null reports a cancel, and clearing
        // the callback makes sure it is answered only once.
        if (requestCode == 1 && fileChooserCallback != null) {
            fileChooserCallback.onReceiveValue(uri != null ? new Uri[] {uri} : null);
            fileChooserCallback = null;
        } else if (requestCode == 2) {
            // Request 2 writes pendingExport to the chosen document on a new thread through
            // TaskRunner kind 1. pendingExport is cleared even when nothing was chosen.
            if (uri != null && pendingExport != null) new Thread(new TaskRunner(this, uri, pendingExport, 1)).start();
            pendingExport = null;
        }
    }

    /**
     * Steps back through the WebView's history and finishes the activity only at its first page.
     */
    public void goBackOrExit() {
        if (webView.canGoBack()) webView.goBack();
        else finish();
    }

    @Override
    public void onBackPressed() {
        goBackOrExit();
    }

    // Shows the board on the first presentation display, if there is one and no board shows yet.
    public void showOnPresentationDisplay() {
        // A non-null tvDialog means a presentation is already showing, so a second display event
        // does nothing.
        if (tvDialog != null) return;
        Display[] displays = getSystemService(DisplayManager.class).getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        if (displays.length == 0) return;
        // Only the first presentation display is used.
        BoardPresentation presentation = new BoardPresentation(this, displays[0], boardBridge);
        presentation.setOnDismissListener(new PresentationDismissListener(this, presentation));
        tvDialog = presentation;
        presentation.show();
    }

    @Override
    protected void onDestroy() {
        // Unregistered first, so no display event arrives while the parts below are torn down.
        getSystemService(DisplayManager.class).unregisterDisplayListener(displayListener);
        if (tvDialog != null) tvDialog.dismiss();
        // The stop task is queued on the judge server's own executor. shutdown, unlike the venue's
        // shutdownNow, still runs tasks already queued, so stop runs.
        judgeServer.submit(() -> {
            judgeServer.stop();
            return null;
        });
        judgeServer.executor.shutdown();
        venue.scheduler.shutdownNow();
        speech.tts.shutdown();
        backups.scheduler.shutdown();
        // The WebView is destroyed last, after every service that could post into it has been shut
        // down.
        webView.destroy();
        super.onDestroy();
    }
}
