/*
 * Wraps items of two result kinds in one type so they can share a list. type says which field is
 * filled, and the other field stays null.
 */
package cn.dalmevel.client.tool;

import java.util.ArrayList;
import java.util.List;

/**
 * One hit of either search engine: type 1 a photo-search item, type 2 an image-search item.
 */
public class SearchResult {

    /**
     * 1 means searchItem is set and 2 means hwlItem is set, as the two factories assign them.
     */
    public int type;
    public SearchItem searchItem;
    public com.tal.ailab.a_2 hwlItem;

    /**
     * Both factories keep the input order and build a new list, leaving the input list unchanged.
     */
    public static List<SearchResult> fromSearchItems(ArrayList<SearchItem> items) {
        List<SearchResult> list = new ArrayList<SearchResult>();
        for (SearchItem item : items) {
            SearchResult r = new SearchResult();
            r.type = 1;
            r.searchItem = item;
            list.add(r);
        }
        return list;
    }

    public static List<SearchResult> fromHwlItems(ArrayList<com.tal.ailab.a_2> items) {
        List<SearchResult> list = new ArrayList<SearchResult>();
        for (com.tal.ailab.a_2 item : items) {
            SearchResult r = new SearchResult();
            r.type = 2;
            r.hwlItem = item;
            list.add(r);
        }
        return list;
    }
}
