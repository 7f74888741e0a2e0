/*
 * Displays a bitmap through an image matrix that layoutImage resets and the touch handlers then
 * change. Every fit, pinch and drag edits the one matrix, so a call to setImageBitmap,
 * setImageBitmapex or a resize discards any zoom and pan. f_Scale is tracked next to the matrix
 * because the reported sizes are derived from it, not read back from the matrix.
 */
package cn.dalmevel.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image the user zooms with two fingers and moves with one. setImageBitmap fits the image
 * into the view; setImageBitmapex shows it at its own size. getCurWidth/getCurHeight give the
 * size it is shown at.
 */
public class ZoomImageView extends ImageView {

    private Bitmap m_Bitmap;
    private final Matrix m_Matrix = new Matrix();
    /**
     * Kept in step with the matrix's scale by layoutImage and onScale.
     */
    private float f_Scale = 1;
    private boolean b_Fit = true;
    private ScaleGestureDetector m_ScaleDetector;
    /**
     * Last touch point, used to turn each move into a drag delta.
     */
    private float f_LastX, f_LastY;

    public ZoomImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        m_ScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // Scales compound, so a fit scale of 0.5 followed by a 1.5 pinch gives 0.75.
                f_Scale *= factor;
                m_Matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(m_Matrix);
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        m_Bitmap = bm;
        b_Fit = true;
        super.setImageBitmap(bm);
        layoutImage();
    }

    /** Shows the bitmap at its own size, centred. */
    public void setImageBitmapex(Bitmap bm) {
        m_Bitmap = bm;
        b_Fit = false;
        super.setImageBitmap(bm);
        layoutImage();
    }

    public Bitmap getCurrentBitmap() {
        return m_Bitmap;
    }

    public float getScale() {
        return f_Scale;
    }

    public float getCurWidth() {
        return m_Bitmap == null ? 0 : m_Bitmap.getWidth() * f_Scale;
    }

    public float getCurHeight() {
        return m_Bitmap == null ? 0 : m_Bitmap.getHeight() * f_Scale;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage();
    }

    private void layoutImage() {
        // Before the first layout the view has no size; onSizeChanged calls this again once it
        // does.
        if (m_Bitmap == null || getWidth() == 0 || getHeight() == 0)
            return;
        // For a 1080 x 1920 view and a 2160 x 1080 bitmap, min(0.5, 1.78) = 0.5, giving 1080 x 540
        // moved down by 690 to centre it.
        f_Scale = b_Fit ? Math.min((float) getWidth() / m_Bitmap.getWidth(), (float) getHeight() / m_Bitmap.getHeight()) : 1;
        m_Matrix.setScale(f_Scale, f_Scale);
        m_Matrix.postTranslate((getWidth() - m_Bitmap.getWidth() * f_Scale) / 2, (getHeight() - m_Bitmap.getHeight() * f_Scale) / 2);
        setImageMatrix(m_Matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        m_ScaleDetector.onTouchEvent(event);
        if (event.getPointerCount() == 1) {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // A single finger pans by the distance moved since the last event.
                m_Matrix.postTranslate(event.getX() - f_LastX, event.getY() - f_LastY);
                setImageMatrix(m_Matrix);
            }
            f_LastX = event.getX();
            f_LastY = event.getY();
        } else {
            // When the first finger lifts, the remaining one becomes the reference, so the next
            // one-finger move does not jump.
            int index = (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0) ? 1 : 0;
            f_LastX = event.getX(index);
            f_LastY = event.getY(index);
        }
        return true;
    }
}
