/*
 * Constants that tie together the bundled asset path, the cached model file name and the engine
 * name and version a downloaded manifest must declare.
 */
package uni.face.engine;

/** 内部引擎版本常量。 */
public final class EngineVersions {
    public static final String ENGINE_NAME = "opencv-yunet";
    public static final String ENGINE_VERSION = "4.12.0";
    public static final String ASSET_DIR = "face";
    public static final String MODEL_FILE = "face_detection_yunet_2023mar.onnx";
    /**
     * Resolves to face/face_detection_yunet_2023mar.onnx inside the app assets.
     */
    public static final String ASSET_MODEL = ASSET_DIR + "/" + MODEL_FILE;
    public static final String ASSET_MANIFEST = ASSET_DIR + "/manifest.json";

    private EngineVersions() {
    }
}
