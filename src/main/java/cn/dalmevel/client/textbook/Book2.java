package cn.dalmevel.client.textbook;

import java.util.ArrayList;

/**
 * One word of a class in the word list; a word the server lists more than once is merged into one
 * entry that keeps every id in mergedIds.
 */
public class Book2 {
    public int id;
    public String word;
    public int errorCount;
    public int rightCount;
    // 0 未掌握
    public int master;
    public boolean selected;
    public boolean merged;
    public ArrayList<Integer> mergedIds;
}
