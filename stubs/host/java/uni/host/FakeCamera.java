/*
 * Camera device stand-in (no camera on these machines): registers a back and a front camera with
 * Robolectric's camera shadows and plays their sensors. Each answered request gets AF/AE states as
 * a camera reports them, the faces the run puts in front of it when it asked for face statistics,
 * and its ImageReader targets get the scene as the sensor sees it (turned back by the mounting
 * angle, and mirrored for the front lens): a JPEG for a still, YUV_420_888 for analysis.
 */
package uni.host;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.util.Size;
import android.view.Surface;

import org.robolectric.shadows.FaceBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

public final class FakeCamera {
    public static final String BACK = "0";
    public static final String FRONT = "1";
    public static final long FRAME_MS = 50;
    /** The sensor's active array, the space of the faces it reports. */
    public static final Rect ACTIVE_ARRAY = new Rect(0, 0, 4000, 3000);
    private static final int HAL_JPEG = 0x21;

    /** Faces in front of the camera, in active-array coordinates. */
    public static volatile Rect[] faces = new Rect[0];
    /** False: autofocus keeps scanning and never locks. */
    public static volatile boolean afSettles = true;
    /** The last repeating request and the last request for a JPEG still. */
    public static volatile CaptureRequest repeatingRequest;
    public static volatile CaptureRequest stillRequest;

    private static final Map<String, CameraCharacteristics> lenses = new ConcurrentHashMap<>();
    private static int[] scene;
    private static int sceneWidth;
    private static int sceneHeight;

    private FakeCamera() {
    }

    /**
     * Puts the photo in front of the cameras and registers the back camera (sensor at 90 degrees)
     * and, with bothLenses, the front one (270).
     * systemFaces: they list SIMPLE and FULL face detection; yuv: they offer YUV_420_888 sizes.
     */
    public static void install(Context context, Bitmap photo, boolean bothLenses, boolean systemFaces, boolean yuv) {
        sceneWidth = photo.getWidth();
        sceneHeight = photo.getHeight();
        scene = new int[sceneWidth * sceneHeight];
        photo.getPixels(scene, 0, sceneWidth, 0, 0, sceneWidth, sceneHeight);
        faces = new Rect[0];
        afSettles = true;
        repeatingRequest = null;
        stillRequest = null;
        CameraManager manager = context.getSystemService(CameraManager.class);
        for (String id : lenses.keySet()) {
            try {
                shadowOf(manager).removeCamera(id);
            } catch (IllegalArgumentException goneWithTheLastTest) {
                // Robolectric forgets its cameras between tests.
            }
        }
        lenses.clear();
        lenses.put(BACK, characteristics(CameraCharacteristics.LENS_FACING_BACK, 90, systemFaces, yuv));
        if (bothLenses) {
            lenses.put(FRONT, characteristics(CameraCharacteristics.LENS_FACING_FRONT, 270, systemFaces, yuv));
        }
        for (Map.Entry<String, CameraCharacteristics> lens : lenses.entrySet()) {
            shadowOf(manager).addCamera(lens.getKey(), lens.getValue());
        }
    }

