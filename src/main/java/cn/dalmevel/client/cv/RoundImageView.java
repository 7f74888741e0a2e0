/*
 * Image view that clips its drawing to a circle whose diameter is the view's width. On Android
 * versions before 4.3, it switches to a software layer, which path clipping needs there.
 */
package cn.dalmevel.client.cv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

public class RoundImageView extends AppCompatImageView {
    float width, height;

    /**
     * Constructors chain down to the three-argument one, and each level calls configureLayer on
     * the way back. Every call sets the same layer type.
     */
    public RoundImageView(Context context) {
        this(context, null);
        configureLayer(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        configureLayer(context, attrs);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configureLayer(context, attrs);
    }

    private void configureLayer(Context context, AttributeSet attrs) {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        width = getWidth();
        height = getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Views with a width under 12 or a height of 12 or less draw unclipped. The circle is
        // centred at (width/2, width/2) with radius width/2, so a 100×100 view gets a circle at
        // (50, 50) of radius 50. Height plays no part in the circle.
        if (width >= 12 && height > 12) {
            Path clippath = new Path();
            float rad = width / 2;
            clippath.addCircle(rad, rad, rad, Path.Direction.CCW);
            // The clip is set before super.onDraw, so the image itself is drawn only inside the
            // circle.
            canvas.clipPath(clippath);
        }
        super.onDraw(canvas);
    }
}
