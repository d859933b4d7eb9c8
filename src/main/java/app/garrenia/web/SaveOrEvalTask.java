/*
 * Runs one of two jobs chosen by kind. Any non-zero kind evaluates payload as JavaScript in the
 * activity's WebView. Kind 0 treats payload as backup text: it parses a file name and suffix from
 * it and writes it to a temporary file in the activity's backup folder. That file is renamed over
 * the target, and other .json backups ending in a space plus the same suffix are then deleted.
 * Failures are swallowed.
 */
package app.garrenia.web;

import android.webkit.WebView;

import app.gethajime.garrenia.MainActivity;
import backup.BackupNames;
import core.ValuePair;
import fileio.FileUtil;
import text.Encodings;
import text.StringMatch;
import text.StringOps;

import java.io.File;
import java.util.List;
import java.util.Objects;

public final class SaveOrEvalTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String payload;

    public SaveOrEvalTask(MainActivity activity, String payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void run() {
        int k = this.kind;
        String payload = this.payload;
        MainActivity activity = this.activity;
        if (k != 0) {
            // Evaluate the payload as JavaScript
            WebView wv = activity.webView;
            wv.evaluateJavascript(payload, null);
            return;
        }

        List routes = MainActivity.ROUTES;
        File folder = (File) activity.backupDir.getValue();

        // Text that doesn't parse returns before the disk is touched.
        ValuePair keyParts = BackupNames.parseBackupName(payload);
        if (keyParts == null) return;

        String fileName  = (String) keyParts.first;
        String nameSuffix = (String) keyParts.second;

        try {
            folder.mkdirs();
            File target = new File(folder, fileName);
            // Writing to a .tmp file first means a failed write leaves the existing target as it
            // was.
            File temp   = new File(folder, fileName + ".tmp");

            FileUtil.writeText(temp, payload, Encodings.CHARSET);

            // Rename; fall back to delete-then-rename
            if (!temp.renameTo(target)) {
                target.delete();
                temp.renameTo(target);
            }

            // Prune other backups whose name ends with the same suffix
            if (nameSuffix.length() > 0) {
                File[] siblings = folder.listFiles();
                if (siblings != null) {
                    for (File f : siblings) {
                        boolean sameFile = Objects.equals(f.getName(), fileName);
                        boolean sameSuffix = StringMatch.endsWith(f.getName(), ".json")
                            && StringMatch.endsWith(StringOps.removeSuffix(f.getName(), ".json"), " " + nameSuffix);
                        if (!sameFile && sameSuffix) {
                            f.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            return;
        }
    }
}
