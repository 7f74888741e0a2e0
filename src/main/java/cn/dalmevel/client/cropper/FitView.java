/*
 * Draws a rectangular crop window over an ImageView. The window's four edge coordinates are kept
 * on the CropEdge constants. initCropWindow sets them on every layout, and the draw helpers read
 * them back. onDraw paints the dimming overlay outside the window first, then the centre
 * guidelines, then the border, so the border ends up on top. A drag runs through selectHandler,
 * moveSelectedHandler and releaseHandler in that order, and all three share activeHandler and
 * touchOffset. The aspect-ratio settings change how a drag resizes the window, and setting them
 * triggers a new layout, which recentres the window.
 */
package cn.dalmevel.client.cropper;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.dalmevel.client.R;
import cn.dalmevel.client.cropper.frame.edge.CropEdge;
import cn.dalmevel.client.cropper.frame.handle.CropHandler;
import cn.dalmevel.client.cropper.util.CropHandlerUtils;
import cn.dalmevel.client.cropper.util.PaintFactory;

public class FitView extends ImageView {
    private float touchX = 0;
    private float touchY = 0;
    public boolean fitToScreen = false;

    private static final String TAG = "cn.dalmevel.client.cropper.FitView";
    // 请不要更改这些常量的值。他们是用来决定辅助线的显示情况。
    public static final int GUIDELINES_OFF = 0;
    public static final int GUIDELINES_ON = 1;
    public static final int GUIDELINES_ON_TOUCH = 2;
    @NonNull
    private RectF cropRect = new RectF();
    @NonNull
    private PointF touchOffset = new PointF();

    /**
     * Edge or corner currently being dragged, or null when no drag is in progress. It also decides
     * whether GUIDELINES_ON_TOUCH shows the guidelines.
     */
    private CropHandler activeHandler;
    private boolean fixedAspectRatio;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private int guidelinesMode = GUIDELINES_ON_TOUCH;
    // 画笔以及它的参数
    private Paint overlayPaint;
    private Paint borderPaint;
    private float borderThickness;
    private Paint cornerPaint;
    private float cornerThickness;
    private float cornerLength;
    private Paint guidelinePaint;
    // 拖动和指点捕捉半径以像素为单位表示
    private float targetRadius;
    private float snapRadius;

    public FitView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public FitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public FitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(@NonNull Context context, @Nullable AttributeSet attrs) {
        // Attributes are read by index into the CropImageView styleable array. The array is
        // recycled right after reading, so every value needed later is copied into a field first.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CropImageView, 0, 0);
        // The guideline mode is always forced to GUIDELINES_ON_TOUCH here, whatever the XML says.
        guidelinesMode = GUIDELINES_ON_TOUCH;
        fixedAspectRatio = ta.getBoolean(2, false);
        aspectRatioX = ta.getInteger(0, 1);
        aspectRatioY = ta.getInteger(1, 1);
        ta.recycle();
        Resources res = context.getResources();
        // Paints and sizes are loaded once and reused on every draw. getDimension returns pixels
        // already scaled for the screen density.
        borderPaint = PaintFactory.newBorderPaint(res);
        guidelinePaint = PaintFactory.newGuidelinePaint(res);
        overlayPaint = PaintFactory.newOverlayPaint(res);
        cornerPaint = PaintFactory.newCornerPaint(res);
        targetRadius = res.getDimension(R.dimen.target_radius);
        snapRadius = res.getDimension(R.dimen.snap_radius);
        borderThickness = res.getDimension(R.dimen.border_thickness);
        cornerThickness = res.getDimension(R.dimen.corner_thickness);
        cornerLength = res.getDimension(R.dimen.corner_length);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Every layout pass rebuilds the bounds and recentres the window. Any size the user
        // dragged to is therefore lost whenever layout runs again, including after
        // setFixedAspectRatio or setAspectRatio.
        cropRect = new RectF(0, 0, right - left, bottom - top);
        initCropWindow(cropRect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The superclass draws the image first, and the crop decorations are painted over it.
        super.onDraw(canvas);
        drawOverlay(canvas);
        drawGuidelines(canvas);
        drawBorder(canvas);
    }

    public void setGuidelines(int mode) {
        // Only a redraw is needed, because the mode affects drawing and not the window's position.
        guidelinesMode = mode;
        invalidate();
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        fixedAspectRatio = fixAspectRatio;
        // Requesting layout recentres the window through onLayout, so the new ratio rule starts
        // from a fresh window.
        requestLayout();
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        // Zero is rejected because getTargetAspectRatio divides by aspectRatioY.
        if (aspectRatioX <= 0 || aspectRatioY <= 0) {
            throw new IllegalArgumentException(
                    "Cannot set aspect ratio value to a number less than or equal to 0.");
        }

        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;

        // A new ratio only matters while the ratio is fixed, so layout is requested only then.
        // Otherwise the stored values simply wait until fixing is switched on.
        if (fixedAspectRatio) {
            requestLayout();
        }
    }

    /**
     * Finds where the drawable actually appears inside the view from the image matrix. Intrinsic
     * size times scale gives the displayed size, the translation gives its top-left corner, and
     * both are clamped to the view. For a 1000×500 drawable with scale 0.5 and translation (0,
     * 125) in a 500×500 view, this gives left 0, top 125, right 500, bottom 375. With no drawable,
     * an empty rectangle is returned.
     */
    private RectF getBitmapRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return new RectF();
        }

