/*
 * Camera device stand-in, image side: Robolectric's ImageReader shadow hands out images with no
 * planes. This one queues the bytes a camera stream would write (one JPEG plane, or Y, U and V
 * planes) and gives each acquired image the next queued planes.
 */
package uni.host;

import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

@Implements(ImageReader.class)
public class ShadowFrameReader extends ShadowImageReader {
    @RealObject
    private ImageReader reader;
    private final Queue<ByteBuffer[]> frames = new ConcurrentLinkedQueue<>();

    /** The reader behind an ImageReader surface, or null for any other surface. */
    static ShadowFrameReader of(Surface surface) {
        if (!surface.getClass().getName().endsWith("ShadowImageReader$FakeSurface")) return null;
        Object outer = ReflectionHelpers.getField(surface, "this$0");
        return outer instanceof ShadowFrameReader ? (ShadowFrameReader) outer : null;
    }

    ImageReader reader() {
        return reader;
    }

    /** Queues one image and lets the reader's listener know, as a producer posting a buffer does. */
    void post(ByteBuffer... planes) {
        frames.add(planes);
        Surface surface = reader.getSurface();
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
    }

    @Implementation(minSdk = 34, methodName = "nativeImageSetup")
    @Override
    protected int nativeImageSetupFromU(Image image) {
        int status = super.nativeImageSetupFromU(image);
        ByteBuffer[] buffers = frames.poll();
        if (status == 0 && buffers != null) {
            ReflectionHelpers.setField(image, "mPlanes", planes(image, buffers));
        }
        return status;
    }

    private Object planes(Image image, ByteBuffer[] buffers) {
        try {
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Constructor<?> constructor = planeClass.getDeclaredConstructor(
                    image.getClass(), int.class, int.class, ByteBuffer.class);
            constructor.setAccessible(true);
            Object planes = Array.newInstance(planeClass, buffers.length);
            for (int i = 0; i < buffers.length; i++) {
                // A JPEG plane has no strides; Y is full width, U and V half width.
                int rowStride = buffers.length == 1 ? 0 : i == 0 ? reader.getWidth() : reader.getWidth() / 2;
                int pixelStride = buffers.length == 1 ? 0 : 1;
                Array.set(planes, i, constructor.newInstance(image, rowStride, pixelStride, buffers[i]));
            }
            return planes;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
