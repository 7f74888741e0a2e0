/*
 * Draws a circular percentage indicator. The constructor sizes its paints by screen density, and
 * setProgress stores the value and asks for a redraw. onDraw fits a ring into the view's centred
 * square, sweeps an arc clockwise from twelve o'clock, and centres the percent text inside it.
 */
package cn.dalmevel.client.paper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The score ring of a finished paper: a grey circle with a blue arc for the percentage and the
 * number in its middle. setProgress may be called from any thread.
 */
public class CompletedView extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * volatile so a value written off the UI thread is seen by onDraw on the UI thread.
     */
    private volatile int progress;

    public CompletedView(Context context) {
        this(context, null);
    }

    public CompletedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(8 * density);
        ringPaint.setColor(Color.parseColor("#E0E0E0"));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(8 * density);
        arcPaint.setColor(Color.parseColor("#4285F4"));
        textPaint.setColor(Color.parseColor("#4E4E4E"));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(20 * density);
    }

    /** The percentage, 0 to 100. */
    public void setProgress(int progress) {
        this.progress = progress;
        // postInvalidate, unlike invalidate, may be called from a non-UI thread.
        postInvalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = ringPaint.getStrokeWidth();
        // The stroke is drawn centred on the oval's path, so shrinking by one stroke width leaves
        // half a stroke of room on each side. For example, 200x150 at density 2 gives stroke 16,
        // size 134, and an oval from (33, 8) to (167, 142).
        float size = Math.min(getWidth(), getHeight()) - stroke;
        float left = (getWidth() - size) / 2;
        float top = (getHeight() - size) / 2;
        oval.set(left, top, left + size, top + size);
        canvas.drawArc(oval, 0, 360, false, ringPaint);
        // A start angle of -90 is the top, and the sweep is progress * 3.6 degrees; 25 gives 90
        // degrees, a quarter ring.
        canvas.drawArc(oval, -90, progress * 360f / 100, false, arcPaint);
        // ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline down until the text's vertical middle sits at the view's centre.
        canvas.drawText(progress + "%", getWidth() / 2f, getHeight() / 2f - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }
}
