/*
 * Tests BitmapUtils by building JPEGs in memory and writing them to disk with an EXIF orientation
 * tag. Each tagged file is read back two ways, as raw bytes and as a file path, to check the
 * degree each reader reports. A second test turns a bitmap in memory, then saves bitmaps and JPEG
 * bytes with a rotation, and checks the decoded width to see whether the turn took place. Both
 * tests write into the application's files directory and reuse file names.
 */
package uni.face.uniplugin_face;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {
    /**
     * Shared by both tests; files such as o6.jpg and saved.jpg are overwritten each time they are
     * written.
     */
    private final File dir = RuntimeEnvironment.getApplication().getFilesDir();

    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The pixels are blank because only the dimensions and a valid JPEG header matter to these
        // checks.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Writes a 40x20 JPEG and then stores the tag through ExifInterface, so the orientation sits
     * in an EXIF segment that the byte reader has to find.
     */
    private File tagged(int orientation) throws Exception {
        File file = new File(dir, "o" + orientation + ".jpg");
        Files.write(file.toPath(), jpeg(40, 20));
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    @Test
    public void orientationIsReadFromJpegBytesAndFiles() throws Exception {
        // Each pair is an EXIF orientation value and the degrees expected for it; value 2 is a
        // mirrored orientation and is expected to read as 0.
        int[][] cases = {{1, 0}, {3, 180}, {6, 90}, {8, 270}, {2, 0}};
        for (int[] c : cases) {
            File file = tagged(c[0]);
            assertEquals("orientation " + c[0], c[1], BitmapUtils.getNaturalOrientation(Files.readAllBytes(file.toPath())));
            // The path reader must agree with the byte reader, including 0 for the mirrored value
            // 2.
            assertEquals("orientation " + c[0], c[0] == 2 ? 0 : c[1], BitmapUtils.readPictureDegree(file.getPath()));
        }
        // An untagged JPEG, null bytes and too few bytes all give 0 rather than an exception.
        assertEquals(0, BitmapUtils.getNaturalOrientation(jpeg(4, 4)));
        assertEquals(0, BitmapUtils.getNaturalOrientation(null));
        assertEquals(0, BitmapUtils.getNaturalOrientation(new byte[]{1, 2, 3, 4, 5}));
        // A segment whose length runs past the end.
        assertEquals(0, BitmapUtils.getNaturalOrientation(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, 0x7F, 0x7F, 0}));
        // A file that does not exist also reads as 0.
        assertEquals(0, BitmapUtils.readPictureDegree(new File(dir, "none.jpg").getPath()));
    }

    @Test
    public void bitmapsAreTurnedAndSaved() throws Exception {
        Bitmap wide = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // A turn of 90 degrees swaps 40x20 into 20x40, and the source bitmap comes back recycled,
        // so a caller must not use it afterwards.
        Bitmap turned = BitmapUtils.rotateBitmap(90, wide);
        assertEquals(20, turned.getWidth());
        assertEquals(40, turned.getHeight());
        assertTrue(wide.isRecycled());

        File file = new File(dir, "saved.jpg");
        // A turn of 270 degrees makes the width 20, while 0 leaves it at 40.
        assertTrue(BitmapUtils.saveBitmap(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), file, 270));
        assertEquals(20, BitmapFactory.decodeFile(file.getPath()).getWidth());
        assertTrue(BitmapUtils.saveBitmap(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), file, 0));
        assertEquals(40, BitmapFactory.decodeFile(file.getPath()).getWidth());

        byte[] data = jpeg(40, 20);
        // With 0 degrees the bytes are written unchanged, byte for byte; with 90 they are decoded,
        // turned and encoded again, so the width becomes 20.
        assertTrue(BitmapUtils.savePic(data, file, 0));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        assertTrue(BitmapUtils.savePic(data, file, 90));
        assertEquals(20, BitmapFactory.decodeFile(file.getPath()).getWidth());
    }
}
