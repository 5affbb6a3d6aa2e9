/*
 * Draws the 28 LETTERS in equal slots down the view's height and maps each touch's y to a slot.
 * selectedIndex highlights the slot under the finger and is cleared when the gesture ends.
 */
package com.garvavan.teamwork.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A-Z index bar. Index 0 ("↑") stands for the top of the list. Touching or moving over a letter
 * reports it with the touch action; lifting the finger (or a cancel) reports ACTION_UP.
 */
public class QDSideBar extends View {
    public static final String[] LETTERS = {"↑", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    public OnSelectIndexItemListener onSelectIndexItemListener;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * -1 means no slot is highlighted.
     */
    public int selectedIndex = -1;

    public interface OnSelectIndexItemListener {
        void onSelectIndexItem(int index, String letter, int action);
    }

    public QDSideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnSelectIndexItemListener(OnSelectIndexItemListener listener) {
        this.onSelectIndexItemListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float itemHeight = (float) getHeight() / LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == selectedIndex ? Color.parseColor("#3087F8") : Color.parseColor("#666666"));
            // The baseline sits half the text size below the slot centre, which places the glyphs
            // roughly centred in their slot.
            canvas.drawText(LETTERS[i], getWidth() / 2f, itemHeight * i + (itemHeight + paint.getTextSize()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Cancel is reported as ACTION_UP, so a listener handles only one end-of-gesture action.
        int action = event.getAction() == MotionEvent.ACTION_CANCEL ? MotionEvent.ACTION_UP : event.getAction();
        // Example: height 560 and y 100 give 100 / 560 x 28 = 5, the slot of "E".
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        // A finger dragged above or below the view is clamped to the first or last slot, so
        // LETTERS[index] stays in range.
        index = Math.max(0, Math.min(LETTERS.length - 1, index));
        selectedIndex = action == MotionEvent.ACTION_UP ? -1 : index;
        invalidate();
        if (onSelectIndexItemListener != null) {
            onSelectIndexItemListener.onSelectIndexItem(index, LETTERS[index], action);
        }
        // Returning true keeps the move and up events coming to this view.
        return true;
    }
}
