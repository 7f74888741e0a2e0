package cn.dalmevel.client;

/**
 * A class (subject book) of a child, as the /if/ class endpoints give it.
 */
public class ClassItem {
    public String id;
    public String name;
    public String course;
    public String image;
    public String childrenId;
    public String sendNotice;
    public String archive;
    public String createdAt;
    public String gradeXq;
    public String gradeXj;
    public String classData;
    public String ownerId;
    public String note;
    public int count;
    public int masterCount;
    public int limit;
    public int replied;
    public String localState;
}
