package com.garvavan.teamwork.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.MonthView;

import unnamed.AppUtil;

/**
 * Month cell with a day number, a lunar line and a small dot whose colour is set for each cell.
 */
public class QDMonthView extends MonthView {
    //标记圆点
    public Paint paint = new Paint();
    //选中圆环的半径
    public int radius;
    //标记圆点半径
    public float dotRadius;
    //标记圆点偏移
    public float dotOffset;

    public QDMonthView(Context context) {
        super(context);
        dotRadius = AppUtil.dpToPx(context, 2);
        dotOffset = AppUtil.dpToPx(context, 3);
    }

    @Override
    public boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme) {
        canvas.drawCircle(x + mItemWidth / 2, y + mItemHeight / 2, radius, this.mSelectedPaint);
        return true;
    }

    @Override
    public void onPreviewHook() {
        super.onPreviewHook();
        // Integer division runs first: a smaller side of 88 gives 8*5 = 40.
        radius = Math.min(mItemWidth, mItemHeight) / 11 * 5;
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.RED);
    }

    @Override
    public void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y) {
        // The paint is shared by all cells, so every branch sets a colour; the red set in
        // onPreviewHook() is always replaced here. The isSelected(calendar) check wins over the
        // current-month check.
        if (isSelected(calendar)) {
            paint.setColor(Color.WHITE);
        } else if (calendar.isCurrentMonth()) {
            paint.setColor(Color.GRAY);
        } else {
            paint.setColor(mOtherMonthTextPaint.getColor());
        }
        // The dot centre is 4*dotOffset = 12dp above y + mItemHeight.
        canvas.drawCircle(x + mItemWidth / 2, y + mItemHeight - 4 * dotOffset, dotRadius, paint);
    }

    @Override
    public void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        int cx = x + mItemWidth / 2;
        int cy = mItemHeight / 2;
        // With mItemHeight = 60 the day baseline is mTextBaseLine + y - 10 and the lunar baseline is
        // mTextBaseLine + y + 6.
        int top = y - mItemHeight / 6;
        if (isSelected) {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, mTextBaseLine + top, mSelectTextPaint);
            canvas.drawText(calendar.getLunar(), cx, mTextBaseLine + y + mItemHeight / 10, mSelectedLunarTextPaint);
        } else {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, mTextBaseLine + top, calendar.isCurrentMonth() ? mCurMonthTextPaint : mOtherMonthTextPaint);
            canvas.drawText(calendar.getLunar(), cx, mTextBaseLine + y + mItemHeight / 10, calendar.isCurrentMonth() ? mCurMonthLunarTextPaint : mOtherMonthLunarTextPaint);
        }
    }
}
