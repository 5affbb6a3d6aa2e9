/*
 * Shows a calendar together with a list of sign records for the selected date. newInstance stores
 * an isNew flag; onAttach reads it, and it is passed both to the record request and to the detail
 * screen. onActivityCreated attaches the adapter, scrolls the calendar to today, sets the
 * year-month header, registers this fragment as month, week, select and arrow-click listener, and
 * does the first load. Every selection, month or week change calls loadSignRecords, which replaces
 * the list from the JSON array result or clears it on error.
 */
package com.garvavan.teamwork.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.manager.QDSignManager;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.activity.QDSignDetailActivity;
import com.garvavan.teamwork.adapter.QDSummaryAdapter;

import java.util.List;

import com.google.gson.JsonArray;

public class QDSummaryFragment extends QDBaseFragment implements CalendarView.OnMonthChangeListener, CalendarView.OnCalendarSelectListener, View.OnClickListener, CalendarView.OnWeekChangeListener {

    private boolean isNew;
    private View rootView;
    private ImageView prevButton, nextButton;
    private TextView dateText;
    private ListView listView;
    private CalendarView calendarView;

    private QDSummaryAdapter adapter;

    public QDSummaryFragment() {

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated root is kept across view recreation and returned again; onViewCreated still
        // looks up the child views each time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_summary, null);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.lv_list);
        prevButton = view.findViewById(R.id.iv_start);
        nextButton = view.findViewById(R.id.iv_end);
        dateText = view.findViewById(R.id.tv_date);
        calendarView = view.findViewById(R.id.calendar_view);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Bundle bundle = getArguments();
        isNew = bundle.getBoolean("isNew", false);
    }

    public static QDSummaryFragment newInstance(boolean isNew) {
        QDSummaryFragment fragment = new QDSummaryFragment();
        Bundle args = new Bundle();
        args.putBoolean("isNew", isNew);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("StringFormatMatches")
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new QDSummaryAdapter(context);
        listView.setAdapter(adapter);
        calendarView.scrollToCurrent();
        // The header is filled from the sign_date1 format with the current year and month, and
        // onMonthChange later overwrites it.
        dateText.setText(String.format(getResources().getString(R.string.sign_date1), calendarView.getCurYear(), calendarView.getCurMonth()));
        calendarView.setOnMonthChangeListener(this);
        calendarView.setOnCalendarSelectListener(this);
        calendarView.setOnWeekChangeListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        loadSignRecords();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, QDSignDetailActivity.class);
                // Opens the detail screen with the tapped adapter item under "info" and the same
                // isNew flag.
                intent.putExtra("info", adapter.getItem(position));
                intent.putExtra("isNew", isNew);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onCalendarSelect(Calendar calendar, boolean isClick) {
        loadSignRecords();
    }

    @Override
    public void onCalendarOutOfRange(Calendar calendar) {

    }

    @SuppressLint("StringFormatMatches")
    @Override
    public void onMonthChange(int year, int month) {
        dateText.setText(String.format(getResources().getString(R.string.sign_date1), year, month));
        // Moves to day 1 of the new month, so the selected date falls inside the month shown
        // before the records reload.
        calendarView.scrollToCalendar(year, month, 1);
        loadSignRecords();
    }

    @Override
    public void onWeekChange(List<Calendar> weekCalendars) {
        // Moves to the first day of the new week, so the load uses a date from that week.
        calendarView.scrollToCalendar(weekCalendars.get(0).getYear(), weekCalendars.get(0).getMonth(), weekCalendars.get(0).getDay());
        loadSignRecords();
    }

    @Override
    public void onClick(View v) {
        // The arrows only scroll the calendar; the resulting month or week callback does the
        // reload.
        switch (v.getId()) {
            case R.id.iv_start:
                calendarView.scrollToPre();
                break;
            case R.id.iv_end:
                calendarView.scrollToNext();
                break;
            default:
                break;
        }
    }

    public void loadSignRecords() {
        // The selected calendar's toString() is the date key sent with the request, so the list
        // always follows the current selection.
        QDSignManager.getInstance().getSignRecordList(calendarView.getSelectedCalendar().toString(), isNew, new QDResultCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                // A successful result is a JSON array that replaces the list data. Errors clear
                // the list and show the message.
                JsonArray recordList = QDGson.getGson().fromJson(result, JsonArray.class);
                adapter.setData(recordList);
            }

            @Override
            public void onError(String msg) {
                adapter.setData(new JsonArray());
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
