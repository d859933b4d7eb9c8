/*
 * Resolves a pending WebView JavaScript dialog when the user cancels it. Mode 0 cancels and mode 1
 * confirms. Any other mode cancels the result as a JsPromptResult, which throws ClassCastException
 * if it isn't one.
 */
package app.garrenia.web;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

public final class JsResultCancelListener implements DialogInterface.OnCancelListener {
    public final int mode;
    public final JsResult result;

    public JsResultCancelListener(JsResult result, int mode) {
        this.mode = mode;
        this.result = result;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        int m = this.mode;
        JsResult r = this.result;
        switch (m) {
            case 0:
                r.cancel();
                break;
            case 1:
                r.confirm();
                break;
            default:
                ((JsPromptResult) r).cancel();
                break;
        }
    }
}
