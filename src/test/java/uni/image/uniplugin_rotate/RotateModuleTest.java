package uni.image.uniplugin_rotate;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import uni.host.HostRuntime;
import uni.host.PhotoProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RotateModuleTest {
    private HostRuntime host;
    private RotateModule module;
    private File files;

    @Before
    public void setUp() {
        host = new HostRuntime();
        module = host.module(new RotateModule());
        files = host.activity.getFilesDir();
        // PhotoProvider serves files from this folder, and with namesFiles set it exposes real
        // file paths; it is registered under its authority so that content URIs resolve.
        PhotoProvider.folder = files;
        PhotoProvider.namesFiles = true;
        Robolectric.setupContentProvider(PhotoProvider.class, PhotoProvider.AUTHORITY);
    }

    /** A 40x20 image whose EXIF orientation is given (0: no tag). */
    private File photo(String name, int orientation) throws Exception {
        File file = new File(files, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Names ending in png are written as PNG and all others as JPEG, so the output format
            // can be checked against the source.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(
                    name.endsWith("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return file;
    }

    private JSONObject needFix(String path) {
        HostRuntime.Answers answers = new HostRuntime.Answers("needFixImage");
        JSONObject data = new JSONObject();
        data.put("image_path", path);
        module.needFixImage(data, answers);
        // Exactly one answer must come back for each call.
        assertEquals(1, answers.values.size());
        return (JSONObject) answers.last();
    }

    private JSONObject fix(String path, String savePath) {
        HostRuntime.Answers answers = new HostRuntime.Answers("fixImage");
        JSONObject data = new JSONObject();
        data.put("image_path", path);
        data.put("save_path", savePath);
        module.fixImage(data, answers);
        assertEquals(1, answers.values.size());
        return (JSONObject) answers.last();
    }

    private static String written(JSONObject answer) {
        assertEquals(1, answer.get("result"));
        String url = answer.getString("save_file_path");
        assertTrue(url, url.startsWith("file://"));
        return url.substring(7);
    }

    private static boolean isPng(String path) throws Exception {
        try (InputStream in = new FileInputStream(path)) {
            // A PNG file begins with the byte 0x89 followed by 'P'.
            return in.read() == 0x89 && in.read() == 'P';
        }
    }

    @Test
    public void needFixImageTellsTurnedPhotosFromUprightOnes() throws Exception {
        assertEquals("{\"result\":1,\"needFix\":true}", needFix(photo("turned.jpg", 6).getPath()).toJSONString());
        assertEquals(true, needFix("file://" + photo("upside.jpg", 3).getPath()).get("needFix"));
        assertEquals(false, needFix(photo("upright.jpg", 1).getPath()).get("needFix"));
        assertEquals(false, needFix(photo("plain.jpg", 0).getPath()).get("needFix"));
    }

    @Test
    public void fixImageTurnsThePixelsIntoTheCacheDir() throws Exception {
        // An empty save path writes a JPEG into the cache directory, with 40x20 turned into 20x40.
        String path = written(fix(photo("turned.jpg", 6).getPath(), ""));
        assertEquals(host.activity.getCacheDir(), new File(path).getParentFile());
        Bitmap out = BitmapFactory.decodeFile(path);
        assertEquals(20, out.getWidth());
        assertEquals(40, out.getHeight());
        assertTrue(!isPng(path));
    }

    @Test
    public void fixImageWritesWhereAskedInTheSourceFormat() throws Exception {
        File target = new File(files, "out/fixed.png");
        // Orientation 8 on a PNG source gives a PNG at exactly the requested file path, turned to
        // width 20.
        String path = written(fix(photo("turned.png", 8).getPath(), "file://" + target.getPath()));
        assertEquals(target.getPath(), path);
        assertTrue(isPng(path));
        assertEquals(20, BitmapFactory.decodeFile(path).getWidth());

        File folder = new File(files, "folder");
        folder.mkdirs();
        // A folder as the save path puts the file inside it, and orientation 1 leaves the width at
        // 40.
        path = written(fix(photo("upright.jpg", 1).getPath(), folder.getPath()));
        assertEquals(folder, new File(path).getParentFile());
        assertEquals(40, BitmapFactory.decodeFile(path).getWidth());
    }

    @Test
    public void contentUrisResolveThroughTheProvider() throws Exception {
        photo("turned.jpg", 6);
        String uri = PhotoProvider.uri("turned.jpg").toString();
        assertEquals(true, needFix(uri).get("needFix"));
        assertEquals(20, BitmapFactory.decodeFile(written(fix(uri, ""))).getWidth());

        // A provider that names no file: the content is copied and read from the copy.
        PhotoProvider.namesFiles = false;
        // When the provider names no file, FileUtils.getPath gives null.
        assertEquals(FileUtils.getPath(host.activity, PhotoProvider.uri("turned.jpg")), null);
        assertEquals(true, needFix(uri).get("needFix"));
        assertEquals(20, BitmapFactory.decodeFile(written(fix(uri, ""))).getWidth());
    }

    @Test
    public void missingPathsAndFilesAreReported() {
        assertEquals(2, needFix("").get("result"));
        assertEquals(2, fix(null, "").get("result"));
        JSONObject missing = fix("file:///no/such.jpg", "");
        assertEquals(3, missing.get("result"));
        assertEquals("/no/such.jpg", missing.get("image_path"));
        assertEquals(3, needFix(PhotoProvider.uri("none.jpg").toString()).get("result"));
    }
}
