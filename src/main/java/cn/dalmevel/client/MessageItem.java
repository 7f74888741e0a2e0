/*
 * Holds one system message: its text, type, picture fields, creation time and whether it was read.
 */
package cn.dalmevel.client;

import java.util.Date;

/**
 * A system message of /if/getmessagelistnew.
 */
public class MessageItem {
    public String id;
    public String comment;
    public String messageType;
    public String interval;
    public String picName;
    public String picHead;
    public String userType;
    public Date createdAt;
    public boolean read;
}
