/*
 * Draws one week row of the calendar: a filled circle behind the selected day, the day number with
 * its lunar text below, and a small dot for days carrying a scheme. Because the row is a single
 * line, vertical positions are measured from the view top rather than from a y argument.
 * onPreviewHook must run before drawing, since it sets the circle radius and styles the dot paint.
 */
package com.garvavan.teamwork.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.WeekView;

import unnamed.AppUtil;

public class QDWeekView extends WeekView {
    //标记圆点
    public Paint paint = new Paint();
    //选中圆环的半径
    public int radius;
    //标记圆点半径
    public float dotRadius;
    //标记圆点偏移
    public float dotOffset;

    public QDWeekView(Context context) {
        super(context);
        dotRadius = AppUtil.dpToPx(context, 2);
        dotOffset = AppUtil.dpToPx(context, 3);
    }

    @Override
    public boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, boolean hasScheme) {
        canvas.drawCircle(x + mItemWidth / 2, mItemHeight / 2, radius, this.mSelectedPaint);
        return true;
    }

    @Override
    public void onPreviewHook() {
        super.onPreviewHook();
        // With a 90x60 cell, 60/11=5 and 5*5 gives a radius of 25.
        radius = Math.min(mItemWidth, mItemHeight) / 11 * 5;
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.RED);
    }

    @Override
    public void onDrawScheme(Canvas canvas, Calendar calendar, int x) {
        // One paint is shared by all cells, so its colour is set on every call. Unselected dots
        // are gray whatever the month.
        if (isSelected(calendar)) {
            paint.setColor(Color.WHITE);
        } else {
            paint.setColor(Color.GRAY);
        }
        // The dot centre sits 3*dotOffset = 9dp above mItemHeight, higher than in QDWeekView1 (12dp).
        canvas.drawCircle(x + mItemWidth / 2, mItemHeight - 3 * dotOffset, dotRadius, paint);
    }

    @Override
    public void onDrawText(Canvas canvas, Calendar calendar, int x, boolean hasScheme, boolean isSelected) {
        int cx = x + mItemWidth / 2;
        int cy = mItemHeight / 2;
        // With mItemHeight = 60 the day baseline is mTextBaseLine - 10 and the lunar baseline is
        // mTextBaseLine + 6.
        int top = -mItemHeight / 6;
        if (isSelected) {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, mTextBaseLine + top, mSelectTextPaint);
            canvas.drawText(calendar.getLunar(), cx, mTextBaseLine + mItemHeight / 10, mSelectedLunarTextPaint);
        } else {
            // Only unselected cells switch between the current-month and other-month paints.
            canvas.drawText(String.valueOf(calendar.getDay()), cx, mTextBaseLine + top, calendar.isCurrentMonth() ? mCurMonthTextPaint : mOtherMonthTextPaint);
            canvas.drawText(calendar.getLunar(), cx, mTextBaseLine + mItemHeight / 10, calendar.isCurrentMonth() ? mCurMonthLunarTextPaint : mOtherMonthLunarTextPaint);
        }
    }
}
