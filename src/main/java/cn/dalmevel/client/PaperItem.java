package cn.dalmevel.client;

import java.util.ArrayList;
import java.util.List;

import cn.dalmevel.client.model.ImageInfo;

/**
 * One question as /if/onesubject and the basket give it, with its answers.
 */
public class PaperItem {

    /** The question's own record. */
    public static class Topic {
        public String id;
        public String classId;
        public String subjectId;
        public String correctCount;
        public String mistakeCount;
        public String count;
        public String text;
        public List<ImageInfo> images = new ArrayList<ImageInfo>();
    }

    public String sendId;
    public int displayType;
    public boolean checked;
    public Topic topic = new Topic();
    /** The basket's and the class list's view of the same record. */
    public Topic child = topic;
    public Topic info = topic;
    public List<AnswerRecord> wrongAnswers = new ArrayList<AnswerRecord>();
    public List<AnswerRecord> rightAnswers = new ArrayList<AnswerRecord>();
}
