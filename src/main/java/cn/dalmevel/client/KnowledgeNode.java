package cn.dalmevel.client;

import java.util.ArrayList;

/**
 * A node of a knowledge tree, or a search type, with its question counts.
 */
public class KnowledgeNode {
    public String id;
    public String name;
    public String parentId;
    public String content;
    public String editionName;
    public String gradeName;
    public String termName;
    public String typeName;
    public String subject;
    public int childCount;
    public int depth;
    public int questionCount;
    public int correctCount;
    public int wrongCount;
    public int wrongSetCount;
    public ArrayList<String> sids = new ArrayList<String>();
}
