/*
 * Hit-tests a touch against the crop window and measures its offset from the held point.
 * getPressedHandler picks the handle under the touch. computeOffset, given that handle and the
 * same edges, writes how far the touch sits from it. Corners win over sides and sides over the
 * inside; a touch outside everything yields null.
 */
package cn.dalmevel.client.cropper.util;

import android.graphics.PointF;

import cn.dalmevel.client.cropper.frame.handle.CropHandler;

/**
 * Finds which part of the crop window a touch holds, and how far the touch is from it.
 */
public class CropHandlerUtils {

    /** The corner within targetRadius, else the side, else CENTER inside the window, else null. */
    public static CropHandler getPressedHandler(float x, float y, float left, float top, float right, float bottom,
            float targetRadius) {
        CropHandler nearest = null;
        float nearestDistance = Float.MAX_VALUE;
        float[][] corners = {{left, top}, {right, top}, {left, bottom}, {right, bottom}};
        CropHandler[] handlers = {CropHandler.TOP_LEFT, CropHandler.TOP_RIGHT, CropHandler.BOTTOM_LEFT,
                CropHandler.BOTTOM_RIGHT};
        // Keeps the closest corner. The strict < lets the earlier corner in the order TL, TR, BL,
        // BR win ties, as on a window too small to tell its corners apart.
        for (int i = 0; i < corners.length; i++) {
            float distance = (float) Math.hypot(x - corners[i][0], y - corners[i][1]);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = handlers[i];
            }
        }
        // Example: window 100..300 by 100..200, radius 20. A touch at (110, 105) is about 11.2
        // from TOP_LEFT, so TOP_LEFT is chosen. A touch at (200, 110) is over 100 from every
        // corner and falls through to the side checks.
        if (nearestDistance <= targetRadius)
            return nearest;
        // Side checks need the touch strictly between the other two edges. On a window shorter
        // than two radii, a touch can be near top and bottom at once; TOP is tested first so it
        // wins, and likewise LEFT wins over RIGHT.
        if (x > left && x < right && Math.abs(y - top) <= targetRadius)
            return CropHandler.TOP;
        if (x > left && x < right && Math.abs(y - bottom) <= targetRadius)
            return CropHandler.BOTTOM;
        if (Math.abs(x - left) <= targetRadius && y > top && y < bottom)
            return CropHandler.LEFT;
        if (Math.abs(x - right) <= targetRadius && y > top && y < bottom)
            return CropHandler.RIGHT;
        // The inside test includes the edges themselves, and it is reached only when no corner or
        // side lies within targetRadius.
        if (x >= left && x <= right && y >= top && y <= bottom)
            return CropHandler.CENTER;
        return null;
    }

    /** out = the handled point minus the touch point. */
    public static void computeOffset(CropHandler handler, float x, float y, float left, float top, float right,
            float bottom, PointF out) {
        float edgeX = 0;
        float edgeY = 0;
        // handler must not be null, since switching on a null enum throws NullPointerException.
        // CENTER falls to default and measures to the window's middle.
        switch (handler) {
            case TOP_LEFT:
                edgeX = left - x;
                edgeY = top - y;
                break;
            case TOP_RIGHT:
                edgeX = right - x;
                edgeY = top - y;
                break;
            case BOTTOM_LEFT:
                edgeX = left - x;
                edgeY = bottom - y;
                break;
            case BOTTOM_RIGHT:
                edgeX = right - x;
                edgeY = bottom - y;
                break;
            // Sides leave the other axis at 0, so only their own axis gets an offset.
            case LEFT:
                edgeX = left - x;
                break;
            case TOP:
                edgeY = top - y;
                break;
            case RIGHT:
                edgeX = right - x;
                break;
            case BOTTOM:
                edgeY = bottom - y;
                break;
            default:
                // Example: window 100..300 by 100..200, touch (180, 160), so out = (200 - 180, 150
                // - 160) = (20, -10). Adding out to a later touch gives the point the handle is
                // held at.
                edgeX = (left + right) / 2 - x;
                edgeY = (top + bottom) / 2 - y;
                break;
        }
        out.x = edgeX;
        out.y = edgeY;
    }
}
