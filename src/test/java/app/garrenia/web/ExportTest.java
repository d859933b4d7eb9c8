/*
 * Tests the page's export: a base64 payload with a MIME type and name is offered through a
 * two-item dialog, Save writes it to a document the user picks, and Share caches a copy and sends
 * it through the app's file provider.
 */
package app.garrenia.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import app.gethajime.garrenia.MainActivity;
import app.venue.TaskRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    /**
     * Zero, 0xff, a comma and a newline check that no byte is altered by base64, text handling or
     * line endings.
     */
    private static final byte[] BYTES = {0, 1, (byte) 0xff, 'a', ',', 'b', '\n'};

    // Sends the page's export and taps Save (0) or Share (1) in the dialog it shows.
    private static MainActivity export(int item) {
        MainActivity a = BackupTest.start();
        BackupTest.page(a, "export", "{\"data\":\"" + Base64.getEncoder().encodeToString(BYTES)
                + "\",\"mime\":\"text/csv\",\"name\":\"results.csv\"}");
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, list.getCount());
        // Item 0 is Save and item 1 is Share.
        shadowOf(list).performItemClick(item);
        return a;
    }

    @Test
    public void saveWritesExactlyTheBytesToThePickedDocument() throws Exception {
        MainActivity a = export(0);
        IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(2, picker.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("text/csv", picker.intent.getType());
        assertEquals("results.csv", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        File file = new File(a.getFilesDir(), "picked.csv");
        // The picked document is a plain file URI, so the written bytes can be read back directly.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The write finishes off the main thread, so this polls every 50 ms for up to about 5
        // seconds until the file holds exactly BYTES.
        for (int i = 0; i < 100 && !(file.exists() && Arrays.equals(BYTES, Files.readAllBytes(file.toPath()))); i++) {
            Thread.sleep(50);
        }
        assertArrayEquals(BYTES, Files.readAllBytes(file.toPath()));
        // The pending export is cleared once it has been written.
        assertNull(a.pendingExport);
    }

    @Test
    public void shareOffersTheCachedCopyThroughTheFileProvider() throws Exception {
        MainActivity a = export(1);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/csv", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The stream goes through the app's content provider, and the same bytes come back through
        // the resolver as sit in the cached copy.
        assertEquals("app.gethajime.garrenia.files", uri.getAuthority());
        assertArrayEquals(BYTES, Files.readAllBytes(new File(a.getCacheDir(), "exports/results.csv").toPath()));
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(BYTES, in.readAllBytes());
        }
    }

    @Test
    public void exportWriteReplacesOlderContentAndIgnoresAnUnwritablePlace() throws Exception {
        MainActivity a = BackupTest.start();
        File file = new File(a.getFilesDir(), "old.csv");
        // Older content longer than BYTES checks that writing truncates rather than overlaying.
        Files.writeString(file.toPath(), "much longer older content");
        new TaskRunner(a, Uri.fromFile(file), BYTES, 1).run();
        assertArrayEquals(BYTES, Files.readAllBytes(file.toPath()));
        File missing = new File(a.getFilesDir(), "no/such/folder.csv");
        // A URI in a folder that doesn't exist must not throw from run and must create no file.
        new TaskRunner(a, Uri.fromFile(missing), BYTES, 1).run();
        assertFalse(missing.exists());
    }
}