        // 获取图片的边界
        float[] matrixValues = new float[9];
        getImageMatrix().getValues(matrixValues);

        // 根据图片的拉伸，缩放，以及它的属性计算比例.
        float scaleX = matrixValues[Matrix.MSCALE_X];
        float scaleY = matrixValues[Matrix.MSCALE_Y];

        // 得到基于适应的图片的拉申后的图片的矩形图
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];

        int drawableIntrinsicWidth = drawable.getIntrinsicWidth();
        int drawableIntrinsicHeight = drawable.getIntrinsicHeight();

        int drawableDisplayWidth = Math.round(drawableIntrinsicWidth * scaleX);
        int drawableDisplayHeight = Math.round(drawableIntrinsicHeight * scaleY);

        // Negative translations are raised to 0, and the far edges are capped at the view's width
        // and height.
        float left = Math.max(transX, 0);
        float top = Math.max(transY, 0);
        float right = Math.min(left + drawableDisplayWidth, getWidth());
        float bottom = Math.min(top + drawableDisplayHeight, getHeight());

        return new RectF(left, top, right, bottom);
    }

    /**
     * Centres a 288-pixel square on half of the rectangle's right and bottom values. For right
     * 1080 and bottom 1920, the edges become left 396, right 684, top 816 and bottom 1104.
     */
    private void initCropWindow(@NonNull RectF imageRect) {
        // 裁剪窗默认居中，边长 288 像素
        CropEdge.LEFT.setCoordinate(imageRect.right / 2 - 144);
        CropEdge.TOP.setCoordinate(imageRect.bottom / 2 - 144);
        CropEdge.RIGHT.setCoordinate(imageRect.right / 2 + 144);
        CropEdge.BOTTOM.setCoordinate(imageRect.bottom / 2 + 144);
    }

    /**
     * Four bands tile the area outside the window without overlapping: full-width strips above and
     * below it, then left and right strips spanning only the window's height. No spot is dimmed
     * twice.
     */
    private void drawOverlay(@NonNull Canvas canvas) {
        RectF rect = cropRect;
        float left = CropEdge.LEFT.getCoordinate();
        float top = CropEdge.TOP.getCoordinate();
        float right = CropEdge.RIGHT.getCoordinate();
        float bottom = CropEdge.BOTTOM.getCoordinate();

        // 画出裁剪窗以外的遮罩
        canvas.drawRect(rect.left, rect.top, rect.right, top, overlayPaint);
        canvas.drawRect(rect.left, bottom, rect.right, rect.bottom, overlayPaint);
        canvas.drawRect(rect.left, top, left, bottom, overlayPaint);
        canvas.drawRect(right, top, rect.right, bottom, overlayPaint);
    }

    /**
     * Draws one vertical and one horizontal line through the window's centre. The centre is taken
     * as the left or top edge plus half of CropEdge's width or height.
     */
    private void drawGuidelines(@NonNull Canvas canvas) {
        if (!shouldDrawGuidelines()) {
            return;
        }

        float left = CropEdge.LEFT.getCoordinate();
        float top = CropEdge.TOP.getCoordinate();
        float right = CropEdge.RIGHT.getCoordinate();
        float bottom = CropEdge.BOTTOM.getCoordinate();

        // 画垂直中线
        float centerX = left + CropEdge.getWidth() / 2;
        canvas.drawLine(centerX, top, centerX, bottom, guidelinePaint);

        // 画水平中线
        float centerY = top + CropEdge.getHeight() / 2;
        canvas.drawLine(left, centerY, right, centerY, guidelinePaint);
    }

    private void drawBorder(@NonNull Canvas canvas) {
        canvas.drawRect(CropEdge.LEFT.getCoordinate(), CropEdge.TOP.getCoordinate(), CropEdge.RIGHT.getCoordinate(), CropEdge.BOTTOM.getCoordinate(), borderPaint);
    }

    private void drawCorners(@NonNull Canvas canvas) {
        CropEdge.LEFT.getCoordinate();
        CropEdge.TOP.getCoordinate();
        CropEdge.RIGHT.getCoordinate();
        CropEdge.BOTTOM.getCoordinate();

        float lineThickness = cornerThickness;
        float borderThickness = this.borderThickness;
    }

    // 实用程序方法
    private boolean shouldDrawGuidelines() {
        // Because && binds tighter than ||, this is true for GUIDELINES_ON at all times and
        // for GUIDELINES_ON_TOUCH only while a handler is active. GUIDELINES_OFF and any other value
        // give false.
        return guidelinesMode == GUIDELINES_ON ||
                guidelinesMode == GUIDELINES_ON_TOUCH && activeHandler != null;
    }

    private float getTargetAspectRatio() {
        // The cast to float comes before the division so the fraction is kept: 4 and 3 give 1.333
        // rather than integer 1.
        return (float) aspectRatioX / aspectRatioY;
    }

    //  触摸事件处理
    private void selectHandler(float x, float y) {
        final float l = CropEdge.LEFT.getCoordinate();
        final float t = CropEdge.TOP.getCoordinate();
        final float r = CropEdge.RIGHT.getCoordinate();
        final float b = CropEdge.BOTTOM.getCoordinate();
        // CropHandlerUtils picks the edge or corner lying within targetRadius of the touch. A null
        // result means the touch missed every handle, and nothing is selected.
        activeHandler = CropHandlerUtils.getPressedHandler(x, y, l, t, r, b, targetRadius);
        if (activeHandler != null) {
            // The offset is computed only on a hit. A redraw is requested so that GUIDELINES_ON_TOUCH
            // can show the guidelines during the drag.
            CropHandlerUtils.computeOffset(activeHandler, x, y, l, t, r, b, touchOffset);
            invalidate();
        }
    }

    private void releaseHandler() {
        // Redraws only if something was selected, so releasing a touch that missed causes no
        // invalidate.
        if (activeHandler != null) {
            activeHandler = null;
            invalidate();
        }
    }

    private void moveSelectedHandler(float x, float y) {
        // A move that follows no successful selectHandler does nothing.
        if (activeHandler == null) {
            return;
        }

        // 调整为触摸的偏移量。
        x += touchOffset.x;
        y += touchOffset.y;

        // Fixed-ratio mode also passes the target ratio to the handler. Both paths hand over
        // cropRect and snapRadius as the bounds for the resize.
        if (fixedAspectRatio) {
            activeHandler.updateFixedRatioCropWindow(x, y, getTargetAspectRatio(), cropRect, snapRadius);
        } else {
            activeHandler.updateCropWindow(x, y, cropRect, snapRadius);
        }

        invalidate();
    }
}
