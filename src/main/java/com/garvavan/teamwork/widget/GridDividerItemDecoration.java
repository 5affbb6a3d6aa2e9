/*
 * Sets item spacing for a four-column GridLayoutManager list. Single-span cells get a top gap and
 * horizontal insets chosen by their column. Cells spanning more than one column get no offsets
 * from this code.
 */
package com.garvavan.teamwork.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import unnamed.AppUtil;

public class GridDividerItemDecoration extends RecyclerView.ItemDecoration {
    public Context context;

    public GridDividerItemDecoration(Context context) {
        this.context = context;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The cast requires the RecyclerView to use a GridLayoutManager; other layout params throw
        // ClassCastException.
        GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        int spanSize = layoutParams.getSpanSize();
        int spanIndex = layoutParams.getSpanIndex();

        if (spanSize == 1) {
            outRect.top = AppUtil.dpToPx(context, 5);

            // Each column loses 15dp in total (15+0, 10+5, 5+10, 0+15), so the four cells stay
            // equal in width, with 15dp at both outer edges and 10dp between neighbours. Span
            // indices above 3 get only the top gap.
            switch (spanIndex) {
                case 0:
                    outRect.left = AppUtil.dpToPx(context, 15);
                    break;
                case 1:
                    outRect.left = AppUtil.dpToPx(context, 10);
                    outRect.right = AppUtil.dpToPx(context, 5);
                    break;
                case 2:
                    outRect.left = AppUtil.dpToPx(context, 5);
                    outRect.right = AppUtil.dpToPx(context, 10);
                    break;
                case 3:
                    outRect.right = AppUtil.dpToPx(context, 15);
                    break;
            }
        }
    }
}
