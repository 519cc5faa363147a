/*
 * Reads the EXIF rotation of an image file, rotates bitmaps by it and writes them out as PNG or
 * JPEG, into a given file or a new file in a given directory.
 */
package uni.image.uniplugin_rotate;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCompressUtils {

    /** 0, 90, 180 or 270; a file that cannot be opened throws. */
    public static int readPictureDegree(String path) throws IOException {
        ExifInterface exif = new ExifInterface(path);
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /** Turns the bitmap clockwise by degree; 0 gives the same bitmap. */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        if (degree == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Writes into savePath, or into a new time-named file when savePath is a directory, and returns
     * the absolute path written.
     */
    public static String compressBmpToFile(Bitmap bitmap, String savePath, boolean isPNG) throws IOException {
        File file = new File(savePath);
        if (file.isDirectory()) {
            file = new File(file, "rotate_" + System.currentTimeMillis() + (isPNG ? ".png" : ".jpg"));
        } else if (file.getParentFile() != null && !file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
            throw new IOException("cannot create " + file.getParent());
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.CompressFormat format = isPNG ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            if (!bitmap.compress(format, 90, out)) throw new IOException("cannot encode " + file);
        }
        return file.getAbsolutePath();
    }
}
