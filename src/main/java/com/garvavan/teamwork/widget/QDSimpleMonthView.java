/*
 * Keeps QDMonthView's selection circle and scheme dots but draws just the day number, on the plain
 * mTextBaseLine + y baseline with no lunar line.
 */
package com.garvavan.teamwork.widget;

import android.content.Context;
import android.graphics.Canvas;

import com.haibin.calendarview.Calendar;

public class QDSimpleMonthView extends QDMonthView {

    public QDSimpleMonthView(Context context) {
        super(context);
    }

    @Override
    public void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        float baselineY = mTextBaseLine + y;
        int cx = x + mItemWidth / 2;

        if (isSelected) {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, baselineY, mSelectTextPaint);
        } else {
            // Among unselected cells, today's paint wins over the current-month check.
            canvas.drawText(String.valueOf(calendar.getDay()), cx, baselineY,
                    calendar.isCurrentDay() ? mCurDayTextPaint : calendar.isCurrentMonth() ? mCurMonthTextPaint : mOtherMonthTextPaint);
        }
    }
}
