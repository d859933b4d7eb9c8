/*
 * Tests the WebView file chooser: the page's accept types become an ACTION_OPEN_DOCUMENT picker
 * with MIME types, the picked document or null goes back to the page's callback, and opening a new
 * chooser answers any earlier pending one with null.
 */
package app.garrenia.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;

import app.gethajime.garrenia.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {
    /**
     * Every callback answer in arrival order; a null entry means the page got no file.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    private static FileChooserParams accept(String... types) {
        // A single-file open request with the given accept types and nothing else set.
        return new FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return types; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    // Opens the page's file chooser through the WebView's chrome client and returns the picker it starts.
    private IntentForResult choose(MainActivity a, String... types) {
        WebChromeClient client = shadowOf(a.webView).getWebChromeClient();
        // answers::add is the page's callback; returning true means the app will answer it.
        assertTrue(client.onShowFileChooser(a.webView, answers::add, accept(types)));
        IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        return picker;
    }

    @Test
    public void pickedDocumentOrNullReachesThePage() {
        MainActivity a = BackupTest.start();
        Uri file = Uri.fromFile(new File(a.getFilesDir(), "entries.csv"));
        shadowOf(a).receiveResult(choose(a, ".csv").intent, Activity.RESULT_OK, new Intent().setData(file));
        // A cancelled picker with no data intent gives the page null.
        shadowOf(a).receiveResult(choose(a, ".csv").intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertArrayEquals(new Uri[] {file}, answers.get(0));
        assertNull(answers.get(1));
    }

    @Test
    public void acceptTypesAreMappedAndAnEarlierChooserGetsNull() {
        MainActivity a = BackupTest.start();
        Intent several = choose(a, ".CSV, Text/Plain", "", ".csv,.nosuchext").intent;
        assertEquals("*/*", several.getType());
        assertEquals(Arrays.asList("text/comma-separated-values", "text/plain", "application/octet-stream"),
                Arrays.asList(several.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
        // Both entries map to application/json, so the one type is set directly with no extra
        // list.
        Intent one = choose(a, ".json", "application/json").intent;
        assertEquals("application/json", one.getType());
        assertNull(one.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Intent none = choose(a).intent;
        assertEquals("*/*", none.getType());
        assertNull(none.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // Each of the first two choosers was superseded by the next and got null; the last is
        // still pending.
        assertEquals(Arrays.asList(null, null), answers);
    }
}
