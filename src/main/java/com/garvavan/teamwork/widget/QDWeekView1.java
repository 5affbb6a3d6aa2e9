/*
 * Lays out a single week row with a selection circle, a scheme dot and, for each allowed day, its
 * number over its lunar text. Positions are relative to the top of the row, since a week view
 * passes no y offset.
 */
package com.garvavan.teamwork.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.WeekView;

import unnamed.AppUtil;

/**
 * Week row that draws text only where onCalendarIntercept(calendar) is false and marks today with
 * a translucent circle.
 */
public class QDWeekView1 extends WeekView {
    //标记圆点
    public Paint paint = new Paint();
    //选中圆环的半径
    public int radius;
    //标记圆点半径
    public float dotRadius;
    //标记圆点偏移
    public float dotOffset;

    public QDWeekView1(Context context) {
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
        // With integer arithmetic, a 90x60 cell gives 60/11=5, times 5, for a radius of 25. This
        // value also sizes today's background circle.
        radius = Math.min(mItemWidth, mItemHeight) / 11 * 5;
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.RED);
    }

    @Override
    public void onDrawScheme(Canvas canvas, Calendar calendar, int x) {
        // The paint is shared, so each call sets its colour before drawing: the selected day's dot
        // is white and all others are gray.
        if (isSelected(calendar)) {
            paint.setColor(Color.WHITE);
        } else {
            paint.setColor(Color.GRAY);
        }
        // The dot centre is 4*dotOffset = 12dp above mItemHeight.
        canvas.drawCircle(x + mItemWidth / 2, mItemHeight - 4 * dotOffset, dotRadius, paint);
    }

    @Override
    public void onDrawText(Canvas canvas, Calendar calendar, int x, boolean hasScheme, boolean isSelected) {
        int cx = x + mItemWidth / 2;
        // cy centres today's background circle vertically in the row.
        int cy = mItemHeight / 2;
        int top = -mItemHeight / 6;
        // Used only as the lunar baseline offset below mTextBaseLine.
        int cornerR = mItemHeight / 10;
        // Where onCalendarIntercept(calendar) is true, no text and no background are drawn.
        if (!onCalendarIntercept(calendar)) {
            if (isSelected) {
                canvas.drawText(String.valueOf(calendar.getDay()), cx, mTextBaseLine + top, mSelectTextPaint);
                canvas.drawText(calendar.getLunar(), cx, mTextBaseLine + cornerR, mSelectedLunarTextPaint);
            } else {
                if (calendar.isCurrentDay()) {
                    // A new paint is made each time today's cell is drawn. It keeps the default
                    // fill style and is not antialiased.
                    Paint backPaint = new Paint();
                    int color = Color.parseColor("#66B0C4DE");
                    backPaint.setColor(color);
                    // Drawn before the text so the day number and lunar text appear on top.
                    canvas.drawCircle(cx, cy, radius, backPaint);
                }
                // Unselected days always use the current-month paints, even for days of an
                // adjacent month.
                canvas.drawText(String.valueOf(calendar.getDay()), cx, mTextBaseLine + top, mCurMonthTextPaint);
                canvas.drawText(calendar.getLunar(), cx, mTextBaseLine + cornerR, mCurMonthLunarTextPaint);
            }
        }
    }
}
