/*
 * The host runtime's side of the stand-in (the real host is served by no registry): it starts an
 * Activity under Robolectric, gives the script bridge its context and activity, builds components
 * and modules the way the host does, makes a component's preview surface available the way the
 * view system does, records every event and callback answer, and runs the app's loopers.
 */
package uni.host;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.uts.UTSAndroid;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import uni.face.uniplugin_face.FaceCamera;

import static org.robolectric.Shadows.shadowOf;

public final class HostRuntime {
    /** A callback the host hands in with a call; it prints and keeps every answer. */
    public static final class Answers implements UniJSCallback {
        public final List<Object> values = Collections.synchronizedList(new ArrayList<>());
        private final String name;

        public Answers(String name) {
            this.name = name;
        }

        @Override
        public void invoke(Object data) {
            System.out.println("[callback] " + name + " " + JSON.toJSONString(data));
            values.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }

        public Object last() {
            return values.isEmpty() ? null : values.get(values.size() - 1);
        }
    }

    public final Activity activity;
    public final UniSDKInstance instance;
    private final List<Object[]> events = Collections.synchronizedList(new ArrayList<>());

    public HostRuntime() {
        // A device has been up for a while when the host starts.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        instance = new UniSDKInstance(activity);
        instance.setEventListener((type, data) -> events.add(new Object[]{type, data.get("detail")}));
        UTSAndroid.setAppContext(activity.getApplicationContext());
        UTSAndroid.setUniActivity(activity);
    }

    public FaceCamera faceCamera(Object... props) throws ReflectiveOperationException {
        return show(new FaceCamera(instance, null, new AbsComponentData()), props);
    }

    /** Builds the component's view, applies the props (name, value pairs) and shows it. */
    public <C extends FaceCamera> C show(C camera, Object... props) throws ReflectiveOperationException {
        ViewGroup view = camera.createView();
        for (int i = 0; i < props.length; i += 2) camera.updateProperty((String) props[i], props[i + 1]);
        activity.setContentView(view);
        settle();
        TextureView preview = (TextureView) view.getChildAt(0);
        SurfaceTexture texture = new SurfaceTexture(false);
        preview.setSurfaceTexture(texture);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, preview.getWidth(), preview.getHeight());
        settle();
        return camera;
    }

    public <M extends UniModule> M module(M module) {
        module.mUniSDKInstance = instance;
        return module;
    }

    /** The details of the events of this type so far, oldest first. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> events(String type) {
        List<Map<String, Object>> out = new ArrayList<>();
        synchronized (events) {
            for (Object[] event : events) if (event[0].equals(type)) out.add((Map<String, Object>) event[1]);
        }
        return out;
    }

    /** Waits for the count-th event of this type and returns its detail. */
    public Map<String, Object> await(String type, int count) {
        await(() -> events(type).size() >= count);
        return events(type).get(count - 1);
    }

    /**
     * Runs the loopers, moving the clock on by a frame each round, until the condition holds; other
     * threads (downloads, detection) run meanwhile.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            run(FakeCamera.FRAME_MS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        settle();
    }

    /** Lets the clock move on, frame by frame, running what falls due. */
    public static void run(long millis) {
        for (long done = 0; done < millis; done += FakeCamera.FRAME_MS) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(FakeCamera.FRAME_MS));
            settle();
        }
    }

    /** Runs every live looper until the work posted so far, and what it posts, is done. */
    public static void settle() {
        for (int round = 0; round < 4; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && !looper.getThread().isAlive()) continue;
                try {
                    shadowOf(looper).idle();
                } catch (RuntimeException quitting) {
                    // The thread ended meanwhile.
                }
            }
        }
    }
}
