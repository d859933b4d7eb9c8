/*
 * Holds what a periodic backup needs: the content resolver of the application context, a
 * Documents-relative backup folder, and a single-threaded scheduled executor whose threads come
 * from DaemonThreadFactory(5). The constructor leaves backupTask and lastBackupName unset.
 */
package app.garrenia.web;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Environment;

import app.gethajime.garrenia.MainActivity;
import app.venue.DaemonThreadFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

public final class BackupScheduler {
    public final android.content.ContentResolver contentResolver;
    public final String backupDirectory;
    public final ScheduledExecutorService scheduler;
    public ScheduledFuture backupTask;
    /**
     * volatile so that a value written on the scheduler thread is seen by readers on other
     * threads.
     */
    public volatile String lastBackupName;

    public BackupScheduler(MainActivity activity) {
        Context context = activity.getApplicationContext();
        this.contentResolver = context.getContentResolver();
        // Relative path under the shared Documents directory, "Documents/Garrenia/Backups/".
        this.backupDirectory = Environment.DIRECTORY_DOCUMENTS + "/Garrenia/Backups/";
        this.scheduler = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory(5));
    }
}
