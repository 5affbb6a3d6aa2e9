// Stand-in for CalendarView's BaseView (com.haibin:calendarview is not on Maven Central): the row/grid of days
// that MonthView and WeekView draw, with the sizes and paints subclasses draw with. A tap selects the day.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseView extends View {
    CalendarView calendarView;
    List<Calendar> mItems = new ArrayList<>();
    protected int mItemHeight, mItemWidth;
    protected float mTextBaseLine;
    protected Paint mCurMonthTextPaint = paint(0xFF111111, 15), mOtherMonthTextPaint = paint(0xFFBBBBBB, 15),
            mCurMonthLunarTextPaint = paint(0xFF999999, 10), mOtherMonthLunarTextPaint = paint(0xFFDDDDDD, 10),
            mSelectedLunarTextPaint = paint(Color.WHITE, 10), mSelectTextPaint = paint(Color.WHITE, 15),
            mCurDayTextPaint = paint(0xFFF93F25, 15), mSelectedPaint = paint(0xFF3F8CF4, 0);

    public BaseView(Context context) {
        super(context);
        mItemHeight = (int) (56 * context.getResources().getDisplayMetrics().density);
    }

    private Paint paint(int color, int sp) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(sp * getResources().getDisplayMetrics().scaledDensity);
        return paint;
    }

    void setItems(List<Calendar> items) {
        mItems = items;
        requestLayout();
        invalidate();
    }

    boolean hasScheme(Calendar calendar) {
        return calendarView != null && calendarView.schemeDates.containsKey(calendar.toString());
    }

    protected boolean isSelected(Calendar calendar) {
        return calendarView != null && calendar.equals(calendarView.getSelectedCalendar());
    }

    protected final boolean onCalendarIntercept(Calendar calendar) {
        return calendarView != null && calendarView.interceptListener != null && calendarView.interceptListener.onCalendarIntercept(calendar);
    }

    /** Called before each draw, after the item sizes are known. */
    protected void onPreviewHook() {
    }

    void prepareDraw() {
        mItemWidth = getWidth() / 7;
        Paint.FontMetrics metrics = mCurMonthTextPaint.getFontMetrics();
        mTextBaseLine = mItemHeight / 2f - metrics.descent + (metrics.bottom - metrics.top) / 2;
        onPreviewHook();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mItems.size() / 7 * mItemHeight, MeasureSpec.EXACTLY));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // the width of a day from the layout, as a tap may come before the first draw
        int itemWidth = getWidth() / 7;
        if (event.getAction() == MotionEvent.ACTION_UP && itemWidth > 0) {
            int index = (int) (event.getY() / mItemHeight) * 7 + Math.min(6, (int) (event.getX() / itemWidth));
            if (index >= 0 && index < mItems.size() && calendarView != null) {
                calendarView.onClickDay(mItems.get(index));
            }
        }
        return true;
    }
}
