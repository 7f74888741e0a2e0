/*
 * Turns a drag of one handle into new crop edge coordinates. updateCropWindow moves the edges the
 * handle holds, and updateFixedRatioCropWindow then makes a second edge follow the aspect ratio.
 * CENTER shifts all four edges instead. The edge positions live in the shared CropEdge constants,
 * so every call reads and writes the same window.
 */
package cn.dalmevel.client.cropper.frame.handle;

import android.graphics.RectF;

import cn.dalmevel.client.cropper.frame.edge.CropEdge;

/**
 * What a drag of the crop window holds: a corner moves two edges, a side one, CENTER moves the
 * whole window.
 */
public enum CropHandler {
    /**
     * The first argument is the top or bottom edge and the second is the left or right edge. A
     * side passes null for the edge it leaves alone, and CENTER holds neither.
     */
    TOP_LEFT(CropEdge.TOP, CropEdge.LEFT),
    TOP_RIGHT(CropEdge.TOP, CropEdge.RIGHT),
    BOTTOM_LEFT(CropEdge.BOTTOM, CropEdge.LEFT),
    BOTTOM_RIGHT(CropEdge.BOTTOM, CropEdge.RIGHT),
    LEFT(null, CropEdge.LEFT),
    TOP(CropEdge.TOP, null),
    RIGHT(null, CropEdge.RIGHT),
    BOTTOM(CropEdge.BOTTOM, null),
    CENTER(null, null);

    private final CropEdge horizontalEdge;
    private final CropEdge verticalEdge;

    CropHandler(CropEdge horizontalEdge, CropEdge verticalEdge) {
        this.horizontalEdge = horizontalEdge;
        this.verticalEdge = verticalEdge;
    }

    /**
     * A corner moves both of its edges, the top or bottom one first. Each edge receives the touch
     * point, the image bounds and the snap radius and sets its own coordinate.
     */
    public void updateCropWindow(float x, float y, RectF imageRect, float snapRadius) {
        if (this == CENTER) {
            moveWindow(x, y, imageRect);
            return;
        }
        if (horizontalEdge != null)
            horizontalEdge.adjustCoordinate(x, y, imageRect, snapRadius);
        if (verticalEdge != null)
            verticalEdge.adjustCoordinate(x, y, imageRect, snapRadius);
    }

    /** As updateCropWindow, then the edge across from the dragged one keeps width / height. */
    public void updateFixedRatioCropWindow(float x, float y, float targetAspectRatio, RectF imageRect, float snapRadius) {
        if (this == CENTER) {
            moveWindow(x, y, imageRect);
            return;
        }
        // A corner or a left/right side moves its left or right edge by the touch, then recomputes
        // its top or bottom edge from the ratio. A left or right side has no such edge, so BOTTOM
        // follows instead.
        if (verticalEdge != null) {
            verticalEdge.adjustCoordinate(x, y, imageRect, snapRadius);
            (horizontalEdge != null ? horizontalEdge : CropEdge.BOTTOM).adjustCoordinate(targetAspectRatio);
        }
        else {
            // Reached only by TOP and BOTTOM: that edge follows the touch and RIGHT is recomputed
            // from the ratio.
            horizontalEdge.adjustCoordinate(x, y, imageRect, snapRadius);
            CropEdge.RIGHT.adjustCoordinate(targetAspectRatio);
        }
    }

    /** Centres the window on (x, y), kept inside the image. */
    private static void moveWindow(float x, float y, RectF imageRect) {
        // Width and height are read before any edge is set, so the window keeps its size while it
        // moves.
        float width = CropEdge.getWidth();
        float height = CropEdge.getHeight();
        // Clamps the centred left into [imageRect.left, imageRect.right - width]. For example,
        // with image 0..100, width 40 and x 90: 90 - 20 = 70, min(60, 70) = 60, max(0, 60) = 60,
        // so the window spans 60..100. When the window is wider than the image, max wins and left
        // sits at imageRect.left.
        float left = Math.max(imageRect.left, Math.min(imageRect.right - width, x - width / 2));
        float top = Math.max(imageRect.top, Math.min(imageRect.bottom - height, y - height / 2));
        CropEdge.LEFT.setCoordinate(left);
        CropEdge.RIGHT.setCoordinate(left + width);
        CropEdge.TOP.setCoordinate(top);
        CropEdge.BOTTOM.setCoordinate(top + height);
    }
}
