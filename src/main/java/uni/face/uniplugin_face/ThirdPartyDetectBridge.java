/*
 * Wraps a face engine from FaceEngines and acts as its face and download listener, turning engine
 * callbacks into Host calls. Prepare requests are built from the stored pack fields and
 * deduplicated by key, so setPack must come before ensurePrepared or prepareFromJs. Frames reach
 * the engine either through the Surface from openAnalysis or, in fallback mode, by polling a
 * TextureView on the main thread and passing scaled-down bitmaps to detectBitmap; opening analysis
 * or releasing the camera stops that polling. Face rects are scaled or mapped to view space before
 * host.onFaces, and download events are copied into maps and posted to the main thread.
 */
package uni.face.uniplugin_face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uni.face.engine.DownloadListener;
import uni.face.engine.Engine;
import uni.face.engine.FaceEngines;
import uni.face.engine.ImageFaceListener;
import uni.face.engine.OpenCvNative;
import uni.face.engine.PrepareRequest;

/**
 * Connects the face engine to the hosting view: readiness, pack preparation
 * and download events, plus a TextureView bitmap-polling fallback that feeds
 * {@code detectBitmap} every 125 ms.
 */
public final class ThirdPartyDetectBridge implements ImageFaceListener, DownloadListener {

    /** Callbacks into the hosting view (face drawing + download events). */
    public interface Host {
        /** Face rects mapped to view space for the overlay. */
        void onFaces(List<RectF> rects);

        /** upright image-space rect -> view space. */
        RectF mapUpright(RectF upright, int uprightW, int uprightH);

        /** Download state map; terminal is true for success and error. */
        void onDownload(Map<String, Object> detail, boolean terminal);
    }

    /** Bitmap fallback polling interval and capture width. */
    private static final long FRAME_INTERVAL_MS = 125;
    /**
     * Only the width is fixed; the capture height is derived from the view's aspect ratio on each
     * tick.
     */
    private static final int BITMAP_WIDTH = 320;

    private final Engine engine;
    private final Host host;
    /**
     * Main-looper handler that runs the poll loop and delivers download events, so every
     * Host.onDownload call happens on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Pack URL, SHA-256 and version used for prepare requests. */
    private String packUrl = "", packSha256 = "", packVersion = "";
    /** Key of the last dispatched prepare request, used to drop duplicates. */
    private String preparedKey = "";

    // Bitmap-detect fallback state.
    private boolean bitmapFallback;
    private TextureView textureView;
    /**
     * Compared with SystemClock.elapsedRealtime to throttle captures; it is never reset, so its
     * value carries over between fallback sessions.
     */
    private long lastBitmapAt;
    /**
     * True while a poll Runnable is scheduled; it keeps enableBitmapFallback from starting a
     * second loop.
     */
    private boolean polling;
    private Runnable poll;
    /**
     * Read by onFaces to scale bitmap-path rects; written by updateViewSize and by every poll tick
     * that sees a non-zero TextureView size.
     */
    private int viewWidth, viewHeight;

    public ThirdPartyDetectBridge(Context ctx, Host host) {
        this.host = host;
        // The listener is registered right after creation, so all face callbacks from this engine
        // reach onFaces.
        this.engine = FaceEngines.create(ctx);
        this.engine.setListener(this);
    }

    // ---- pack config ----
    public void setPack(String url, String sha256, String version) {
        // Nulls become empty strings, so PrepareRequest is never built from null fields; changes
        // take effect only on the next dispatch.
        this.packUrl = url != null ? url : "";
        this.packSha256 = sha256 != null ? sha256 : "";
        this.packVersion = version != null ? version : "";
    }

    /** View size used to scale view-space rects from the bitmap path. */
    public void updateViewSize(int w, int h) {
        this.viewWidth = w;
        this.viewHeight = h;
    }

    // ---- prepare ----

    /** Prepares the engine unless the same pack is already ready or downloading. */
    public void ensurePrepared() {
        dispatchPrepare();
    }

    /** Clears the dedupe key, then prepares. */
    public void prepareFromJs() {
        // Emptying preparedKey makes the key comparison fail, so this request reaches
        // engine.prepare even when the engine is ready.
        preparedKey = "";
        dispatchPrepare();
    }

    /** Builds the prepare request, validates the SHA-256 and drops duplicates. */
    private void dispatchPrepare() {
        PrepareRequest req = new PrepareRequest(packUrl, packSha256, packVersion);
        // A remote pack whose sha256 is not 64 characters long is discarded
        // and the request falls back to no pack.
        if (req.hasRemote() && req.sha256.length() != 64) {
            req = new PrepareRequest("", "", packVersion);
        }
        // A discarded remote pack yields the key of the no-pack request, so it is deduplicated
        // against that request.
        String key = req.key();
        // Drop duplicates only while the engine is ready or downloading;
        // otherwise the same key is dispatched again.
        if (key.equals(preparedKey) && (engine.isReady()
                || "downloading".equals(engine.thirdPartyStatus()))) return;
        // Stored before prepare, so a repeat call with the same key is dropped while the engine
        // reports ready or downloading.
        preparedKey = key;
        engine.prepare(req, this);
    }

    public boolean isReady() { return engine.isReady(); }

    // ---- analysis frame path ----

    /**
     * Stops the bitmap fallback, applies the frame transform and opens the
     * engine analysis Surface for the given source size.
     * @return the analysis Surface returned by the engine
     */
    public Surface openAnalysis(int srcW, int srcH, int rotationDegrees, boolean mirror) {
        // Cleared before stopPoll so that a tick that still runs exits without rescheduling.
        bitmapFallback = false;
        stopPoll();
        engine.setFrameTransform(rotationDegrees, mirror);
        return engine.openAnalysis(srcW, srcH);
    }

