package live.fantag.fantagcapture.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Progress ring of the record button: a faint full circle with an arc over it that grows
 * clockwise from the top, e.g. a value of 25 covers the first quarter.
 */
public class PieProgressview extends View {

    public int value;
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();

    public PieProgressview(Context context) {
        this(context, null);
    }

    public PieProgressview(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 4 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        setRingProgressColor(Color.WHITE);
    }

    /**
     * Sets the progress in percent; values outside 0..100 are held at the nearest end.
     */
    public void setValue(int value) {
        this.value = Math.max(0, Math.min(100, value));
        invalidate();
    }

    /**
     * The arc takes the color and the track the same color at a quarter of its alpha.
     */
    public void setRingProgressColor(int color) {
        ringPaint.setColor(color);
        trackPaint.setColor(Color.argb(Color.alpha(color) / 4, Color.red(color), Color.green(color), Color.blue(color)));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = ringPaint.getStrokeWidth() / 2;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawOval(bounds, trackPaint);
        if (value > 0) {
            canvas.drawArc(bounds, -90, 360f * value / 100, false, ringPaint);
        }
    }
}
