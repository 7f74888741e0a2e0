/*
 * Scroll view whose measured height never exceeds a cap of 300 dp. Shorter content keeps its own
 * height, and longer content scrolls inside the cap.
 */
package cn.dalmevel.client.cv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import cn.dalmevel.client.AppUtils;

public class MaxHeightScrollView extends ScrollView {
    private int maxHeight = AppUtils.dpToPx(300, getResources().getDisplayMetrics().density);

    public MaxHeightScrollView(Context context) {
        this(context, null);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is replaced by an AT_MOST spec of maxHeight, whatever room the
        // parent offers.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
    }

}
