/*
 * Builds a full-width popup as tall as its content. createContentView inflates the layout, and
 * show pins the popup to the bottom of an activity's window with the bottom-push animation.
 */
package com.garvavan.teamwork.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.garvavan.teamwork.R;

/**
 * Full-width popup that slides up from the bottom of the screen; a touch outside closes it.
 */
public class QDBottomPushPopupWindow extends PopupWindow {
    public Context context;

    public QDBottomPushPopupWindow(Context context) {
        super(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.context = context;
        setFocusable(true);
        setOutsideTouchable(true);
        // A PopupWindow needs a background drawable, here a transparent one, to close on an
        // outside touch.
        setBackgroundDrawable(new ColorDrawable(0));
        setAnimationStyle(R.style.Animations_BottomPush);
    }

    public View createContentView(int layoutResId) {
        // With a null root, the layout's own root layout_* attributes are not applied; the
        // constructor sets the size.
        View view = LayoutInflater.from(context).inflate(layoutResId, null);
        setContentView(view);
        return view;
    }

    public void show(Activity activity) {
        showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }
}
