/*
 * Stand-in for com.baoyz.swipemenulistview (SwipeMenuListView 1.3.0), which no served repository
 * has: a small working replacement with only the members the app calls.
 */
package com.baoyz.swipemenulistview;

/** Fills the menu shown when a row is swiped to the left. */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
