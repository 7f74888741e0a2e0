package cn.dalmevel.client.paper;

/**
 * One question of a paper, with the fields the newer paper screens read.
 */
public class PaperQuestion extends PaperRelation {
    public String id;
    public String subjectId;
    public String sim;
    public String result;
    public String nodeId;
    public String parentName;
    public String word;
    public String content;
    public String en;
    public String am;
    public int count;
    public int recommend;
}
