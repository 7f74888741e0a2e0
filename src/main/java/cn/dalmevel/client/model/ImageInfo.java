package cn.dalmevel.client.model;

/**
 * One stored image of a question or an answer.
 */
public class ImageInfo {
    public String answerId;
    public String createTime;
    public String modifyTime;
    public String height;
    public String width;
    public String imageId;
    public String fileName;
    public String photoType;
    public String subjectId;
    public String remark;
    public String topicId;
    public String exDateTime;
}
