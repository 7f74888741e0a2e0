package cn.dalmevel.client.kankan.wheel.widget;

/**
 * Wheel clicked listener interface. 点击wheel某个区域
 *
 */
public interface OnWheelClickedListener 
{
    /**
     * Callback method to be invoked when current item clicked
     * @param wheel the wheel view
     * @param itemIndex the index of clicked item
     */
    void onItemClicked(WheelView wheel, int itemIndex);
}
