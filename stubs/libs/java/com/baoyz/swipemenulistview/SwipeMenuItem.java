// Stand-in for SwipeMenuListView's SwipeMenuItem (com.baoyz.swipemenulistview is not on Maven Central).
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem {
    private final Context context;
    private Drawable background;
    private int width, titleColor, titleSize;
    private String title;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public void setBackground(Drawable background) { this.background = background; }

    public Drawable getBackground() { return background; }

    public void setWidth(int width) { this.width = width; }

    public int getWidth() { return width; }

    public void setTitle(int resId) { title = context.getString(resId); }

    public void setTitle(String title) { this.title = title; }

    public String getTitle() { return title; }

    public void setTitleColor(int titleColor) { this.titleColor = titleColor; }

    public int getTitleColor() { return titleColor; }

    public void setTitleSize(int titleSize) { this.titleSize = titleSize; }

    public int getTitleSize() { return titleSize; }
}
