/*
 * Gallery stand-in: a ContentProvider that serves the files of one folder as
 * content://uni.host.photos/<name>, with their display name and, while namesFiles is true, the
 * file path in the _data column, as media providers do.
 */
package uni.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves files of the static folder as read-only rows and streams; unlike MediaStore, which
 * returns every column for a null projection and gives MIME types, query here throws on a null
 * projection, ignores selection and sortOrder, and getType returns null.
 */
public class PhotoProvider extends ContentProvider {
    public static final String AUTHORITY = "uni.host.photos";
    public static volatile File folder;
    public static volatile boolean namesFiles = true;

    public static Uri uri(String name) {
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    private static File file(Uri uri) {
        return new File(folder, uri.getLastPathSegment());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> columns = new ArrayList<>();
        List<Object> row = new ArrayList<>();
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                columns.add(column);
                row.add(uri.getLastPathSegment());
            } else if (MediaStore.MediaColumns.DATA.equals(column) && namesFiles) {
                columns.add(column);
                row.add(file(uri).getAbsolutePath());
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        if (file(uri).isFile()) cursor.addRow(row.toArray());
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
