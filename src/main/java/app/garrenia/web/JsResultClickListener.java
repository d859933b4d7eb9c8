/*
 * Resolves a pending WebView JavaScript dialog on a button press. The button index is ignored, and
 * the mode chosen at construction decides the outcome. Modes 0 and 2 confirm and mode 1 cancels.
 * Other modes cancel as a JsPromptResult.
 */
package app.garrenia.web;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

public final class JsResultClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final JsResult result;

    public JsResultClickListener(JsResult result, int mode) {
        this.mode = mode;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int button) {
        int m = this.mode;
        JsResult r = this.result;
        switch (m) {
            case 0:
                r.confirm();
                break;
            case 1:
                r.cancel();
                break;
            case 2:
                r.confirm();
                break;
            default:
                ((JsPromptResult) r).cancel();
                break;
        }
    }
}
