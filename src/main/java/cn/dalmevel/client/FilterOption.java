package cn.dalmevel.client;

/**
 * A label, source, knowledge point or topic type of one class, as a filter choice.
 */
public class FilterOption {
    public String id;
    public String name;
    public String cid;
    public String count;
    public String childId;
    public String classId;
}
