/*
 * Builds the Paint objects that draw the crop window's border, guidelines, dimmed overlay and
 * corner marks. Each call returns a new Paint, so a caller can change one without affecting the
 * others. Where resources are read, stroke widths come from dimension resources.
 */
package cn.dalmevel.client.cropper.util;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;

import cn.dalmevel.client.R;

/**
 * The paints of the crop window.
 */
public class PaintFactory {

    public static Paint newBorderPaint(Resources resources) {
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#AAFFFFFF"));
        // getDimension returns pixels already scaled for the screen density.
        paint.setStrokeWidth(resources.getDimension(R.dimen.border_thickness));
        paint.setStyle(Paint.Style.STROKE);
        return paint;
    }

    public static Paint newGuidelinePaint(Resources resources) {
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#AAFFFFFF"));
        // A fixed width of 1 pixel, not scaled by density.
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);
        return paint;
    }

    public static Paint newOverlayPaint(Resources resources) {
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#B0000000"));
        // FILL paints whole areas rather than outlines.
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    public static Paint newCornerPaint(Resources resources) {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(resources.getDimension(R.dimen.corner_thickness));
        paint.setStyle(Paint.Style.STROKE);
        return paint;
    }
}
