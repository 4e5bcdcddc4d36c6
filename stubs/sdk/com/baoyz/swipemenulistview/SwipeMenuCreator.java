// Stand-in for the SwipeMenuListView library (com.baoyz.swipemenulistview), which no package
// registry serves. It replaces the library's callback that fills the menu of each row.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
