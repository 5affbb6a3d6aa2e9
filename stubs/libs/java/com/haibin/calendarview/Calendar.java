// Stand-in for CalendarView's Calendar (com.haibin:calendarview is not on Maven Central): one day of the
// calendar; month is 1-based, week is the day of the week (0 = Sunday), toString() is yyyyMMdd.
package com.haibin.calendarview;

import java.io.Serializable;

public final class Calendar implements Serializable {
    private int year, month, day, week;
    private boolean currentMonth, currentDay;
    private String lunar = "";

    public Calendar() {
    }

    Calendar(java.util.Calendar date, int shownMonth) {
        year = date.get(java.util.Calendar.YEAR);
        month = date.get(java.util.Calendar.MONTH) + 1;
        day = date.get(java.util.Calendar.DAY_OF_MONTH);
        week = date.get(java.util.Calendar.DAY_OF_WEEK) - 1;
        currentMonth = month == shownMonth;
        java.util.Calendar today = java.util.Calendar.getInstance();
        currentDay = year == today.get(java.util.Calendar.YEAR) && month == today.get(java.util.Calendar.MONTH) + 1
                && day == today.get(java.util.Calendar.DAY_OF_MONTH);
    }

    Calendar(java.util.Calendar date) {
        this(date, date.get(java.util.Calendar.MONTH) + 1);
    }

    public int getYear() { return year; }

    public void setYear(int year) { this.year = year; }

    public int getMonth() { return month; }

    public void setMonth(int month) { this.month = month; }

    public int getDay() { return day; }

    public void setDay(int day) { this.day = day; }

    public int getWeek() { return week; }

    public void setWeek(int week) { this.week = week; }

    public boolean isCurrentMonth() { return currentMonth; }

    public boolean isCurrentDay() { return currentDay; }

    /** The lunar date line; this stand-in has no lunar tables, so it is empty. */
    public String getLunar() { return lunar; }

    public long getTimeInMillis() {
        return toJava().getTimeInMillis();
    }

    java.util.Calendar toJava() {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar;
    }

    boolean isAvailable() {
        return year > 0 && month > 0 && month <= 12 && day > 0 && day <= 31;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Calendar && ((Calendar) o).year == year && ((Calendar) o).month == month && ((Calendar) o).day == day;
    }

    @Override
    public int hashCode() {
        return (year * 100 + month) * 100 + day;
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.US, "%04d%02d%02d", year, month, day);
    }
}
