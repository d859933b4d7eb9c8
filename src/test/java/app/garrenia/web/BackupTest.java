/*
 * Robolectric tests of page-driven backups: a save writes a named JSON file to the app's backup
 * folder and to a shared folder through MediaStore, keeping one .json file per suffix, and a
 * restore hands the newest .json file back to the page as a script. Page messages go through
 * RelayTask as the page would send them, and helpers wait on the backup scheduler before checking
 * files or scripts.
 */
package app.garrenia.web;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.gethajime.garrenia.MainActivity;
import app.relay.RelayTask;
import app.stubs.MediaStoreStub;
import app.stubs.PageShadow;
import backup.BackupNames;
import core.ValuePair;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import kotlinx.serialization.json.JsonElementKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    static MainActivity start() {
        PageShadow.SCRIPTS.clear();
        MediaStoreStub.install();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void page(MainActivity a, String route, String body) {
        // The relay message is {"n": route, "b": body}, so body must already be JSON text.
        new RelayTask(7, MainActivity.ROUTES, a.sender).invoke("{\"n\":\"" + route + "\",\"b\":" + body + "}");
    }

    private static String quote(String text) {
        return JsonElementKt.JsonPrimitive(text).toString();
    }

    // Saves through the page's "backup" route and waits for the backup thread to finish.
    private static void save(MainActivity a, String json) throws Exception {
        page(a, "backup", quote(json));
        // Waiting on an empty task queued after the save returns once the scheduler has reached
        // it.
        a.backups.scheduler.submit(() -> {}).get(10, TimeUnit.SECONDS);
        Thread.sleep(20);
    }

    private static String restored(MainActivity a) throws Exception {
        PageShadow.SCRIPTS.clear();
        page(a, "restore", "null");
        a.backups.scheduler.submit(() -> {}).get(10, TimeUnit.SECONDS);
        // The result script is posted to the main thread, so the looper must run before it is
        // captured; exactly one script is expected.
        ShadowLooper.idleMainLooper();
        assertEquals(1, PageShadow.SCRIPTS.size());
        return PageShadow.SCRIPTS.get(0);
    }

    private static TreeMap<String, String> local(MainActivity a) throws Exception {
        TreeMap<String, String> files = new TreeMap<>();
        // A TreeMap sorts by name, so the equality checks ignore listing order.
        for (File f : a.backupDir.getValue().listFiles()) files.put(f.getName(), Files.readString(f.toPath()));
        return files;
    }

    private static TreeMap<String, String> shared(MainActivity a) throws Exception {
        TreeMap<String, String> files = new TreeMap<>();
        Uri table = MediaStore.Files.getContentUri("external");
        // Only rows in the app's shared backup folder are read; each row's _id is appended to the
        // table URI to open its content.
        try (Cursor c = a.getContentResolver().query(table, new String[] {"_id", "_display_name"}, "relative_path=?",
                new String[] {"Documents/Garrenia/Backups/"}, null)) {
            while (c.moveToNext()) {
                try (InputStream in = a.getContentResolver().openInputStream(Uri.withAppendedPath(table, "" + c.getLong(0)))) {
                    files.put(c.getString(1), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        return files;
    }

    @Test
    public void backupSavedTwiceKeepsOneFilePerSuffixAndRestoreGivesTheNewest() throws Exception {
        MainActivity a = start();
        String cupA = "{\"name\":\"Cup A\",\"id\":7,\"rounds\":[1,2,3]}";
        String other = "{\"name\":\"Other\",\"id\":8}";
        String cupB = "{\"name\":\"Cup B\",\"id\":7}";
        // With no backup saved yet, restore hands the page null.
        assertEquals("window.onNativeBackup && window.onNativeBackup(null);", restored(a));
        save(a, cupA);
        save(a, other);
        save(a, cupB);
        TreeMap<String, String> expected = new TreeMap<>();
        expected.put("Cup B 7.json", cupB);
        expected.put("Other 8.json", other);
        // Cup A and Cup B share suffix 7, so the later save replaced Cup A's file; both the local
        // folder and the shared folder hold the same two files.
        assertEquals(expected, local(a));
        assertEquals(expected, shared(a));
        // Cup B was saved last, so its text is what restore returns.
        assertEquals("window.onNativeBackup && window.onNativeBackup(" + quote(cupB) + ");", restored(a));
    }

    @Test
    public void namesPruningAndNewestChoiceFollowTheRules() throws Exception {
        // The name is trimmed and the id, number or string, becomes the suffix; a null id gives no
        // suffix and no space.
        assertName("Cup 7.json", "7", "{\"name\":\" Cup \",\"id\":7}");
        assertName("Cup x1.json", "x1", "{\"name\":\"Cup\",\"id\":\"x1\"}");
        assertName("Cup.json", "", "{\"name\":\"Cup\",\"id\":null}");
        // A missing, blank or non-string name, a non-object, or text that isn't JSON yields no
        // name at all.
        for (String bad : new String[] {"{\"id\":7}", "{\"name\":\" \"}", "{\"name\":3}", "[1]", "not json"}) {
            assertNull(bad, BackupNames.parseBackupName(bad));
        }

        MainActivity a = start();
        File dir = a.backupDir.getValue();
        for (String name : new String[] {"Cup A 7.json", "Cup 17.json", "Notes 7.txt"}) {
            Files.writeString(new File(dir, name).toPath(), "old");
        }
        // Cup B 7 replaces Cup A 7.json but leaves Notes 7.txt, since only .json files share a
        // suffix; the nameless id-17 save writes nothing, so Cup 17.json survives.
        new SaveOrEvalTask(a, "{\"name\":\"Cup B\",\"id\":7}", 0).run();
        new SaveOrEvalTask(a, "{\"name\":\"Plain\"}", 0).run();
        new SaveOrEvalTask(a, "{\"id\":17}", 0).run();
        assertEquals(List.of("Cup 17.json", "Cup B 7.json", "Notes 7.txt", "Plain.json"), List.copyOf(local(a).keySet()));

        // The newest .json file by modification time wins; other files and folders are not read.
        long t = System.currentTimeMillis() - 100_000;
        String[][] ages = {{"Cup 17.json", "3000"}, {"Cup B 7.json", "1000"}, {"Plain.json", "2000"}, {"Notes 7.txt", "9000"}};
        for (String[] age : ages) assertTrue(new File(dir, age[0]).setLastModified(t + Long.parseLong(age[1])));
        File folder = new File(dir, "folder.json");
        assertTrue(folder.mkdir() && folder.setLastModified(t + 9000));
        // Worked case: among .json files Cup 17.json is newest at +3000, ahead of Plain.json at
        // +2000 and Cup B 7.json at +1000, so its "old" comes back; Notes 7.txt and the folder at
        // +9000 are skipped.
        assertEquals("window.onNativeBackup && window.onNativeBackup(\"old\");", restored(a));
    }

    private static void assertName(String fileName, String suffix, String json) {
        ValuePair name = BackupNames.parseBackupName(json);
        assertEquals(Arrays.asList(fileName, suffix), Arrays.asList(name.first, name.second));
    }
}
