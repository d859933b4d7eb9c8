/*
 * Delivers a message either to the web page or to the user, chosen by kind. Any non-zero kind
 * calls window.<method>(payload) in the activity's WebView when that function exists. Kind 0 shows
 * a long toast saying the device named by method couldn't connect, with payload as the reason.
 */
package app.garrenia.web;

import android.webkit.WebView;
import android.widget.Toast;

import app.gethajime.garrenia.MainActivity;

import java.util.List;

public final class NotifyTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String method;
    public final String payload;

    public NotifyTask(MainActivity activity, String method, String payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.method = method;
        this.payload = payload;
    }

    @Override
    public final void run() {
        int k = this.kind;
        String payload = this.payload;
        String method = this.method;
        MainActivity activity = this.activity;
        if (k != 0) {
            // Call the named window function with the payload
            WebView wv = activity.webView;
            // payload is inserted as raw JavaScript, so callers pass it already encoded, e.g. a
            // JSON-quoted string or the literal null as BackupTask does.
            wv.evaluateJavascript("window." + method + " && window." + method + "(" + payload + ");", null);
            return;
        }

        List routes = MainActivity.ROUTES;
        Toast.makeText(
            activity,
            "A device (" + method + ") couldn't connect: " + payload,
            Toast.LENGTH_LONG
        ).show();
    }
}
