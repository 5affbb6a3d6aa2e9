/*
 * Draws a month grid cell with only the day number. A filled circle marks the selected day, and no
 * scheme mark is drawn. Days that onCalendarIntercept rejects use the other-month text paint.
 */
package com.garvavan.teamwork.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.MonthView;

import unnamed.AppUtil;

public class QDMonthNoLunarView extends MonthView {
    //选中圆环的半径
    public int radius;

    public QDMonthNoLunarView(Context context) {
        super(context);
        new Paint();
        AppUtil.dpToPx(context, 3);
    }

    @Override
    public boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme) {
        canvas.drawCircle(x + mItemWidth / 2, y + mItemHeight / 2, radius, this.mSelectedPaint);
        return true;
    }

    @Override
    public void onPreviewHook() {
        super.onPreviewHook();
        // Integer division happens before the multiply: a 100x88 cell gives 88/11=8, times 5, for
        // a radius of 40.
        radius = Math.min(mItemWidth, mItemHeight) / 11 * 5;
    }

    @Override
    public void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y) {

    }

    @Override
    public void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        int cx = x + mItemWidth / 2;
        int cy = y + mItemHeight / 2;
        int halfHeight = mItemHeight / 2;
        if (isSelected) {
            // The baseline sits mTextBaseLine/5 below the vertical centre of the cell.
            canvas.drawText(String.valueOf(calendar.getDay()), cx, cy + mTextBaseLine / 5f, mSelectTextPaint);
        } else {
            // Non-intercepted days all use the current-month paint, even when they belong to an
            // adjacent month.
            canvas.drawText(String.valueOf(calendar.getDay()), cx, cy + mTextBaseLine / 5f, !onCalendarIntercept(calendar) ? mCurMonthTextPaint : mOtherMonthTextPaint);
        }
    }
}
