package com.garvavan.teamwork.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Grid view as tall as all its rows, for grids inside a scrolling page.
 */
public class QDAdaptiveGridView extends GridView {

    public QDAdaptiveGridView(Context context) {
        super(context);
    }

    public QDAdaptiveGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
