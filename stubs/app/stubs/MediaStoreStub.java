// A stand-in for the host's MediaStore "media" provider under Robolectric (which registers none):
// each row is a real file at <root>/<relative_path><name>, the root being the folder that the
// garrenia.shared.dir property names (the start's DIR/shared), else the app's external files dir;
// rows are listed from the files already there when it is installed.
package app.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/** MediaStore files table (query by relative_path, insert, openFile, delete by id) for Robolectric runs. */
public class MediaStoreStub extends ContentProvider {
    private static final String[] COLUMNS = {"_id", "_display_name", "mime_type", "relative_path"};

    private final List<Object[]> rows = new ArrayList<>();
    private long nextId = 1;
    private File root;

    /** Registers this provider under the "media" authority with Robolectric. */
    public static MediaStoreStub install() {
        return Robolectric.setupContentProvider(MediaStoreStub.class, "media");
    }

    @Override
    public boolean onCreate() {
        String shared = System.getProperty("garrenia.shared.dir");
        root = shared != null ? new File(shared) : getContext().getExternalFilesDir(null);
        list(root, "");
        return true;
    }

    private void list(File dir, String relativePath) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) list(f, relativePath + f.getName() + "/");
            else rows.add(new Object[]{nextId++, f.getName(), URLConnection.guessContentTypeFromName(f.getName()), relativePath});
        }
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        // Only the relative_path=? selection is understood, and any other throws; sortOrder and
        // the table named by the uri are ignored. The real MediaStore provider takes general
        // selections and sort orders and has separate tables.
        if (selection != null && !selection.equals("relative_path=?")) {
            throw new UnsupportedOperationException("selection " + selection);
        }
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : rows) {
            if (selection != null && !row[3].equals(selectionArgs[0])) continue;
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row[column(columns[i])];
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        rows.add(new Object[]{id, values.getAsString("_display_name"), values.getAsString("mime_type"),
                values.getAsString("relative_path")});
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Object[] row = row(ContentUris.parseId(uri));
        if (row == null) throw new FileNotFoundException(uri.toString());
        File file = file(row);
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        // The selection and its arguments are ignored and only the id in the uri picks the row,
        // unlike the real provider, which can also delete by selection.
        Object[] row = row(ContentUris.parseId(uri));
        if (row == null) return 0;
        rows.remove(row);
        file(row).delete();
        return 1;
    }

    @Override
    public synchronized String getType(Uri uri) {
        Object[] row = row(ContentUris.parseId(uri));
        return row == null ? null : (String) row[2];
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The real MediaStore provider supports update; here it always throws.
        throw new UnsupportedOperationException("update");
    }

    private Object[] row(long id) {
        for (Object[] row : rows) {
            if ((Long) row[0] == id) return row;
        }
        return null;
    }

    private File file(Object[] row) {
        return new File(new File(root, (String) row[3]), (String) row[1]);
    }

    private static int column(String name) {
        for (int i = 0; i < COLUMNS.length; i++) {
            if (COLUMNS[i].equals(name)) return i;
        }
        throw new IllegalArgumentException("column " + name);
    }
}
