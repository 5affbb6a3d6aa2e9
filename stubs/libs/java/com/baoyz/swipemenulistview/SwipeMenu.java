// Stand-in for SwipeMenuListView's SwipeMenu (com.baoyz.swipemenulistview is not on Maven Central): the items
// a creator puts in one row's menu.
package com.baoyz.swipemenulistview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {
    private final Context context;
    private final List<SwipeMenuItem> items = new ArrayList<>();

    public SwipeMenu(Context context) {
        this.context = context;
    }

    public Context getContext() { return context; }

    public void addMenuItem(SwipeMenuItem item) { items.add(item); }

    public List<SwipeMenuItem> getMenuItems() { return items; }

    public SwipeMenuItem getMenuItem(int index) { return items.get(index); }
}
