/*
 * Overlay that draws the face boxes of the latest result as outlines over the preview. Results come
 * from the camera or detection thread in a list the caller reuses, so the rects are copied under a
 * lock and the redraw is posted to the UI thread.
 */
package uni.face.uniplugin_face;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.camera2.params.Face;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class FaceView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<RectF> rects = new ArrayList<>();

    public FaceView(Context context) {
        super(context);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
    }

    public void onFaceDetect(Face[] faces, List<RectF> faceRects) {
        synchronized (rects) {
            rects.clear();
            if (faceRects != null) {
                for (RectF rect : faceRects) rects.add(new RectF(rect));
            }
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (rects) {
            for (RectF rect : rects) canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom, paint);
        }
    }
}
