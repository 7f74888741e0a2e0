package cn.dalmevel.client.kankan.wheel.widget;

/**
 * Adapter interface for wheel 适配器接口
 */
public interface WheelAdapter
{
    
    /**
     * Gets items count 获取区域总数
     * @return the count of wheel items
     */
    public int getItemsCount();
    
    /**
     * Gets a wheel item by index. 获取索引列表项
     * @param index the item index
     * @return the wheel item text or null
     */
    public String getItem(int index);
    
    /**
     * Gets maximum item length. 获取区域最大长度
     * It is used to determine the wheel width.
     * If -1 is returned there will be used the default wheel width.
     * 
     * @return the maximum item length or -1
     */
    public int getMaximumLength();
}
