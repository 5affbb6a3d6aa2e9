/*
 * Turns a list of strings into single-line TextView children of a ViewFlipper, one per string, and
 * flips through them on a timer. setTextList rebuilds every child on each call and starts flipping
 * only when there is more than one line. Each child's click handler reads onItemClickListener at
 * the moment of the tap, so the listener may be set before or after the list.
 */
package com.garvavan.teamwork.view.marqueeview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.List;

/**
 * Shows one line of a list at a time and scrolls the next one up every three seconds; a tap
 * reports the line's position.
 */
public class MarqueeView extends ViewFlipper {
    public OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(int position, TextView textView);
    }

    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFlipInterval(3000);
        // Offsets are fractions of the view's own height: the incoming line starts one height
        // below (1) and rises into place (0), and the outgoing one moves from 0 to one height
        // above (-1), each over 500 ms.
        setInAnimation(slide(1, 0));
        setOutAnimation(slide(0, -1));
    }

    public static Animation slide(float fromY, float toY) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(500);
        return animation;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setTextList(List<String> texts) {
        // Stopping first keeps the flipper from advancing while its children are being replaced.
        stopFlipping();
        removeAllViews();
        for (int i = 0; i < texts.size(); i++) {
            // A copy of the loop index for each line, so a tap on the third line reports position
            // 2.
            final int position = i;
            final TextView textView = new TextView(getContext());
            textView.setText(texts.get(i));
            textView.setSingleLine(true);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(position, textView);
                    }
                }
            });
            addView(textView);
        }
        // A single line has nothing to flip to and stays still; an empty list leaves the view
        // blank.
        if (texts.size() > 1) {
            startFlipping();
        }
    }
}
