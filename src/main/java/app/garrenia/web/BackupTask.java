/*
 * Runs one of two backup jobs, chosen by kind. Kind 0 treats the receiver as the main activity and
 * reads the most recently modified .json file in its backup folder. It then posts that text,
 * JSON-quoted, or the literal null, to the page's onNativeBackup function through the activity's
 * main handler. Any other kind treats the receiver as a BackupScheduler and, on API 29 and later,
 * writes the scheduler's latest backup text into its MediaStore backup directory under a name
 * parsed from that text. It then deletes other .json entries that end with the same suffix.
 * Failures in both paths are swallowed.
 */
package app.garrenia.web;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import app.gethajime.garrenia.MainActivity;
import backup.BackupNames;
import core.ValuePair;
import fileio.FileUtil;
import json.JsonStrings;
import text.Encodings;
import text.StringMatch;
import text.StringOps;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class BackupTask implements Runnable {
    /**
     * 0 selects reading the newest local backup and any other value selects writing through
     * MediaStore; it also decides how receiver is cast.
     */
    public final int kind;

    /**
     * A MainActivity when kind is 0, otherwise a BackupScheduler; a mismatched type fails with
     * ClassCastException in run.
     */
    public final Object receiver;

    public BackupTask(int kind, Object receiver) {
        this.kind = kind;
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        int k = this.kind;
        if (k == 0) {
            MainActivity activity = (MainActivity) receiver;
            List routes = MainActivity.ROUTES;
            File folder = (File) activity.backupDir.getValue();

            // Stays null when the folder can't be listed, holds no .json files, or reading fails,
            // and the page then receives the literal null.
            String latestContent = null;
            try {
                // listFiles returns null when the folder is missing or isn't a directory, which
                // skips straight to sending null.
                File[] files = folder.listFiles();
                if (files != null) {
                    // Filter to .json files only
                    java.util.ArrayList<File> jsonFiles = new java.util.ArrayList<>();
                    for (File f : files) {
                        // Directories are skipped even when their name ends in .json.
                        if (!f.isFile()) { /* skip */ }
                        else if (StringMatch.endsWith(f.getName(), ".json")) jsonFiles.add(f);
                    }
                    // The first file is kept and replaced only by a strictly newer one, so on ties
                    // the earlier file in listing order wins; e.g. times 5, 9, 9 pick the second
                    // file.
                    Iterator<File> it = jsonFiles.iterator();
                    File newest = null;
                    if (it.hasNext()) {
                        newest = it.next();
                        if (it.hasNext()) {
                            long bestTime = newest.lastModified();
                            do {
                                File next = it.next();
                                long t = next.lastModified();
                                if (bestTime < t) {
                                    newest = next;
                                    bestTime = t;
                                }
                            } while (it.hasNext());
                        }
                    }
                    if (newest != null) {
                        // A read failure lands in the empty catch below and leaves latestContent
                        // null.
                        latestContent = FileUtil.readText(newest, Encodings.CHARSET);
                    }
                }
            } catch (Exception e) {
            }

            // Send content back to JS as JSON-encoded string callback
            String wrapped = latestContent == null ? "null" : JsonStrings.quote(latestContent).toString();
            // Kind 1 makes NotifyTask call window.onNativeBackup(wrapped) in the activity's
            // WebView; posting runs that call on the handler's thread rather than this one.
            activity.mainHandler.post(new NotifyTask(activity, "onNativeBackup", wrapped, 1));
            return;  // done for backup kind
        }

        BackupScheduler scheduler = (BackupScheduler) receiver;
        // Only on API 29 and later
        if (Build.VERSION.SDK_INT < 29) return;

        // The backup text is kept in lastBackupName; it serves both as the bytes written and as
        // the input that the file name is parsed from.
        String content = scheduler.lastBackupName;
        if (content == null) return;

        // The pair holds the target file name first and the suffix used for pruning second; a null
        // result ends the job before anything is queried or written.
        ValuePair keyParts = BackupNames.parseBackupName(content);
        if (keyParts == null) return;

        String fileName  = (String) keyParts.first;
        String nameSuffix = (String) keyParts.second;

        // Lists every entry whose relative_path equals the scheduler's backupDirectory as (id,
        // display name) pairs; null names become empty strings so the later name checks never see
        // null.
        Uri filesUri = MediaStore.Files.getContentUri("external");
        ArrayList<ValuePair> entries;
        try {
            entries = new ArrayList<>();
            ContentResolver cr = scheduler.contentResolver;
            String selection = "relative_path=?";
            String[] args = new String[]{ scheduler.backupDirectory };
            String[] cols = new String[]{ "_id", "_display_name" };
            Cursor cursor = cr.query(filesUri, cols, selection, args, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(0);
                        String displayName = cursor.getString(1);
                        if (displayName == null) displayName = "";
                        entries.add(new ValuePair(id, displayName));
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // If the listing fails, nothing is written or deleted.
            return;
        }

        try {
            // Find existing entry with exact file name
            ValuePair existing = null;
            // Only the first entry with exactly the target name is reused.
            for (ValuePair p : entries) {
                if (Objects.equals(p.second, fileName)) {
                    existing = p;
                    break;
                }
            }

            Uri fileUri;
            // Reusing the row found by name keeps one entry per name; otherwise a new row is
            // inserted with a JSON mime type in the backup directory.
            if (existing != null) {
                long id = ((Number)existing.first).longValue();
                fileUri = ContentUris.withAppendedId(filesUri, id);
            } else {
                ContentValues values = new ContentValues();
                values.put("_display_name", fileName);
                values.put("mime_type", "application/json");
                values.put("relative_path", scheduler.backupDirectory);
                fileUri = scheduler.contentResolver.insert(filesUri, values);
            }
            // insert may return null, and then nothing is written or pruned.
            if (fileUri == null) return;

            // Write content
            OutputStream out = scheduler.contentResolver.openOutputStream(fileUri, "wt");
            if (out != null) {
                try {
                    byte[] bytes = content.getBytes(Encodings.CHARSET);
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }

            // Delete other .json entries whose name ends with the same suffix
            if (nameSuffix.length() > 0) {
                for (ValuePair p : entries) {
                    long id = ((Number)p.first).longValue();
                    String name = (String)p.second;
                    if (Objects.equals(name, fileName)) continue;
                    if (StringMatch.endsWith(name, ".json") == false) continue;
                    String suffix = StringOps.removeSuffix(name, ".json");
                    if (StringMatch.endsWith(suffix, " " + nameSuffix) == false) continue;
                    // Each delete failure is ignored on its own so the remaining entries are still
                    // tried; entries was read before any insert, so a newly created row is never
                    // in this list.
                    try {
                        scheduler.contentResolver.delete(ContentUris.withAppendedId(filesUri, id), null, null);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
            // ignore failure to store backup
        }
    }

}
