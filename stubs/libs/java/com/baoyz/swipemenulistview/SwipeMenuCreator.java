// Stand-in for SwipeMenuListView's SwipeMenuCreator (com.baoyz.swipemenulistview is not on Maven Central).
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
