package cn.dalmevel.client;

/**
 * One reply (a picture or a voice clip) to the item sid, as given to RelayShowActivity.
 */
public class ReplyItem {
    public String sid;
    public String time;
    public String headImage;
    public String name;
    public String type;
    public String fileName;
}
