package cn.dalmevel.client;

import java.util.ArrayList;
import java.util.List;

import cn.dalmevel.client.model.ImageInfo;

/**
 * A wrong or a right answer of a question: its text and its photos.
 */
public class AnswerRecord {
    public String text;
    public List<ImageInfo> images = new ArrayList<ImageInfo>();
}
