/*
 * Runs YuNet face detection through OpenCV on two inputs: camera frames delivered to an
 * ImageReader surface, and one-off bitmaps. prepare hands the model download to ModelRepository,
 * whose onReady and onFailed callbacks set modelPath and the status string that isReady reads.
 * Both input paths run on one HandlerThread and share the busy flag, so only one detection runs at
 * a time. Each path converts its input to BGR, downscales it through fitInput, and ends in
 * publish, which lazily builds the FaceDetectorYN under detectLock and hands rectangles to the
 * ImageFaceListener. Call prepare before frames can be detected, and release to stop the thread
 * and close the reader.
 */
package uni.face.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.RectF;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.FaceDetectorYN;

/** YuNet face detector backed by OpenCV's FaceDetectorYN. */
final class YuNetEngine implements Engine, ModelRepository.Callback {
    /**
     * Status values returned by thirdPartyStatus; only READY lets isReady pass, and isReady also
     * needs a model path and loaded OpenCV.
     */
    private static final String IDLE = "idle";
    private static final String DOWNLOADING = "downloading";
    private static final String READY = "ready";
    private static final String FAILED = "failed";

    private final ModelRepository repository;
    /**
     * Guards detector, detectorPath and the stored input size, which onReady (repository callback)
     * and publish (detect thread) both touch.
     */
    private final Object detectLock = new Object();

    private DownloadListener listener;
    private ImageFaceListener faceListener;
    private HandlerThread thread;
    private Handler detectHandler;
    private ImageReader reader;
    /**
     * Cleared by release so frames already queued or posted to the detect thread skip detection.
     */
    private volatile boolean sessionOpen;
    /**
     * Written only on the detect thread by the frame listener; it spaces camera detections at
     * least 120 ms apart.
     */
    private long lastDetectAt;
    private int rotationDegrees;
    private boolean mirror;

    private volatile String status = IDLE;
    private String modelPath;
    private FaceDetectorYN detector;
    private String detectorPath;
    private int detectorWidth;
    private int detectorHeight;
    /**
     * Set while a detection is in flight on either path; a frame or bitmap arriving meanwhile is
     * dropped rather than queued.
     */
    private final AtomicBoolean busy = new AtomicBoolean();

    YuNetEngine(Context context) {
        repository = new ModelRepository(context);
    }

    /**
     * The wrapping listener forwards progress and errors unchanged. On success it checks that
     * onReady already stored a model path and that OpenCV loads, and otherwise reports a load
     * error and sets FAILED.
     */
    @Override public void prepare(PrepareRequest request, final DownloadListener listener) {
        this.listener = listener;
        status = DOWNLOADING;
        repository.prepare(request, new DownloadListener() {
            @Override public void onStart(String version, String abi) {
                if (listener != null) listener.onStart(version, abi);
            }

            @Override public void onProgress(String version, long downloaded, long total, int percent) {
                if (listener != null) {
                    listener.onProgress(version, downloaded, total, percent);
                }
            }

            @Override public void onSuccess(String version, boolean local) {
                if (modelPath == null || !OpenCvNative.load()) {
                    status = FAILED;
                    if (listener != null) {
                        listener.onError(version, CODE_LOAD, "OpenCV 加载失败");
                    }
                    return;
                }
                status = READY;
                if (listener != null) {
                    listener.onSuccess(version, local);
                }
            }

            @Override public void onError(String version, String code, String message) {
                if (listener != null) {
                    listener.onError(version, code, message);
                }
            }
        }, this);
    }

    @Override public void cancel() { repository.cancel(); }

    @Override public void setFrameTransform(int rotationDegrees, boolean mirror) {
        // Maps any integer onto 0..359, then keeps only right angles: -90 becomes 270, 450 becomes
        // 90, and 45 falls back to 0.
        int normalized = ((rotationDegrees % 360) + 360) % 360;
        this.rotationDegrees = normalized == 0 || normalized == 90 || normalized == 180 || normalized == 270
                ? normalized
                : 0;
        this.mirror = mirror;
    }

