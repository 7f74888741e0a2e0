/*
 * Holds one paper's server fields as public strings, plus an int flag and the list of its
 * questions.
 */
package cn.dalmevel.client.paper;

import java.util.ArrayList;

/**
 * A paper with the fields the newer paper screens read.
 */
public class PaperInfo extends Paper {
    public String id;
    public String name;
    public String course;
    public String createdAt;
    public String needDel;
    public String childrenId;
    public String done;
    public String cDone;
    public String ossPaper;
    public String createdName;
    public String answerName;
    public String newPaper;
    public String newError;
    public String newSubjectId;
    public String questionCount;
    public int smartPaper;
    /**
     * Starts as an empty list, so code that only adds to or iterates it needs no null check unless
     * the field is reassigned.
     */
    public ArrayList<PaperQuestion> questions = new ArrayList<PaperQuestion>();
}
