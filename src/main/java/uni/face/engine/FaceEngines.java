/*
 * Factory that builds the Engine on the application context rather than the caller's context.
 */
package uni.face.engine;

import android.content.Context;

/** 内部工厂只会返回 OpenCV YuNet 实现。 */
public final class FaceEngines {
    private FaceEngines() {
    }

    public static Engine create(Context context) {
        return new YuNetEngine(context.getApplicationContext());
    }
}
