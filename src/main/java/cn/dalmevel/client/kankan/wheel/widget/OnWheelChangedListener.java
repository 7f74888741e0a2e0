package cn.dalmevel.client.kankan.wheel.widget;

/**
 * Wheel changed listener interface.
 * wheel改变监听
 */
public interface OnWheelChangedListener 
{
    /**
     * Callback method to be invoked when current item changed 当前区域改变回调
     * @param wheel the wheel view whose state has changed
     * @param oldValue the old value of current item
     * @param newValue the new value of current item
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
