/*
 * Contract for a face detector: prepare readies the model and reports through a DownloadListener,
 * while detection results from frames or bitmaps arrive through the ImageFaceListener registered
 * with setListener.
 */
package uni.face.engine;

import android.graphics.Bitmap;
import android.view.Surface;

/** uni-face 的最小内部能力接口，屏蔽 YuNet 与 OpenCV 实现细节。 */
public interface Engine {
    /** 加载内置模型并可选下载升级包。 */
    void prepare(PrepareRequest request, DownloadListener listener);

    /** 打开用于分析的取景 Surface。 */
    Surface openAnalysis(int width, int height);

    /** 设置取景帧的旋转角度和是否前置摄像头。 */
    void setFrameTransform(int rotationDegrees, boolean frontCamera);

    /** 识别图片中的人脸。 */
    void detectBitmap(Bitmap bitmap);

    void setListener(ImageFaceListener listener);

    boolean isReady();

    String thirdPartyStatus();

    void cancel();

    void release();
}
