/*
 * Handles the button chosen in an export dialog for a byte payload. Index 0 stores the bytes on
 * the activity as pendingExport and opens the system create-document picker with request code 2,
 * so the bytes wait for whatever handles that result. Any other index writes the bytes to an
 * exports folder in the cache and offers them through a FileProvider URI in a share chooser.
 */
package app.garrenia.web;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import app.gethajime.garrenia.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public final class ExportClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final byte[] bytes;
    public final String mimeType;
    public final String fileName;

    public ExportClickListener(MainActivity activity, byte[] bytes, String mimeType, String fileName) {
        this.activity = activity;
        this.bytes = bytes;
        this.mimeType = mimeType;
        this.fileName = fileName;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        List routes = MainActivity.ROUTES;
        MainActivity a = this.activity;
        byte[] data = this.bytes;
        String mime = this.mimeType;
        String name = this.fileName;

        // Any value other than 0, including the negative dialog button constants, takes the share
        // branch.
        if (which == 0) {
            // Let the user pick where to save the file
            a.pendingExport = data;
            Intent picker = new Intent("android.intent.action.CREATE_DOCUMENT")
                .addCategory("android.intent.category.OPENABLE")
                .setType(mime)
                .putExtra("android.intent.extra.TITLE", name);
            try {
                a.startActivityForResult(picker, 2);
            } catch (ActivityNotFoundException e) {
                // Clearing pendingExport when no picker app exists keeps a stale payload from
                // being used by a later result.
                a.pendingExport = null;
            }
        } else {
            // Write to the cache and offer it through a share sheet
            try {
                File cacheDir = new File(a.getCacheDir(), "exports");
                cacheDir.mkdirs();
                // The caller's file name is used as given, and an existing cached file of that
                // name is overwritten.
                File outFile = new File(cacheDir, name);
                FileOutputStream fos = new FileOutputStream(outFile);
                try {
                    fos.write(data);
                } finally {
                    fos.close();
                }

                String authority = a.getPackageName() + ".files";
                // getUriForFile throws unless a FileProvider is registered for this authority and
                // covers the exports folder; the catch below then drops the share without notice.
                Uri uri = FileProvider.getUriForFile(a, authority, outFile);
                Intent share = new Intent("android.intent.action.SEND")
                    .setType(mime)
                    .putExtra("android.intent.extra.STREAM", uri)
                    .addFlags(1);
                a.startActivity(Intent.createChooser(share, name));
            } catch (Exception ignored) {}
        }
    }
}
