package cn.dalmevel.client.tool;

import java.util.List;

/**
 * A question with its type ("1" fill-in, "2" choice, "3" worked, "4" spoken), options and points.
 */
public class QuestionItem {

    public static class Option {
        public String text;
    }

    public static class Point {
        public String name;
    }

    public String content;
    public String type;
    public String analysis;
    public String answer;
    public String level;
    public String nodeName;
    public List<Option> options;
    public List<Point> knowledgePoints;
    public List<Point> points;
}
