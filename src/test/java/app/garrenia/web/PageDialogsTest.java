/*
 * Tests that page alert, confirm and prompt calls show native dialogs whose buttons or back press
 * answer the page's JsResult, that a finishing activity cancels them without a dialog, and that
 * geolocation and other permission requests are refused. Each result is recorded as it is made,
 * and answers() reads back what each got.
 */
package app.garrenia.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.EditText;
import android.widget.TextView;

import app.gethajime.garrenia.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PageDialogsTest {
    private final List<String> answers = new ArrayList<>();
    private final List<JsResult> results = new ArrayList<>();

    private JsResult result(boolean prompt) {
        // The receivers do nothing, so each outcome is read back from the result itself.
        JsResult r = prompt ? new JsPromptResult(x -> {}) : new JsResult(x -> {});
        results.add(r);
        return r;
    }

    // What the page got for each dialog.
    private List<String> answers() {
        List<String> got = new ArrayList<>();
        for (JsResult r : results) {
            // cancel comes from the shadow and ok from getResult; none would be a result left
            // unanswered.
            got.add(shadowOf(r).wasCancelled() ? "cancel" : !r.getResult() ? "none"
                    : r instanceof JsPromptResult ? "ok:" + ((JsPromptResult) r).getStringResult() : "ok");
        }
        return got;
    }

    // The page opens a dialog through the WebChromeClient; answer() is the user: a button, or back (0).
    private AlertDialog show(WebChromeClient chrome, String kind, String message) {
        if (kind.equals("alert")) chrome.onJsAlert(null, "", message, result(false));
        else if (kind.equals("confirm")) chrome.onJsConfirm(null, "", message, result(false));
        else chrome.onJsPrompt(null, "", message, null, (JsPromptResult) result(true));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        return d;
    }

    private void answer(AlertDialog d, int button) {
        // Cancelling the dialog is what a back press does.
        if (button == 0) d.cancel();
        else d.getButton(button).performClick();
        // Button clicks and cancel listeners run through the main looper, so it is idled before
        // the next dialog.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void eachDialogAnswersThePage() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebChromeClient chrome = shadowOf(a.webView).getWebChromeClient();
        AlertDialog alert = show(chrome, "alert", "Saved");
        // An alert has only an OK button.
        assertEquals(android.view.View.GONE, alert.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        answer(alert, AlertDialog.BUTTON_POSITIVE);
        // Back on an alert still counts as OK, unlike confirm and prompt, where it cancels.
        answer(show(chrome, "alert", "Saved"), 0);
        answer(show(chrome, "confirm", "Reset?"), AlertDialog.BUTTON_POSITIVE);
        answer(show(chrome, "confirm", "Reset?"), AlertDialog.BUTTON_NEGATIVE);
        answer(show(chrome, "confirm", "Reset?"), 0);
        AlertDialog prompt = show(chrome, "prompt", "Name?");
        EditText input = (EditText) shadowOf(prompt).getView();
        // A null default value leaves the prompt's field empty.
        assertEquals("", input.getText().toString());
        input.setText("Aka");
        answer(prompt, AlertDialog.BUTTON_POSITIVE);
        answer(show(chrome, "prompt", "Name?"), AlertDialog.BUTTON_NEGATIVE);
        answer(show(chrome, "prompt", "Name?"), 0);
        // Eight results in order: two alerts, three confirms, three prompts.
        assertEquals(List.of("ok", "ok", "ok", "cancel", "cancel", "ok:Aka", "cancel", "cancel"), answers());

        a.finish(); // no dialog on a finishing activity: cancelled at once
        int shown = ShadowDialog.getShownDialogs().size();
        // Each call still returns true, meaning the app handled it, though no dialog appears.
        assertTrue(chrome.onJsAlert(null, "", "x", result(false)));
        assertTrue(chrome.onJsConfirm(null, "", "x", result(false)));
        assertTrue(chrome.onJsPrompt(null, "", "x", "d", (JsPromptResult) result(true)));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // Results 8 to 10 are the three calls made after finish; the prompt's default value does
        // not change this.
        assertEquals(List.of("cancel", "cancel", "cancel"), answers().subList(8, 11));
    }

    @Test
    public void geolocationAndOtherPermissionsAreRefused() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebChromeClient chrome = shadowOf(a.webView).getWebChromeClient();
        chrome.onGeolocationPermissionsShowPrompt("https://appassets.androidplatform.net",
                (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain));
        chrome.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return null; }
            public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { answers.add("grant"); }
            public void deny() { answers.add("deny"); }
        });
        // The origin comes back unchanged with allow and retain both false, and the camera request
        // is denied rather than granted.
        assertEquals(List.of("https://appassets.androidplatform.net false false", "deny"), answers);
    }
}