    /**
     * Returns null for non-positive sizes; otherwise replaces any earlier reader, so only one
     * analysis surface is live at a time.
     */
    @Override public Surface openAnalysis(int width, int height) {
        if (width <= 0 || height <= 0) return null;
        releaseReader();
        startThread();
        sessionOpen = true;
        // Two buffers let acquireLatestImage hand over the newest frame and discard stale ones
        // while one is held.
        reader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2);
        reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override public void onImageAvailable(ImageReader reader) {
                Image image = null;
                try {
                    image = reader.acquireLatestImage();
                    if (image == null || !sessionOpen || !isReady()) return;
                    long now = SystemClock.elapsedRealtime();
                    // The throttle is checked before busy is claimed. A frame 50 ms after the last
                    // detection is dropped without touching the flag; one at 130 ms detects only
                    // if no bitmap detection holds busy.
                    if (now - lastDetectAt < 120 || !busy.compareAndSet(false, true)) return;
                    lastDetectAt = now;
                    try {
                        detectYuv(image);
                    } finally {
                        busy.set(false);
                    }
                } catch (RuntimeException ignored) {
                    // Drop a frame that fails to convert or detect.
                } finally {
                    // The image is closed on every path, including early returns, so the reader's
                    // two buffers are never exhausted.
                    if (image != null) image.close();
                }
            }
        }, detectHandler);
        return reader.getSurface();
    }

    /**
     * Takes ownership of the bitmap and recycles it whether detection runs, is rejected because
     * the engine is not ready or busy, or cannot be posted, so callers must not reuse it.
     */
    @Override public void detectBitmap(final Bitmap bitmap) {
        if (bitmap == null) return;
        startThread();
        sessionOpen = true;
        final Handler handler = detectHandler;
        if (handler == null || !isReady() || !busy.compareAndSet(false, true)) {
            bitmap.recycle();
            return;
        }
        // post returns false when the looper is quitting; busy is then reset here because the
        // runnable's finally will never run.
        if (!handler.post(new Runnable() {
            @Override public void run() {
                try {
                    if (sessionOpen) detectAlignedBitmap(bitmap);
                } catch (RuntimeException ignored) {
                    // Drop a bitmap that fails to convert or detect, as the camera path does.
                } finally {
                    busy.set(false);
                    if (!bitmap.isRecycled()) bitmap.recycle();
                }
            }
        })) {
            busy.set(false);
            if (!bitmap.isRecycled()) bitmap.recycle();
        }
    }

    @Override public void setListener(ImageFaceListener listener) { this.faceListener = listener; }

    /**
     * quitSafely lets already-posted runnables finish; they see sessionOpen false and only release
     * busy and recycle their bitmap. The detector is kept, so a later openAnalysis or detectBitmap
     * reuses it.
     */
    @Override public void release() {
        sessionOpen = false;
        releaseReader();
        if (thread != null) {
            thread.quitSafely();
            thread = null;
            detectHandler = null;
        }
    }

    @Override public boolean isReady() {
        return READY.equals(status) && modelPath != null && OpenCvNative.isLoaded();
    }

    @Override public String thirdPartyStatus() { return status; }

    /**
     * Called by the repository with the model file; status becomes READY only if OpenCV's native
     * library loads.
     */
    @Override public void onReady(String path, boolean local) {
        modelPath = path;
        synchronized (detectLock) {
            // Drop a detector built from a different model file so the next frame loads this one.
            if (detectorPath == null || !detectorPath.equals(path)) {
                detector = null;
                detectorPath = null;
            }
        }
        if (OpenCvNative.load()) status = READY;
        else status = FAILED;
    }

    /**
     * A failed download still leaves the engine READY when an earlier model path and loaded OpenCV
     * are available.
     */
    @Override public void onFailed(String code, String message) {
        if (modelPath != null && OpenCvNative.isLoaded()) status = READY;
        else status = FAILED;
    }

    private void startThread() {
        if (thread != null) return;
        thread = new HandlerThread("FaceYuNet");
        thread.start();
        detectHandler = new Handler(thread.getLooper());
    }

    private void releaseReader() {
        if (reader != null) {
            reader.setOnImageAvailableListener(null, null);
            reader.close();
            reader = null;
        }
    }

    /**
     * Returns without publishing when the frame cannot be converted, for example with an odd width
     * or height; every Mat is released in finally.
     */
    private void detectYuv(Image image) {
        byte[] nv21 = Yuv.toNv21(image);
        if (nv21 == null) return;
        int width = image.getWidth();
        int height = image.getHeight();
        // Holds NV21 as one single-channel Mat: height rows of Y followed by height/2 rows of
        // interleaved V/U, so a 640x480 frame becomes a 720-row, 640-column Mat.
        Mat yuv = new Mat(height + (height / 2), width, CvType.CV_8UC1);
        Mat bgr = new Mat();
        Mat oriented = new Mat();
        Mat flipped = null;
        Mat fitted = new Mat();
        Mat faces = new Mat();
        try {
            yuv.put(0, 0, nv21);
            Imgproc.cvtColor(yuv, bgr, Imgproc.COLOR_YUV2BGR_NV21);
            Mat source = orient(bgr, oriented);
            if (mirror) {
                flipped = new Mat();
                // Flip code 1 mirrors around the vertical axis, and it runs after rotation so the
                // mirror applies to the upright image.
                Core.flip(source, flipped, 1);
                source = flipped;
            }
            // Camera frames report mirrored as false; when mirror is set, the flip has already
            // been applied to the pixels.
            publish(fitInput(source, fitted), faces, false);
        } finally {
            yuv.release();
            bgr.release();
            oriented.release();
            if (flipped != null) flipped.release();
            fitted.release();
            faces.release();
        }
    }

    private void detectAlignedBitmap(Bitmap bitmap) {
        Mat rgba = new Mat();
        Mat bgr = new Mat();
        Mat fitted = new Mat();
        Mat faces = new Mat();
        try {
            Utils.bitmapToMat(bitmap, rgba);
            Imgproc.cvtColor(rgba, bgr, Imgproc.COLOR_RGBA2BGR);
            // Bitmaps report mirrored as true and skip rotation and flipping.
            publish(fitInput(bgr, fitted), faces, true);
        } finally {
            rgba.release();
            bgr.release();
            fitted.release();
            faces.release();
        }
    }

    /**
     * Leaves images whose long side is at most 360 untouched and scales larger ones so the long
     * side is 320, keeping the aspect ratio: 1280x720 gives scale 0.25 and 320x180. Rectangles are
     * therefore in the fitted size, which publish passes on as width and height.
     */
    private Mat fitInput(Mat source, Mat scratch) {
        int longSide = Math.max(source.cols(), source.rows());
        if (longSide <= 360) return source;
        double scale = 320.0 / longSide;
        int width = Math.max(1, (int) Math.round(source.cols() * scale));
        int height = Math.max(1, (int) Math.round(source.rows() * scale));
        Imgproc.resize(source, scratch, new Size(width, height));
        return scratch;
    }

    private Mat orient(Mat source, Mat scratch) {
        if (rotationDegrees == 90) {
            Core.rotate(source, scratch, Core.ROTATE_90_CLOCKWISE);
            return scratch;
        }
        if (rotationDegrees == 180) {
            Core.rotate(source, scratch, Core.ROTATE_180);
            return scratch;
        }
        if (rotationDegrees == 270) {
            Core.rotate(source, scratch, Core.ROTATE_90_COUNTERCLOCKWISE);
            return scratch;
        }
        return source;
    }

    /**
     * Detection runs under detectLock, but the listener is called outside it; if no detector can
     * be built, the listener still receives an empty list.
     */
    private void publish(Mat input, Mat faces, boolean mirrored) {
        int width = input.cols();
        int height = input.rows();
        if (width <= 0 || height <= 0) return;
        synchronized (detectLock) {
            if (!ensureDetector(width, height)) {
                dispatch(empty(), width, height, mirrored);
                return;
            }
            detector.detect(input, faces);
        }
        dispatch(toRects(faces), width, height, mirrored);
    }

    /**
     * Rebuilds the detector only when the model path changes; a change of frame size, such as a
     * 320x240 camera frame followed by a 240x320 bitmap, just updates its input size.
     */
    private boolean ensureDetector(int width, int height) {
        if (modelPath == null || !OpenCvNative.isLoaded()) return false;
        if (detector == null || detectorPath == null || !detectorPath.equals(modelPath)) {
            // Score threshold 0.6, NMS threshold 0.3 and at most 5 faces kept; the empty string
            // means no separate config file.
            detector = FaceDetectorYN.create(modelPath, "", new Size(width, height), 0.6f, 0.3f, 5);
            detectorPath = modelPath;
            detectorWidth = width;
            detectorHeight = height;
        } else if (width != detectorWidth || height != detectorHeight) {
            detector.setInputSize(new Size(width, height));
            detectorWidth = width;
            detectorHeight = height;
        }
        return detector != null;
    }

    /**
     * Each detector row starts with the x, y, width and height of a face box; rows with missing
     * values are skipped, and an empty or narrow Mat gives an empty list.
     */
    private List<RectF> toRects(Mat faces) {
        ArrayList<RectF> rects = new ArrayList<RectF>();
        if (faces == null || faces.empty() || faces.cols() < 4) return rects;
        for (int row = 0; row < faces.rows(); row++) {
            double[] x = faces.get(row, 0);
            double[] y = faces.get(row, 1);
            double[] w = faces.get(row, 2);
            double[] h = faces.get(row, 3);
            if (x == null || y == null || w == null || h == null) continue;
            // Column 14 holds the face score; skip rows below 0.6.
            if (faces.cols() > 14) {
                double[] faceScore = faces.get(row, 14);
                if (faceScore != null && faceScore[0] < 0.6) continue;
            }
            // Converts the top-left corner plus size into left, top, right, bottom: x 10, y 20, w
            // 50, h 60 yields (10, 20, 60, 80).
            rects.add(new RectF((float) x[0], (float) y[0], (float) (x[0] + w[0]), (float) (y[0] + h[0])));
        }
        return rects;
    }

    private static List<RectF> empty() { return new ArrayList<RectF>(); }

    /**
     * Runs on the detect thread, so the listener must hand off to the UI thread itself if it needs
     * to.
     */
    private void dispatch(final List<RectF> faces, final int width, final int height, final boolean mirrored) {
        if (faceListener != null) faceListener.onFaces(faces, width, height, mirrored);
    }
}
