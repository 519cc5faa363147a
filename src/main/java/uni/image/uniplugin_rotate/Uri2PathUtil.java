/*
 * Fallback for URIs whose provider names no readable file: the content is copied into the app's
 * cache dir under its display name (so the extension stays) and that copy's path is returned.
 */
package uni.image.uniplugin_rotate;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Uri2PathUtil {

    /**
     * A file URI or a plain path gives its own path; a content URI gives the path of the copy, or
     * an empty string when the content cannot be read.
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        if (!FileUtils.isContent(uri.toString())) return uri.getPath();
        File copy = new File(context.getCacheDir(), "content_" + displayName(context, uri));
        try (InputStream input = context.getContentResolver().openInputStream(uri);
             OutputStream output = new FileOutputStream(copy)) {
            if (input == null) throw new IOException("no content for " + uri);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) output.write(buffer, 0, n);
            return copy.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            copy.delete();
            return "";
        }
    }

    private static String displayName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0 && cursor.getString(index) != null) return cursor.getString(index);
            }
        } catch (RuntimeException ignored) {
            // The provider has no such column: use the URI's last segment.
        }
        return uri.getLastPathSegment();
    }
}
