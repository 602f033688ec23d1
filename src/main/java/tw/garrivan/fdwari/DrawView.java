package tw.garrivan.fdwari;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * The overlay over the camera preview: a guide frame for the shipment document, 16:9 when
 * MainActivity.is_w16h9 is set, else 4:3, centred and as large as the view allows.
 */
public class DrawView extends View {
    /**
     * One Paint is shared by every draw, so onDraw allocates nothing.
     */
    private final Paint paint = new Paint();

    public DrawView(Context context) {
        super(context);
        paint.setColor(Color.YELLOW);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Worked example for a 1000x600 view. At 16:9, w=900 and h=506.25, which fits under 540.
        // At 4:3, h=675 is over 540, so h=540, w=720, left=140 and top=30.
        float ratio = MainActivity.is_w16h9 ? 16f / 9f : 4f / 3f;
        float w = getWidth() * 0.9f;
        float h = w / ratio;
        if (h > getHeight() * 0.9f) {
            h = getHeight() * 0.9f;
            w = h * ratio;
        }
        float left = (getWidth() - w) / 2;
        float top = (getHeight() - h) / 2;
        canvas.drawRect(left, top, left + w, top + h, paint);
    }
}
