package cn.dalmevel.client.kankan.wheel.widget;

/**
 * Wheel scrolled listener interface.
 * wheel滚动
 */
public interface OnWheelScrollListener 
{
    /**
     * Callback method to be invoked when scrolling started. 拖动滚动条之前
     * @param wheel the wheel view whose state has changed.
     */
    void onScrollingStarted(WheelView wheel);
    
    /**
     * Callback method to be invoked when scrolling ended. 拖动滚动条之后
     * @param wheel the wheel view whose state has changed.
     */
    void onScrollingFinished(WheelView wheel);
}
