/*
 * Loads the OpenCV native libraries only on devices that list an ARM ABI, and at most once
 * successfully; a failed load is logged, leaves loaded false, and is retried on the next call.
 */
package uni.face.engine;

import android.os.Build;
import android.util.Log;

/** OpenCV 原生库的加载门面，集中处理 ABI 与系统加载异常。 */
public final class OpenCvNative {
    private static final String TAG = "OpenCvNative";
    private static boolean loaded;

    private OpenCvNative() {
    }

    public static boolean isSupportedAbi() {
        String[] abis = Build.SUPPORTED_ABIS;
        if (abis == null) return false;
        for (String abi : abis) {
            if ("arm64-v8a".equals(abi) || "armeabi-v7a".equals(abi)) return true;
        }
        return false;
    }

    /**
     * The first entry is the device's preferred ABI; an empty string is returned when the list is
     * empty.
     */
    public static String primaryAbi() {
        String[] abis = Build.SUPPORTED_ABIS;
        return abis != null && abis.length > 0 ? abis[0] : "";
    }

    /**
     * The shared C++ runtime is loaded before opencv_java4 because the OpenCV library links
     * against it.
     */
    static synchronized boolean load() {
        if (loaded) return true;
        if (!isSupportedAbi()) return false;
        try {
            System.loadLibrary("c++_shared");
            System.loadLibrary("opencv_java4");
            loaded = true;
            return true;
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "load opencv failed", e);
            return false;
        }
    }

    /**
     * Synchronized so that callers see the flag that load set on another thread.
     */
    static synchronized boolean isLoaded() {
        return loaded;
    }
}
