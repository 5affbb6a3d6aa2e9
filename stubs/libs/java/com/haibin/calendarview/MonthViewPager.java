// Stand-in for CalendarView's MonthViewPager (com.haibin:calendarview is not on Maven Central): holds the month view;
// the app only shows or hides it.
package com.haibin.calendarview;

import android.content.Context;
import android.widget.FrameLayout;

public final class MonthViewPager extends FrameLayout {

    MonthViewPager(Context context) {
        super(context);
    }
}
