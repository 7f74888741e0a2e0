package cn.dalmevel.client.tool;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scroll container around a question page (its WebView zooms by itself).
 */
public class ZoomScrollLayout extends ScrollView {

    public ZoomScrollLayout(Context context) {
        super(context);
    }

    public ZoomScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
