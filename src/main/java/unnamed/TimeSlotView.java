/*
 * onDraw maps minutes since START_HOUR onto the view's width and paints three layers in order: a
 * light background, the part of today already past, and each booked range on top. Setting the
 * ranges or the day triggers a redraw.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Bar of a day's bookable hours (START_HOUR to END_HOUR) with the booked ranges filled; on today
 * the hours already past are greyed. Ranges are "begin~end", each end "HH:mm" (a date may precede it).
 */
public class TimeSlotView extends View {
    public static final int START_HOUR = 8;
    public static final int END_HOUR = 22;

    public List<String> usedList = new ArrayList<>();
    public long timeInMillis;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TimeSlotView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUsedList(List<String> usedList) {
        this.usedList = usedList;
        invalidate();
    }

    public void setTimeInMillis(long timeInMillis) {
        this.timeInMillis = timeInMillis;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Pixels per minute of the 840-minute span; e.g. an 840 px wide view gives 1 px per
        // minute.
        float perMinute = getWidth() / ((END_HOUR - START_HOUR) * 60f);
        paint.setColor(Color.parseColor("#EEEEEE"));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        if (DateUtils.isToday(timeInMillis)) {
            Calendar now = Calendar.getInstance();
            // Minutes since the start hour; e.g. at 10:30 this gives 630 - 480 = 150, so the grey
            // part spans 150 minutes' worth of width.
            int passed = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) - START_HOUR * 60;
            paint.setColor(Color.parseColor("#CCCCCC"));
            canvas.drawRect(0, 0, passed * perMinute, getHeight(), paint);
        }
        paint.setColor(Color.parseColor("#6A99F9"));
        for (String used : usedList) {
            String[] range = used.split("~");
            // For "09:00~10:30" this spans (540 - 480) to (630 - 480), i.e. minutes 60 to 150,
            // times perMinute; each string needs a "~" to have an end.
            canvas.drawRect((minutes(range[0]) - START_HOUR * 60) * perMinute, 0,
                    (minutes(range[1]) - START_HOUR * 60) * perMinute, getHeight(), paint);
        }
    }

    public static int minutes(String time) {
        String trimmed = time.trim();
        // Keeps the text after the last space, dropping any date in front; "09:30" gives 9 * 60 +
        // 30 = 570.
        String[] parts = trimmed.substring(trimmed.lastIndexOf(' ') + 1).split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }
}