    /** Camera closed: stop the fallback and release the engine. */
    public void onCameraReleased() {
        bitmapFallback = false;
        stopPoll();
        engine.release();
    }

    /** Explicit cancel / unmount / destroy. */
    public void cancel() {
        engine.cancel();
    }

    public String status() { return engine.thirdPartyStatus(); }

    // ---- bitmap-detect fallback ----

    public void enableBitmapFallback(TextureView tv) {
        bitmapFallback = true;
        textureView = tv;
        // If a loop already runs, only the flag and the TextureView are updated; the existing
        // Runnable reads both on its next tick.
        if (polling) return;
        polling = true;
        poll = new Runnable() {
            @Override public void run() {
                // Resetting polling here lets a later enableBitmapFallback start a fresh loop.
                if (!bitmapFallback || textureView == null) {
                    polling = false;
                    return;
                }
                long nowMs = SystemClock.elapsedRealtime();
                // Capture at most once per interval while the engine is ready.
                if (nowMs - lastBitmapAt >= FRAME_INTERVAL_MS
                        && engine.isReady()
                        && textureView.isAvailable()) {
                    lastBitmapAt = nowMs;
                    int vw = textureView.getWidth(), vh = textureView.getHeight();
                    if (vw > 0 && vh > 0) {
                        viewWidth = vw;
                        viewHeight = vh;
                        int bw = BITMAP_WIDTH;
                        // Example: a 1080x1920 view gives bh = 320*1920/1080 = 568 by integer
                        // division, keeping the aspect ratio; max(1, ...) keeps a very wide view
                        // from giving a zero height.
                        int bh = Math.max(1, bw * vh / vw);
                        try {
                            Bitmap bmp = textureView.getBitmap(bw, bh);
                            if (bmp != null) engine.detectBitmap(bmp);
                        } catch (RuntimeException ignored) {
                            // capture failed; try again on the next tick
                        }
                    }
                }
                // Rescheduled on every tick, even when nothing was captured, so the loop keeps a
                // 125 ms cadence until bitmapFallback is cleared or stopPoll removes it.
                main.postDelayed(this, FRAME_INTERVAL_MS);
            }
        };
        main.post(poll);
    }

    /**
     * Removes only queued ticks; both callers clear bitmapFallback first so the loop is not
     * revived.
     */
    private void stopPoll() {
        if (poll != null) main.removeCallbacks(poll);
        polling = false;
    }

    // ---- ImageFaceListener ----

    @Override
    public void onFaces(List<RectF> rectsInSourcePx, int frameW, int frameH, boolean fromBitmap) {
        // A fresh list is built on each call, and host.onFaces still receives an empty list when
        // no rect is usable.
        List<RectF> out = new ArrayList<>();
        if (rectsInSourcePx != null) {
            for (RectF r : rectsInSourcePx) {
                if (r == null) continue;
                if (fromBitmap) {
                    // Bitmap path: scale frame coordinates to the view size.
                    if (viewWidth > 0 && viewHeight > 0 && frameW > 0 && frameH > 0) {
                        // Example: a 320x568 frame on a 1080x1920 view gives sx = 3.375 and sy ≈
                        // 3.38; rects are dropped until both sizes are known.
                        float sx = (float) viewWidth / frameW,
                                sy = (float) viewHeight / frameH;
                        out.add(new RectF(r.left * sx, r.top * sy, r.right * sx, r.bottom * sy));
                    }
                } else if (host != null) {
                    // Upright image-space rects are mapped to the view by the host.
                    out.add(host.mapUpright(r, frameW, frameH));
                }
            }
        }
        if (host != null) host.onFaces(out);
    }

    // ---- DownloadListener ----

    @Override
    public void onStart(String version, String abi) {
        // Start events carry the abi passed by the engine; the other events use
        // OpenCvNative.primaryAbi().
        postDownload(detail("start", version, abi, 0, 0, 0, false, "", ""), false);
    }

    @Override
    public void onProgress(String version, long loaded, long total, int percent) {
        postDownload(detail("progress", version, OpenCvNative.primaryAbi(),
                loaded, total, percent, false, "", ""), false);
    }

    @Override
    public void onSuccess(String version, boolean cached) {
        // Success is terminal and always reports percent 100; cached is forwarded as given.
        postDownload(detail("success", version, OpenCvNative.primaryAbi(),
                0, 0, 100, cached, "", ""), true);
    }

    @Override
    public void onError(String version, String code, String message) {
        postDownload(detail("error", version, OpenCvNative.primaryAbi(),
                0, 0, 0, false, code, message), true);
    }

    /**
     * terminal is true only for success and error, as passed by the four callers above.
     */
    private void postDownload(final Map<String, Object> d, final boolean terminal) {
        // No dedupe: every event is posted to the main thread.
        main.post(new Runnable() {
            @Override public void run() {
                if (host != null) host.onDownload(d, terminal);
            }
        });
    }

    private static Map<String, Object> detail(String type, String version, String abi,
            long loaded, long total, int percent, boolean cached, String code, String message) {
        // Every key is always present: null strings become empty, and the numbers and flag are
        // boxed as Long, Integer and Boolean.
        Map<String, Object> d = new HashMap<>();
        d.put("type", type);
        d.put("version", version != null ? version : "");
        d.put("abi", abi != null ? abi : "");
        d.put("loaded", loaded);
        d.put("total", total);
        d.put("percent", percent);
        d.put("cached", cached);
        d.put("code", code != null ? code : "");
        d.put("message", message != null ? message : "");
        return d;
    }
}
