package cn.dalmevel.client.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Reads image files.
 */
public class ImageTool {

    /** The image file as a Bitmap, or null when it can't be read. */
    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
