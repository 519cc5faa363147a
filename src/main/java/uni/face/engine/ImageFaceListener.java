/*
 * Receives detected face rectangles in source-image pixels, along with the source size and the
 * mirroring flag.
 */
package uni.face.engine;

import android.graphics.RectF;

import java.util.List;

/** 人脸检测结果回调。 */
public interface ImageFaceListener {
    void onFaces(List<RectF> rectsInSourcePx,
                 int sourceWidth,
                 int sourceHeight,
                 boolean mirrored);
}