    private static CameraCharacteristics characteristics(int facing, int orientation, boolean systemFaces, boolean yuv) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(c).set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadowOf(c).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadowOf(c).set(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT, systemFaces ? 5 : 0);
        shadowOf(c).set(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES, systemFaces
                ? new int[]{CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF,
                CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_FULL}
                : new int[]{CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF});
        shadowOf(c).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, ACTIVE_ARRAY);
        StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(HAL_JPEG, new Size(1440, 1080))
                .addOutputSize(HAL_JPEG, new Size(640, 480))
                .addOutputSize(new Size(1920, 1080))
                .addOutputSize(new Size(1440, 1080))
                .addOutputSize(new Size(640, 480));
        if (yuv) {
            streams.addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480))
                    .addOutputSize(ImageFormat.YUV_420_888, new Size(320, 240));
        }
        shadowOf(c).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
        return c;
    }

    /** One result for the request, after its ImageReader targets got their image. */
    static void answer(CameraCaptureSession session, CaptureRequest request,
                       CameraCaptureSession.CaptureCallback callback) {
        CameraCharacteristics lens = lenses.get(session.getDevice().getId());
        for (Surface target : request.getTargets()) {
            ShadowFrameReader reader = ShadowFrameReader.of(target);
            if (reader == null) continue;
            int width = reader.reader().getWidth();
            int height = reader.reader().getHeight();
            int[] pixels = sensorPixels(width, height, lens.get(CameraCharacteristics.SENSOR_ORIENTATION),
                    lens.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT);
            if (reader.reader().getImageFormat() == ImageFormat.JPEG) {
                reader.post(ByteBuffer.wrap(jpeg(pixels, width, height)));
            } else {
                reader.post(yuv(pixels, width, height));
            }
        }
        TotalCaptureResultBuilder result = TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AF_STATE, afState(request))
                .set(CaptureResult.CONTROL_AE_STATE, is(request, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                        CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START)
                        ? CaptureResult.CONTROL_AE_STATE_PRECAPTURE : CaptureResult.CONTROL_AE_STATE_CONVERGED);
        Integer faceMode = request.get(CaptureRequest.STATISTICS_FACE_DETECT_MODE);
        if (faceMode != null && faceMode != CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF) {
            Rect[] seen = faces;
            Face[] found = new Face[seen.length];
            for (int i = 0; i < seen.length; i++) {
                found[i] = FaceBuilder.newBuilder().setBounds(seen[i]).setScore(90).setId(i + 1).build();
            }
            result.set(CaptureResult.STATISTICS_FACES, found);
        }
        callback.onCaptureCompleted(session, request, result.build());
    }

    private static int afState(CaptureRequest request) {
        if (!afSettles) return CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN;
        return is(request, CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START)
                ? CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED : CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
    }

    private static boolean is(CaptureRequest request, CaptureRequest.Key<Integer> key, int value) {
        Integer set = request.get(key);
        return set != null && set == value;
    }

    /**
     * The scene, scaled to cover the upright frame and centred, as a sensor mounted at orientation
     * delivers it: each sensor pixel is turned clockwise by the orientation (and mirrored for the
     * front lens) to find the upright pixel it shows.
     */
    static int[] sensorPixels(int width, int height, int orientation, boolean front) {
        boolean quarter = orientation % 180 != 0;
        int uprightWidth = quarter ? height : width;
        int uprightHeight = quarter ? width : height;
        float scale = Math.min(sceneWidth / (float) uprightWidth, sceneHeight / (float) uprightHeight);
        float left = (sceneWidth - uprightWidth * scale) / 2;
        float top = (sceneHeight - uprightHeight * scale) / 2;
        int[] out = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int u;
                int v;
                switch (orientation) {
                    case 90: u = height - 1 - y; v = x; break;
                    case 180: u = width - 1 - x; v = height - 1 - y; break;
                    case 270: u = y; v = width - 1 - x; break;
                    default: u = x; v = y; break;
                }
                if (front) u = uprightWidth - 1 - u;
                int sx = Math.min(sceneWidth - 1, (int) (left + (u + 0.5f) * scale));
                int sy = Math.min(sceneHeight - 1, (int) (top + (v + 0.5f) * scale));
                out[y * width + x] = scene[sy * sceneWidth + sx];
            }
        }
        return out;
    }

    private static byte[] jpeg(int[] pixels, int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** BT.601 studio-swing Y, U and V planes; chroma taken from each 2x2 block's top-left pixel. */
    private static ByteBuffer[] yuv(int[] pixels, int width, int height) {
        byte[] y = new byte[width * height];
        byte[] u = new byte[width * height / 4];
        byte[] v = new byte[width * height / 4];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[row * width + col];
                int r = (p >> 16) & 0xFF;
                int g = (p >> 8) & 0xFF;
                int b = p & 0xFF;
                y[row * width + col] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((row & 1) == 0 && (col & 1) == 0) {
                    int chroma = (row / 2) * (width / 2) + col / 2;
                    u[chroma] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    v[chroma] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return new ByteBuffer[]{ByteBuffer.wrap(y), ByteBuffer.wrap(u), ByteBuffer.wrap(v)};
    }
}
