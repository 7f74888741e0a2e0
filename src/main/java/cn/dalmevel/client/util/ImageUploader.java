package cn.dalmevel.client.util;

import cn.dalmevel.client.db.DBTool;

/**
 * What this device holds of a class: the number of its questions kept locally.
 */
public class ImageUploader {
    public static ImageUploader instance = new ImageUploader();

    public String getLocalState(String classId) {
        return String.valueOf(DBTool.FindSubjectClass(classId));
    }
}
