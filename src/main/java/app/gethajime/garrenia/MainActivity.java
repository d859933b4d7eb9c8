package app.gethajime.garrenia;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import app.garrenia.web.BoardPresentation;

import java.io.File;
import java.util.List;

import kotlin.Lazy;

/** The app's one activity: a full-screen WebView over the bundled pages. */
public final class MainActivity extends Activity {
    public static final List<String> ROUTES = List.of();

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public WebView webView;
    public ValueCallback<Uri[]> fileChooserCallback;
    public byte[] pendingExport;
    public BoardPresentation tvDialog;
    public Lazy<File> backupDir;

    public void goBackOrExit() {
    }

    public void showOnPresentationDisplay() {
    }
}
