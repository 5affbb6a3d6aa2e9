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
    public boolean a(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme) {
        canvas.drawCircle(x + q / 2, y + p / 2, radius, this.i);
        return true;
    }

    @Override
    public void i() {
        super.i();
        // Integer division runs first: a smaller side of 66 gives 66/11*5 = 30.
        radius = Math.min(q, p) / 11 * 5;
    }

    /**
     * Empty body, so this view draws nothing in this step.
     */
    @Override
    public void a(Canvas canvas, Calendar calendar, int x, int y) {

    }

    @Override
    public void a(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        int cx = x + q / 2;
        int cy = y + p / 2;
        int halfHeight = p / 2;
        if (isSelected) {
            // The baseline sits r/5 below the vertical centre of the cell.
            canvas.drawText(String.valueOf(calendar.getDay()), cx, cy + r / 5f, k);
        } else {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, cy + r / 5f, !c(calendar) ? b : c);
        }
    }
}
