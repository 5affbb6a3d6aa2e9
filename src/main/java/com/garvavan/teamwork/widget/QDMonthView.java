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
    public boolean a(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme) {
        canvas.drawCircle(x + q / 2, y + p / 2, radius, this.i);
        return true;
    }

    @Override
    public void i() {
        super.i();
        // Integer division runs first: a smaller side of 88 gives 8*5 = 40.
        radius = Math.min(q, p) / 11 * 5;
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.RED);
    }

    @Override
    public void a(Canvas canvas, Calendar calendar, int x, int y) {
        // The paint is shared by all cells, so every branch sets a colour; the red set in i() is
        // always replaced here. The b(calendar) check wins over the current-month check.
        if (b(calendar)) {
            paint.setColor(Color.WHITE);
        } else if (calendar.isCurrentMonth()) {
            paint.setColor(Color.GRAY);
        } else {
            paint.setColor(c.getColor());
        }
        // The dot centre is 4*dotOffset = 12dp above y + p.
        canvas.drawCircle(x + q / 2, y + p - 4 * dotOffset, dotRadius, paint);
    }

    @Override
    public void a(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        int cx = x + q / 2;
        int cy = p / 2;
        // With p = 60 the day baseline is r + y - 10 and the lunar baseline is r + y + 6.
        int top = y - p / 6;
        if (isSelected) {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, r + top, k);
            canvas.drawText(calendar.getLunar(), cx, r + y + p / 10, e);
        } else {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, r + top, calendar.isCurrentMonth() ? b : c);
            canvas.drawText(calendar.getLunar(), cx, r + y + p / 10, calendar.isCurrentMonth() ? d : f);
        }
    }
}
