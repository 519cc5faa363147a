/*
 * Tests the face engine built by FaceEngines.create, plus PrepareRequest field normalisation and
 * Yuv.toNv21. The engine tests share one flow: preparedEngine prepares with an empty request and
 * waits for two listener events. detect then hands over a bitmap and waits for the next listener
 * result. Listener output lands in the events and faces lists, and HostRuntime.await polls them
 * until the condition holds. Each found result is read as {rects, width, height, mirrored}.
 */
package uni.face.engine;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.RectF;
import android.media.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import uni.host.HostRuntime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FaceEngineTest {
    /**
     * Each test method gets a new instance, so events and faces start empty for every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * Each entry is one listener call: element 0 is the rect list, 1 and 2 the frame width and
     * height, 3 the mirrored flag.
     */
    private final List<Object[]> faces = new ArrayList<>();

    private Engine preparedEngine() {
        Engine engine = FaceEngines.create(app);
        // Adds happen under the list's own lock, the same lock the prepare-stage readers never
        // take, so only appends are guarded.
        engine.setListener((rects, width, height, mirrored) -> {
            synchronized (faces) {
                faces.add(new Object[]{rects, width, height, mirrored});
            }
        });
        engine.prepare(new PrepareRequest("", "", ""), new DownloadListener() {
            @Override public void onStart(String version, String abi) { events.add("start " + version); }
            @Override public void onProgress(String version, long downloaded, long total, int percent) { }
            @Override public void onSuccess(String version, boolean local) { events.add("success " + version + " " + local); }
            @Override public void onError(String version, String code, String message) { events.add("error " + code); }
        });
        // Two events means onStart plus the terminal onSuccess or onError, so the engine has
        // finished preparing either way.
        HostRuntime.await(() -> events.size() >= 2);
        return engine;
    }

    @SuppressWarnings("unchecked")
    private Object[] detect(Engine engine, Bitmap bitmap) {
        // Results are indexed from the count before the call, so earlier results in the same test
        // are never returned by mistake.
        int before = faces.size();
        engine.detectBitmap(bitmap);
        HostRuntime.await(() -> faces.size() > before);
        return faces.get(before);
    }

    @Test
    public void bundledModelFindsTheFaceInAPhoto() {
        Engine engine = preparedEngine();
        // An empty request resolves to the bundled model: version 4.12.0, with local=true.
        assertEquals("[start 4.12.0, success 4.12.0 true]", events.toString());
        assertTrue(new File(app.getFilesDir(), "face_native/bundled/" + EngineVersions.MODEL_FILE).length() > 0);
        assertTrue(engine.isReady());

        Bitmap photo = BitmapFactory.decodeFile(System.getProperty("shared.data") + "/messi5.jpg");
        Object[] found = detect(engine, photo);
        // 548x342 is fitted to a 320 long side; the face is at about x=226 y=93 w=31 h=40 in the photo.
        assertEquals(320, found[1]);
        // The photo's height is scaled by the same factor as its width: 342 * 320 / 548 = 199.7,
        // which gives 200.
        assertEquals(200, found[2]);
        assertEquals(true, found[3]);
        @SuppressWarnings("unchecked") List<RectF> rects = (List<RectF>) found[0];
        assertEquals(1, rects.size());
        // The scale is 320 / 548 ≈ 0.584. The face centre (226 + 15, 93 + 20) = (241, 113) maps to
        // about (140.7, 66.0), and a 4 px tolerance is allowed.
        float scale = 320f / 548;
        assertEquals((226 + 15) * scale, rects.get(0).centerX(), 4);
        assertEquals((93 + 20) * scale, rects.get(0).centerY(), 4);
    }

    @Test
    public void smallImagesKeepTheirSizeAndBlankOnesHaveNoFaces() {
        Engine engine = preparedEngine();
        Bitmap blank = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        Object[] found = detect(engine, blank);
        // The long side is 300, under 320, so the frame is passed through at 300x200 with no
        // scaling.
        assertEquals(300, found[1]);
        assertEquals(200, found[2]);
        assertTrue(((List<?>) found[0]).isEmpty());
    }

    @Test
    public void aBitmapThatCannotBeDetectedIsDroppedAndLaterOnesStillRun() throws Exception {
        // A damaged bundled copy is reused as it is, and no detector can be built from it.
        File model = new File(app.getFilesDir(), "face_native/bundled/" + EngineVersions.MODEL_FILE);
        // mkdirs must succeed, so the bundled folder must not exist yet; the damaged file has to
        // be in place before prepare runs.
        assertTrue(model.getParentFile().mkdirs());
        Files.write(model.toPath(), new byte[]{1, 2, 3});
        Engine engine = preparedEngine();
        engine.detectBitmap(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
        // settle drains pending work, so an empty faces list means the bitmap was dropped, not
        // that its result is still in flight.
        HostRuntime.settle();
        assertTrue(faces.isEmpty());

        Files.copy(Paths.get(System.getProperty("shared.data"), "face_detection_yunet_2023mar.onnx"),
                model.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The condition queues a new bitmap on every poll, so it keeps feeding the engine until
        // one detection, built from the replaced model file, reports back.
        HostRuntime.await(() -> {
            engine.detectBitmap(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
            return !faces.isEmpty();
        });
    }

    @Test
    public void prepareRequestNormalisesItsFields() {
        // Every field is trimmed, and the checksum is lower-cased; key() joins version|sha256|url
        // in that order.
        PrepareRequest request = new PrepareRequest(" https://h/p.zip ", " ABC ", " v2 ");
        assertEquals("https://h/p.zip", request.url);
        assertEquals("abc", request.sha256);
        assertEquals("v2", request.version);
        assertEquals("v2|abc|https://h/p.zip", request.key());
        assertTrue(request.hasRemote());
        // A null version, a version containing '/', or one 65 characters long all fall back to
        // EngineVersions.ENGINE_VERSION.
        assertEquals(EngineVersions.ENGINE_VERSION, new PrepareRequest(null, null, null).version);
        assertEquals(EngineVersions.ENGINE_VERSION, new PrepareRequest("", "", "a/b").version);
        // Builds a run of 65 'a' characters, by replacing the NUL chars of a zero-filled array.
        assertEquals(EngineVersions.ENGINE_VERSION, new PrepareRequest("", "", new String(new char[65]).replace('\0', 'a')).version);
        // A plain http URL does not count as a remote source.
        assertEquals(false, new PrepareRequest("http://h/p.zip", "", "").hasRemote());
    }

    /** A frame whose planes are given as they are. */
    private static Image frame(int width, int height, Plane... planes) {
        // Only the format, size and planes matter to Yuv.toNv21 here; the timestamp, transform and
        // scaling mode are fixed at 0.
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return planes; }
            @Override public void close() { }
        };
    }

    /**
     * The planes are given in Y, U, V order, each with its own strides and buffer.
     */
    private static final class Plane extends Image.Plane {
        final int rowStride;
        final int pixelStride;
        final ByteBuffer buffer;

        Plane(int rowStride, int pixelStride, int... bytes) {
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
            byte[] data = new byte[bytes.length];
            // Each int is narrowed to a byte, so values above 127 would wrap to negative bytes.
            for (int i = 0; i < bytes.length; i++) data[i] = (byte) bytes[i];
            buffer = ByteBuffer.wrap(data);
        }

        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return pixelStride; }
        @Override public ByteBuffer getBuffer() { return buffer; }
    }

    @Test
    public void yuvFramesBecomeNv21WhateverTheirStrides() {
        // 4x2: Y rows padded to 6 bytes; U and V interleaved in one buffer (pixel stride 2).
        Image padded = frame(4, 2,
                new Plane(6, 1, 1, 2, 3, 4, 0, 0, 5, 6, 7, 8),
                new Plane(4, 2, 10, 20, 11),
                new Plane(4, 2, 20, 11, 21));
        // Y skips the two padding bytes per row: 1..4 then 5..8. V samples at pixel stride 2 are
        // 20 and 21, U samples are 10 and 11. NV21 interleaves V before U, giving 20, 10, 21, 11.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 20, 10, 21, 11}, Yuv.toNv21(padded));
        // Y with pixel stride 2 is read one sample in two.
        Image sparse = frame(2, 2,
                new Plane(4, 2, 1, 0, 2, 0, 3, 0, 4, 0),
                new Plane(1, 1, 9),
                new Plane(1, 1, 8));
        // Y samples sit at offsets 0 and 2 in each 4-byte row, giving 1, 2, 3, 4; then V=8 comes
        // before U=9.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 8, 9}, Yuv.toNv21(sparse));

        // An odd width of 3 gives null.
        assertNull(Yuv.toNv21(frame(3, 2, new Plane(3, 1, 1, 2, 3, 4, 5, 6), new Plane(2, 1, 0), new Plane(2, 1, 0))));
        // A frame with only one plane gives null.
        assertNull(Yuv.toNv21(frame(2, 2, new Plane(2, 1, 1, 2, 3, 4))));
        // A Y buffer of 3 bytes is too short for 2x2 = 4 samples, so this gives null.
        assertNull(Yuv.toNv21(frame(2, 2, new Plane(2, 1, 1, 2, 3), new Plane(1, 1, 9), new Plane(1, 1, 8))));
    }
}
