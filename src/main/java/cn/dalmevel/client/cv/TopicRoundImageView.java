/*
 * Image view that clips its drawing to a rectangle with rounded corners of radius 24 pixels, using
 * the size captured at layout. Android versions before 4.3 get a software layer for the path
 * clipping.
 */
package cn.dalmevel.client.cv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

public class TopicRoundImageView extends AppCompatImageView {

    float width, height;

    public TopicRoundImageView(Context context) {
        this(context, null);
        configureLayer(context, null);
    }

    public TopicRoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        configureLayer(context, attrs);
    }

    public TopicRoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        configureLayer(context, attrs);
    }

    private void configureLayer(Context context, AttributeSet attrs) {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            //android版本低于4.3的处理
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        width = getWidth();
        // Size is cached at layout so onDraw can build the path from it. Before the first layout,
        // both values are 0.
        height = getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path path = new Path();

        // The path runs clockwise from the top edge. Each corner is a quadratic curve whose
        // control point is the view's own corner, with its ends r away along each edge. For a
        // 200×100 view, the straight top runs from x 24 to 176 and the right side from y 24 to 76.
        float r = 24;

        path.moveTo(r, 0);
        path.lineTo(width - r, 0);
        path.quadTo(width, 0, width, r);
        path.lineTo(width, height - r);
        path.quadTo(width, height, width - r, height);
        path.lineTo(r, height);
        path.quadTo(0, height, 0, height - r);
        path.lineTo(0, r);
        path.quadTo(0, 0, r, 0);
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
