/*
 * Resolves content:// URIs to the file path that their provider names in its _data column.
 */
package uni.image.uniplugin_rotate;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FileUtils {

    public static boolean isContent(String path) {
        return path != null && path.startsWith("content://");
    }

    /**
     * Returns null when the provider gives no row or no _data column, so the caller falls back to
     * Uri2PathUtil.
     */
    public static String getPath(Context context, Uri uri) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) return null;
            int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            return index < 0 ? null : cursor.getString(index);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
