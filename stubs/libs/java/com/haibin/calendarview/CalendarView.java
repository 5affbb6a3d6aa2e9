// Stand-in for CalendarView (com.haibin:calendarview is not on Maven Central): a month grid (the month_view class
// named in the layout) over a one-week row (week_view, hidden until the app shows it). It keeps the selected
// day, the shown month, a selectable range and the scheme (marked) days, and tells the listeners when the
// selection, month or week changes. The days its scheme map holds (keyed by Calendar.toString()) are marked: the
// views draw their scheme on them. Pre/next move by a month, or by a week while only the week row shows.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarView extends LinearLayout {
    private final MonthViewPager monthViewPager;
    private final WeekViewPager weekViewPager;
    private final MonthView monthView;
    private final WeekView weekView;
    final Map<String, Calendar> schemeDates = new HashMap<>();
    private Calendar selected, min, max;
    private OnMonthChangeListener monthChangeListener;
    private OnCalendarSelectListener selectListener;
    OnCalendarInterceptListener interceptListener;
    private OnWeekChangeListener weekChangeListener;

    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }

    public interface OnCalendarSelectListener {
        void onCalendarOutOfRange(Calendar calendar);

        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    public interface OnCalendarInterceptListener {
        boolean onCalendarIntercept(Calendar calendar);

        void onCalendarInterceptClick(Calendar calendar, boolean isClick);
    }

    public interface OnWeekChangeListener {
        void onWeekChange(List<Calendar> weekCalendars);
    }

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        MonthView month = (MonthView) create(context, attrs, "month_view");
        WeekView week = (WeekView) create(context, attrs, "week_view");
        monthView = month != null ? month : new MonthView(context) {
            @Override
            protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme) {
                canvas.drawCircle(x + mItemWidth / 2f, y + mItemHeight / 2f, mItemHeight / 3f, mSelectedPaint);
                return false;
            }

            @Override
            protected void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y) {
            }

            @Override
            protected void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
                canvas.drawText(String.valueOf(calendar.getDay()), x + mItemWidth / 2f, y + mTextBaseLine,
                        isSelected ? mSelectTextPaint : calendar.isCurrentMonth() ? mCurMonthTextPaint : mOtherMonthTextPaint);
            }
        };
        weekView = week != null ? week : new WeekView(context) {
            @Override
            protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, boolean hasScheme) {
                canvas.drawCircle(x + mItemWidth / 2f, mItemHeight / 2f, mItemHeight / 3f, mSelectedPaint);
                return false;
            }

            @Override
            protected void onDrawScheme(Canvas canvas, Calendar calendar, int x) {
            }

            @Override
            protected void onDrawText(Canvas canvas, Calendar calendar, int x, boolean hasScheme, boolean isSelected) {
                canvas.drawText(String.valueOf(calendar.getDay()), x + mItemWidth / 2f, mTextBaseLine, isSelected ? mSelectTextPaint : mCurMonthTextPaint);
            }
        };
        monthView.calendarView = this;
        weekView.calendarView = this;
        monthViewPager = new MonthViewPager(context);
        monthViewPager.addView(monthView);
        weekViewPager = new WeekViewPager(context);
        weekViewPager.addView(weekView);
        weekViewPager.setVisibility(GONE);
        addView(monthViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(weekViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setRange(1971, 1, 1, 2055, 12, 31);
        select(new Calendar(java.util.Calendar.getInstance()), false, false);
    }

    // the month/week view class a layout names in its month_view/week_view attribute
    private static BaseView create(Context context, AttributeSet attrs, String name) {
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if (!name.equals(attrs.getAttributeName(i))) {
                continue;
            }
            try {
                return (BaseView) Class.forName(attrs.getAttributeValue(i)).getConstructor(Context.class).newInstance(context);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot create " + attrs.getAttributeValue(i), e);
            }
        }
        return null;
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) { monthChangeListener = listener; }

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) { selectListener = listener; }

    public void setOnCalendarInterceptListener(OnCalendarInterceptListener listener) {
        interceptListener = listener;
        invalidateViews();
    }

    public void setOnWeekChangeListener(OnWeekChangeListener listener) { weekChangeListener = listener; }

    public MonthViewPager getMonthViewPager() { return monthViewPager; }

    public WeekViewPager getWeekViewPager() { return weekViewPager; }

    public Calendar getSelectedCalendar() { return selected; }

    public int getCurYear() { return java.util.Calendar.getInstance().get(java.util.Calendar.YEAR); }

    public int getCurMonth() { return java.util.Calendar.getInstance().get(java.util.Calendar.MONTH) + 1; }

    public void setRange(int minYear, int minYearMonth, int minYearDay, int maxYear, int maxYearMonth, int maxYearDay) {
        min = day(minYear, minYearMonth, minYearDay);
        max = day(maxYear, maxYearMonth, maxYearDay);
    }

    public void addSchemeDate(Calendar calendar) {
        if (calendar == null || !calendar.isAvailable()) {
            return;
        }
        schemeDates.put(calendar.toString(), calendar);
        invalidateViews();
    }

    /** Marks exactly the days of the map, in place of those marked before. */
    public void setSchemeDate(Map<String, Calendar> schemes) {
        schemeDates.clear();
        schemeDates.putAll(schemes);
        invalidateViews();
    }

    public void scrollToCurrent() {
        select(new Calendar(java.util.Calendar.getInstance()), false, false);
    }

    /** Selects the given day (month 1-based); a date that is not a real calendar day or is out of range is ignored. */
    public void scrollToCalendar(int year, int month, int day) {
        Calendar calendar = day(year, month, day);
        boolean real = calendar.getYear() == year && calendar.getMonth() == month && calendar.getDay() == day;
        if (real && inRange(calendar)) {
            select(calendar, false, false);
        }
    }

    public void scrollToPre() {
        move(-1);
    }

    public void scrollToNext() {
        move(1);
    }

    private void move(int step) {
        java.util.Calendar date = selected.toJava();
        if (weekViewPager.getVisibility() == VISIBLE) {
            date.add(java.util.Calendar.DATE, 7 * step);
        } else {
            date.set(java.util.Calendar.DAY_OF_MONTH, 1);
            date.add(java.util.Calendar.MONTH, step);
        }
        Calendar calendar = new Calendar(date);
        if (inRange(calendar)) {
            select(calendar, false, true);
        }
    }

    void onClickDay(Calendar calendar) {
        if (interceptListener != null && interceptListener.onCalendarIntercept(calendar)) {
            interceptListener.onCalendarInterceptClick(calendar, true);
        } else if (!inRange(calendar)) {
            if (selectListener != null) {
                selectListener.onCalendarOutOfRange(calendar);
            }
        } else {
            select(calendar, true, false);
        }
    }

    private void select(Calendar calendar, boolean isClick, boolean weekMoved) {
        boolean monthChanged = selected != null && (selected.getYear() != calendar.getYear() || selected.getMonth() != calendar.getMonth());
        selected = calendar;
        List<Calendar> week = new ArrayList<>();
        java.util.Calendar date = calendar.toJava();
        date.add(java.util.Calendar.DATE, -calendar.getWeek());
        for (int i = 0; i < 7; i++, date.add(java.util.Calendar.DATE, 1)) {
            week.add(new Calendar(date, calendar.getMonth()));
        }
        List<Calendar> month = new ArrayList<>();
        date = day(calendar.getYear(), calendar.getMonth(), 1).toJava();
        date.add(java.util.Calendar.DATE, -(date.get(java.util.Calendar.DAY_OF_WEEK) - 1));
        for (int i = 0; i < 42; i++, date.add(java.util.Calendar.DATE, 1)) {
            month.add(new Calendar(date, calendar.getMonth()));
        }
        monthView.setItems(month);
        weekView.setItems(week);
        if (monthChanged && monthChangeListener != null) {
            monthChangeListener.onMonthChange(calendar.getYear(), calendar.getMonth());
        }
        if (selectListener != null) {
            selectListener.onCalendarSelect(calendar, isClick);
        }
        if (weekMoved && weekViewPager.getVisibility() == VISIBLE && weekChangeListener != null) {
            weekChangeListener.onWeekChange(week);
        }
    }

    private boolean inRange(Calendar calendar) {
        return calendar.hashCode() >= min.hashCode() && calendar.hashCode() <= max.hashCode();
    }

    private void invalidateViews() {
        monthView.invalidate();
        weekView.invalidate();
    }

    private static Calendar day(int year, int month, int day) {
        java.util.Calendar date = java.util.Calendar.getInstance();
        date.clear();
        date.set(year, month - 1, day);
        return new Calendar(date);
    }
}
