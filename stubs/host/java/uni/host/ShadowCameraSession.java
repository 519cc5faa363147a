/*
 * Camera device stand-in, session side: Robolectric's capture session answers nothing. This one
 * answers as a camera does: a repeating request gives a frame every FakeCamera.FRAME_MS (on the
 * request's handler, so as the test clock moves), a single capture gives one result, and each
 * result fills the ImageReader targets of its request.
 */
package uni.host;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class ShadowCameraSession extends ShadowCameraCaptureSessionImpl {
    @RealObject
    private CameraCaptureSession session;
    private CaptureRequest repeating;
    private CameraCaptureSession.CaptureCallback repeatingCallback;
    private Handler repeatingHandler;
    private int sequence;
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (repeating == null) return;
            FakeCamera.answer(session, repeating, repeatingCallback);
            if (repeating != null) repeatingHandler.postDelayed(this, FakeCamera.FRAME_MS);
        }
    };

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                      Handler handler) {
        stopRepeating();
        repeating = request;
        repeatingCallback = callback;
        repeatingHandler = orCurrent(handler);
        FakeCamera.repeatingRequest = request;
        repeatingHandler.post(frame);
        return ++sequence;
    }

    @Implementation
    @Override
    protected int capture(final CaptureRequest request, final CameraCaptureSession.CaptureCallback callback,
                          Handler handler) {
        for (Surface target : request.getTargets()) {
            ShadowFrameReader reader = ShadowFrameReader.of(target);
            if (reader != null && reader.reader().getImageFormat() == ImageFormat.JPEG) FakeCamera.stillRequest = request;
        }
        orCurrent(handler).post(() -> FakeCamera.answer(session, request, callback));
        return ++sequence;
    }

    @Implementation
    protected void stopRepeating() {
        if (repeatingHandler != null) repeatingHandler.removeCallbacks(frame);
        repeating = null;
    }

    @Implementation
    @Override
    protected void close() {
        stopRepeating();
        super.close();
    }

    /** A null handler means the calling thread's looper, as in the platform. */
    private static Handler orCurrent(Handler handler) {
        return handler != null ? handler : new Handler(Looper.myLooper());
    }
}
