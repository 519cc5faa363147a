/*
 * Callback for model preparation: onStart comes first, then throttled onProgress during a
 * download, then onSuccess or onError; every code passed to onError is one of the CODE_ constants
 * below.
 */
package uni.face.engine;

/**
 * 模型下载回调。下载并不是强制阻塞能力：
 * 它仅用于获取可选模型包，内置模型始终可立即使用。
 */
public interface DownloadListener {
    String CODE_ABI = "abi";
    String CODE_NETWORK = "network";
    String CODE_CHECKSUM = "checksum";
    String CODE_UNZIP = "unzip";
    String CODE_DISK = "disk";
    String CODE_CANCELLED = "cancelled";
    String CODE_LOAD = "load";

    void onStart(String version, String abi);

    void onProgress(String version, long downloaded, long total, int percent);

    /** local=true 表示使用本地已有模型成功。 */
    void onSuccess(String version, boolean local);

    void onError(String version, String code, String message);
}
