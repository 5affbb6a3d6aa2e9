/*
 * Drives a calendar and a day list from one in-memory list, schedules. loadSchedules fetches every
 * schedule, rebuilds the day marks and re-lists the selected day through showDay. Picking a day
 * only filters that cached list. Every change path ends in loadSchedules: a create or edit screen
 * returning RESULT_OK, and a delete or confirm through reloadCallBack. Editing first fetches the
 * schedule's details from the server. isCreator gates both edit and delete, so rows of other
 * users' schedules react only to the adapter's recipient and confirm actions.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.eldanix.base.QDClient;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.model.QDSchedule;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.adapter.QDScheduleAdapter;
import com.garvavan.teamwork.view.QDWarnDialog;
import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.MultiClickListener;

/**
 * The schedule calendar, opened by qdim://schedule: the days with schedules are marked, and the selected day's
 * schedules listed. + creates one on the selected day; one's own schedule opens for editing and, long-pressed, is
 * deleted; the recipients of a schedule open its recipient page; a recipient asked to confirm confirms on the row.
 * A schedule that comes back created or changed reloads the list.
 */
public class QDScheduleActivity extends QDBaseActivity implements CalendarView.OnCalendarSelectListener,
        CalendarView.OnMonthChangeListener, QDScheduleAdapter.ScheduleActionListener {
    /**
     * These are the request codes of the create and edit screens. onActivityResult reloads the
     * list for either one.
     */
    private static final int CREATE_REQ_CODE = 0x76;
    private static final int EDIT_REQ_CODE = 0x77;

    public TextView monthText;
    public CalendarView calendarView;
    public ListView scheduleListView;
    public QDScheduleAdapter scheduleAdapter;
    //当前用户创建或收到的全部日程
    public List<QDSchedule> schedules = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);
        initTitleView();
        tvTitleBack.setText(R.string.str_schedule);
        ivTitleRight.setImageResource(R.mipmap.ic_add);
        ivTitleRight.setVisibility(View.VISIBLE);
        ivTitleRight.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // The new schedule starts on the selected day, at the whole hour after the time of day now.
                Calendar selected = calendarView.getSelectedCalendar();
                java.util.Calendar start = java.util.Calendar.getInstance();
                // Only the date is set, so hour, minute, second and millisecond stay those of the
                // moment getInstance ran. The calendar view's month is 1-based and
                // java.util.Calendar's is 0-based, so a selected month of 3 becomes 2 (March).
                start.set(selected.getYear(), selected.getMonth() - 1, selected.getDay());
                Intent intent = new Intent(context, QDScheduleCreateActivity.class);
                intent.putExtra("startTime", start.getTimeInMillis());
                startActivityForResult(intent, CREATE_REQ_CODE);
            }
        });

        monthText = findViewById(R.id.tv_month);
        calendarView = findViewById(R.id.calendar_view);
        scheduleListView = findViewById(R.id.lv_list);
        scheduleListView.setEmptyView(findViewById(R.id.tv_empty));
        scheduleAdapter = new QDScheduleAdapter(context, this);
        scheduleListView.setAdapter(scheduleAdapter);
        scheduleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                QDSchedule schedule = scheduleAdapter.getItem(position);
                // Tapping a row of someone else's schedule does nothing.
                if (isCreator(schedule)) {
                    editSchedule(schedule.getId());
                }
            }
        });
        scheduleListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                QDSchedule schedule = scheduleAdapter.getItem(position);
                if (isCreator(schedule)) {
                    deleteSchedule(schedule);
                }
                // Returning true consumes the long press for every row, including rows the user
                // cannot delete.
                return true;
            }
        });

        calendarView.setOnCalendarSelectListener(this);
        calendarView.setOnMonthChangeListener(this);
        // The month header is filled by hand for the month shown at start; after that
        // onMonthChange keeps it current.
        Calendar selected = calendarView.getSelectedCalendar();
        onMonthChange(selected.getYear(), selected.getMonth());
        loadSchedules();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && (requestCode == CREATE_REQ_CODE || requestCode == EDIT_REQ_CODE)) {
            loadSchedules();
        }
    }

    /**
     * Loads all of the user's schedules (date_list with no dates), marks every day each one spans and lists the
     * selected day's.
     */
    public void loadSchedules() {
        QDClient.getInstance().getWorkManager().getScheduleList("date_list", 0, new QDResultCallBack<List<QDSchedule>>() {
            @Override
            public void onSuccess(List<QDSchedule> data) {
                // The whole cached list is replaced, and showDay below reads from it.
                schedules = data;
                Map<String, Calendar> schemes = new HashMap<>();
                for (QDSchedule schedule : data) {
                    java.util.Calendar day = java.util.Calendar.getInstance();
                    // Times come in seconds and are turned into milliseconds.
                    day.setTimeInMillis(schedule.getBeginTime() * 1000L);
                    // The begin day is marked even when the end lies before it.
                    do {
                        // Trace for begin 10 Mar 22:00 and end 12 Mar 01:00: the 10th is marked.
                        // The day moves to 11 Mar 00:00, which is <= end, so the 11th is marked.
                        // It moves to 12 Mar 00:00, still <= end, so the 12th is marked. It moves
                        // to 13 Mar 00:00, which is past end, so the loop stops.
                        Calendar calendar = new Calendar();
                        calendar.setYear(day.get(java.util.Calendar.YEAR));
                        calendar.setMonth(day.get(java.util.Calendar.MONTH) + 1);
                        calendar.setDay(day.get(java.util.Calendar.DAY_OF_MONTH));
                        // Keying by the date's string marks a day shared by several schedules only
                        // once.
                        schemes.put(calendar.toString(), calendar);
                        day.add(java.util.Calendar.DATE, 1);
                        // After the first pass each step lands on midnight, so a schedule that
                        // ends exactly at 00:00 of a day still marks that day.
                        day.set(java.util.Calendar.HOUR_OF_DAY, 0);
                        day.set(java.util.Calendar.MINUTE, 0);
                        day.set(java.util.Calendar.SECOND, 0);
                    } while (day.getTimeInMillis() <= schedule.getEndTime() * 1000L);
                }
                // The marks are replaced as a whole, so days of schedules that no longer exist
                // lose their mark.
                calendarView.setSchemeDate(schemes);
                showDay(calendarView.getSelectedCalendar());
            }

            @Override
            public void onError(String error) {
                QDUtil.showToast(context, error);
            }
        });
    }

    /**
     * Lists the schedules that touch the given day.
     */
    public void showDay(Calendar calendar) {
        // dayStart is the time the calendar library gives for the selected day, and dayEnd is one
        // day later, making a half-open range.
        long dayStart = calendar.getTimeInMillis();
        long dayEnd = dayStart + DateUtils.DAY_IN_MILLIS;
        List<QDSchedule> daySchedules = new ArrayList<>();
        for (QDSchedule schedule : schedules) {
            if (schedule.getBeginTime() * 1000L < dayEnd
                    && Math.max(schedule.getBeginTime(), schedule.getEndTime()) * 1000L >= dayStart) {
                daySchedules.add(schedule);
            }
        }
        scheduleAdapter.setData(daySchedules);
    }

    public boolean isCreator(QDSchedule schedule) {
        // IDs are compared without regard to case; the schedule's creator must not be null.
        return schedule.getCreator().getId().equalsIgnoreCase(QDLoginInfo.getInstance().getUserId());
    }

    /**
     * Opens the schedule, as the server has it now, in the create screen's edit mode.
     */
    public void editSchedule(String id) {
        getWaitingDialog().showWaiting();
        // The editor gets the server's current copy, not the row's cached object.
        QDClient.getInstance().getWorkManager().getScheduleDetail(id, new QDResultCallBack<QDSchedule>() {
            @Override
            public void onSuccess(QDSchedule data) {
                getWaitingDialog().dismissWaiting();
                Intent intent = new Intent(context, QDScheduleCreateActivity.class);
                intent.putExtra("schedule", data);
                startActivityForResult(intent, EDIT_REQ_CODE);
            }

            @Override
            public void onError(String error) {
                getWaitingDialog().dismissWaiting();
                QDUtil.showToast(context, error);
            }
        });
    }

    public void deleteSchedule(final QDSchedule schedule) {
        getWarnDialog().setShowCancel(true);
        getWarnDialog().setMessage(R.string.str_sure_del);
        getWarnDialog().setListener(new QDWarnDialog.DeleteConfirmListener() {
            @Override
            public void onSure() {
                // Runs only after the user confirms the warning dialog; the outcome goes to
                // reloadCallBack.
                QDClient.getInstance().getWorkManager().deleteSchedule(schedule.getId(), 0, schedule.getBeginTime(), reloadCallBack);
            }
        });
        getWarnDialog().show();
    }

    @Override
    public void onRecipients(QDSchedule schedule) {
        Intent intent = new Intent(context, QDScheduleRecipientActivity.class);
        intent.putExtra("schedule", schedule);
        startActivity(intent);
    }

    @Override
    public void onConfirm(QDSchedule schedule) {
        // The confirm's outcome also goes to reloadCallBack.
        QDClient.getInstance().getWorkManager().confirmSchedule(schedule.getId(), null, null, reloadCallBack);
    }

    /**
     * After a delete or a confirm: the list as the server has it now.
     */
    public QDResultCallBack reloadCallBack = new QDResultCallBack() {
        @Override
        public void onSuccess(Object data) {
            // A successful delete or confirm refetches everything, so the marks and the day list
            // match the server.
            loadSchedules();
        }

        @Override
        public void onError(String error) {
            // On failure the list and marks stay as they were.
            QDUtil.showToast(context, error);
        }
    };

    @Override
    public void onCalendarSelect(Calendar calendar, boolean isClick) {
        // Selecting a day needs no request; it only filters the cached schedules.
        showDay(calendar);
    }

    /**
     * Dates outside the calendar's range are ignored.
     */
    @Override
    public void onCalendarOutOfRange(Calendar calendar) {

    }

    @Override
    public void onMonthChange(int year, int month) {
        // The year and month are passed as strings into the header format.
        monthText.setText(getString(R.string.schedule_repeat_month, String.valueOf(year), String.valueOf(month)));
    }
}
