package cn.dalmevel.client.tool;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A menu that slides in from the left beside the content: its one child holds the menu and then
 * the content, which is as wide as the screen.
 */
public class SlidingMenu extends HorizontalScrollView {

    private boolean open;

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
    }

    public boolean GetOpenState() {
        return open;
    }

    public void toggle() {
        open = !open;
        smoothScrollTo(open ? 0 : getMenuWidth(), 0);
    }

    private int getMenuWidth() {
        return getChildCount() > 0 && ((android.view.ViewGroup) getChildAt(0)).getChildCount() > 0
                ? ((android.view.ViewGroup) getChildAt(0)).getChildAt(0).getWidth() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() > 0 && ((android.view.ViewGroup) getChildAt(0)).getChildCount() > 1)
            ((android.view.ViewGroup) getChildAt(0)).getChildAt(1).getLayoutParams().width =
                    MeasureSpec.getSize(widthMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed && !open)
            scrollTo(getMenuWidth(), 0);
    }
}
