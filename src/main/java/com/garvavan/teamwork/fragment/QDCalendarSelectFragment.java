/*
 * Dialog that shows a month calendar opened at a given date and, when the user confirms, reports
 * the selected day's time in milliseconds to an optional listener. newInstance stores the start
 * time in the arguments and onAttach reads it back. onCreateView styles the dialog window and
 * inflates the layout, and onActivityCreated scrolls the calendar to the stored date and wires the
 * buttons. Days before today are blocked through the intercept callback, and paging between months
 * updates the title.
 */
package com.garvavan.teamwork.fragment;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.haibin.calendarview.CalendarView;
import com.garvavan.teamwork.R;

import java.util.Calendar;

import unnamed.AppUtil;
import unnamed.DateFormatUtil;
import unnamed.MultiClickListener;

/**
 * The fragment registers itself as the calendar's intercept and month-change listener in
 * initClickListeners.
 */
public class QDCalendarSelectFragment extends DialogFragment implements CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener {
    public Context context;
    public CalendarView calendarView;
    public TextView titleText;
    /**
     * Start time from the arguments; it is used only to position the calendar and set the first
     * title.
     */
    public long timeInMillis;
    public DateSelectListener dateSelectListener;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        calendarView = getView().findViewById(R.id.calendar_view);
        titleText = getView().findViewById(R.id.tv_time);
        Calendar selectTime = Calendar.getInstance();
        selectTime.setTimeInMillis(timeInMillis);
        // Calendar.MONTH is zero-based while scrollToCalendar takes 1 to 12, so March (2) is
        // passed as 3.
        calendarView.scrollToCalendar(selectTime.get(Calendar.YEAR), selectTime.get(Calendar.MONTH) + 1, selectTime.get(Calendar.DAY_OF_MONTH));
        // The first title uses this date pattern; later titles come from onMonthChange through a
        // string resource.
        titleText.setText(DateFormatUtil.formatDate(timeInMillis, "yyyy年MM月"));
        initClickListeners();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // getArguments is null unless the fragment was created through newInstance, and then this
        // line throws.
        timeInMillis = getArguments().getLong("timeInMillis");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(true);
        Window window = getDialog().getWindow();
        window.setBackgroundDrawableResource(R.color.colorTransparent);
        // 45dp of padding on each side of the decor view, combined with the MATCH_PARENT width
        // below, gives a centered dialog inset from the screen edges; a tap outside dismisses it.
        window.getDecorView().setPadding(AppUtil.dpToPx(context, 45), 0, AppUtil.dpToPx(context, 45), 0);
        WindowManager.LayoutParams p = window.getAttributes();
        Point size = new Point();
        Display d = window.getWindowManager().getDefaultDisplay();
        d.getSize(size);
        window.setWindowAnimations(R.style.Animations_BottomPush);
        p.gravity = Gravity.CENTER;
        p.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(p);
        return inflater.inflate(R.layout.fragment_calendar_select, container, false);
    }

    public void setDateSelectListener(DateSelectListener listener) {
        this.dateSelectListener = listener;
    }

    /**
     * Returning true blocks a day. The isCurrentDay check keeps today selectable even when its
     * stored time is earlier than now, so only earlier days are blocked.
     */
    @Override
    public boolean onCalendarIntercept(com.haibin.calendarview.Calendar calendar) {
        // 今天之前的日期不可选
        return !calendar.isCurrentDay() && calendar.getTimeInMillis() < System.currentTimeMillis();
    }

    /**
     * Taps on blocked days are ignored.
     */
    @Override
    public void onCalendarInterceptClick(com.haibin.calendarview.Calendar calendar, boolean isClick) {

    }

    @Override
    public void onMonthChange(int year, int month) {
        titleText.setText(context.getString(R.string.schedule_repeat_month, String.valueOf(year), String.valueOf(month)));
    }

    private void initClickListeners() {
        calendarView.setOnCalendarInterceptListener(this);
        calendarView.setOnMonthChangeListener(this);
        getView().findViewById(R.id.iv_previous).setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                calendarView.scrollToPre();
            }
        });
        getView().findViewById(R.id.iv_next).setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                calendarView.scrollToNext();
            }
        });
        getView().findViewById(R.id.tv_sure).setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // The selected day's time is sent only if a listener was set; the dialog closes
                // either way.
                if (dateSelectListener != null) dateSelectListener.onDateSelected(calendarView.getSelectedCalendar().getTimeInMillis());
                dismiss();
            }
        });
    }

    /**
     * The bundle key must match the one read in onAttach.
     */
    public static QDCalendarSelectFragment newInstance(long timeInMillis) {
        QDCalendarSelectFragment instance = new QDCalendarSelectFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("timeInMillis", timeInMillis);
        instance.setArguments(bundle);
        return instance;
    }

    public interface DateSelectListener {
        void onDateSelected(long timeInMillis);
    }
}
