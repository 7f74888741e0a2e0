package cn.dalmevel.client.cropper.frame.edge;

import android.graphics.RectF;

/**
 * The four edges of the one crop window: LEFT and RIGHT hold an x, TOP and BOTTOM a y.
 */
public enum CropEdge {
    LEFT, TOP, RIGHT, BOTTOM;

    /** The window is never narrower or lower than this. */
    public static final int MIN_CROP_LENGTH_PX = 40;

    private float coordinate;

    public void setCoordinate(float coordinate) {
        this.coordinate = coordinate;
    }

    public float getCoordinate() {
        return coordinate;
    }

    public static float getWidth() {
        return RIGHT.coordinate - LEFT.coordinate;
    }

    public static float getHeight() {
        return BOTTOM.coordinate - TOP.coordinate;
    }

    /**
     * Moves this edge to the touch point: snapped onto the image border within snapRadius, kept
     * inside the image and at least MIN_CROP_LENGTH_PX from the opposite edge.
     */
    public void adjustCoordinate(float x, float y, RectF imageRect, float snapRadius) {
        switch (this) {
            case LEFT:
                coordinate = clamp(snap(x, imageRect.left, snapRadius), imageRect.left, RIGHT.coordinate - MIN_CROP_LENGTH_PX);
                break;
            case RIGHT:
                coordinate = clamp(snap(x, imageRect.right, snapRadius), LEFT.coordinate + MIN_CROP_LENGTH_PX, imageRect.right);
                break;
            case TOP:
                coordinate = clamp(snap(y, imageRect.top, snapRadius), imageRect.top, BOTTOM.coordinate - MIN_CROP_LENGTH_PX);
                break;
            default:
                coordinate = clamp(snap(y, imageRect.bottom, snapRadius), TOP.coordinate + MIN_CROP_LENGTH_PX, imageRect.bottom);
                break;
        }
    }

    /** Sets this edge from the others so that width / height equals aspectRatio. */
    public void adjustCoordinate(float aspectRatio) {
        switch (this) {
            case LEFT:
                coordinate = RIGHT.coordinate - getHeight() * aspectRatio;
                break;
            case RIGHT:
                coordinate = LEFT.coordinate + getHeight() * aspectRatio;
                break;
            case TOP:
                coordinate = BOTTOM.coordinate - getWidth() / aspectRatio;
                break;
            default:
                coordinate = TOP.coordinate + getWidth() / aspectRatio;
                break;
        }
    }

    private static float snap(float value, float border, float snapRadius) {
        return Math.abs(value - border) <= snapRadius ? border : value;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
