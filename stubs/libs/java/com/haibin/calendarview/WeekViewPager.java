// Stand-in for CalendarView's WeekViewPager (com.haibin:calendarview is not on Maven Central): holds the week view;
// the app only shows or hides it.
package com.haibin.calendarview;

import android.content.Context;
import android.widget.FrameLayout;

public final class WeekViewPager extends FrameLayout {

    WeekViewPager(Context context) {
        super(context);
    }
}
