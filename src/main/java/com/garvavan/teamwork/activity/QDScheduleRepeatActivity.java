/*
 * Lets the user choose one of four repeat options and an end date for the repetition, returning
 * both to the caller. initViews fills the four rows from the repeat_info array and wires the
 * end-date row. onCreate seeds the selection from the intent and sets the end date ten days ahead.
 * A calendar overlay, opened from the end-date row, updates repeatEndTime when a day is tapped.
 * The month header tracks the calendar's page, and the title-bar confirm button returns index and
 * repeatEndTime with RESULT_OK.
 */
package com.garvavan.teamwork.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.haibin.calendarview.CalendarView;
import com.garvavan.teamwork.R;

import java.util.Calendar;

import unnamed.DateFormatUtil;
import unnamed.SettingItemHolder;
import unnamed.TabItemHolder;

/**
 *日程详情-重复选项卡界面
 */

public class QDScheduleRepeatActivity extends QDBaseActivity implements View.OnClickListener,
		CalendarView.OnMonthChangeListener, CalendarView.OnCalendarSelectListener {
    public View tabView1;
    public View tabView2;
    public View tabView3;
    public View tabView4;
    public View endTimeView;

    public ImageView checkIcon1;
    public ImageView checkIcon2;
    public ImageView checkIcon3;
    public ImageView checkIcon4;

    public LinearLayout calendarLayout;
    public TextView monthText;
    public TextView endDateText;

    public CalendarView calendarView;

    public String[] repeatLabels;

    public int selectedIndex;

    public long repeatEndTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule_repeat);
		initTitleView();
		initViews();

		tvTitleBack.setText(R.string.str_repeat);

		tvTitleRight.setVisibility(View.VISIBLE);
		tvTitleRight.setText(R.string.str_sure);

		// The default is row 0 if the caller passes no index. updateSelection then replaces
		// whatever check state each initTab method set.
		selectedIndex = getIntent().getIntExtra("index", 0);
		updateSelection();

        tabView1.setOnClickListener(this);
        tabView2.setOnClickListener(this);
        tabView3.setOnClickListener(this);
        tabView4.setOnClickListener(this);
        endTimeView.setOnClickListener(this);

        tvTitleRight.setOnClickListener(this);
        calendarLayout.setOnClickListener(this);

        calendarView.setOnMonthChangeListener(this);
        // The default end date is ten days from now, keeping the current time of day. For example,
        // from the 25th of a 30-day month it lands on the 5th of the next month, and the header
        // shows that next month.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 10);
        // Calendar.MONTH counts from zero, so 1 is added both for the header text and for
        // scrollToCalendar.
        monthText.setText(String.format(getResources().getString(R.string.schedule_repeat_month),
                String.valueOf(calendar.get(Calendar.YEAR)), String.valueOf(calendar.get(Calendar.MONTH) + 1)));

        // repeatEndTime starts as this default, so confirming without opening the calendar still
        // returns a date.
        repeatEndTime = calendar.getTimeInMillis();
        endDateText.setText(DateFormatUtil.format(calendar.getTimeInMillis(), "yyyy-MM-dd"));
        calendarView.scrollToCalendar(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DATE));
        // The select listener is attached only after the initial scroll, so nothing that scroll
        // does reaches onCalendarSelect. onCalendarSelect also ignores any selection that is not a
        // click.
        calendarView.setOnCalendarSelectListener(this);
	}

    @Override
    public void onCalendarSelect(com.haibin.calendarview.Calendar calendar, boolean isClick) {
        // Only a tapped day updates the end date; programmatic selections are ignored.
        if (!isClick) {
            return;
        }
        // Picking a day closes the overlay and stores that day's millis from the library calendar.
        // The day is shown as yyyy-MM-dd in the end-date row.
        calendarLayout.setVisibility(View.GONE);

        repeatEndTime = calendar.getTimeInMillis();
        endDateText.setText(DateFormatUtil.format(calendar.getTimeInMillis(), "yyyy-MM-dd"));
    }

    @Override
    public void onCalendarOutOfRange(com.haibin.calendarview.Calendar calendar) {

    }

    @Override
    public void onMonthChange(int year, int month) {
        // The month arrives from the calendar view and is shown as received, with no +1 as is done
        // for java.util.Calendar in onCreate.
        monthText.setText(String.format(getResources().getString(R.string.schedule_repeat_month),
                String.valueOf(year), String.valueOf(month)));
    }

    public final void initViews(){
        tabView1 = findViewById(R.id.view_tab1);
        tabView2 = findViewById(R.id.view_tab2);
        tabView3 = findViewById(R.id.view_tab3);
        tabView4 = findViewById(R.id.view_tab4);
        endTimeView = findViewById(R.id.view_end_time);
        calendarLayout = (LinearLayout) findViewById(R.id.ll_calendar);
        monthText = (TextView) findViewById(R.id.tv_month);
        calendarView = (CalendarView) findViewById(R.id.calender_view);

        repeatLabels = getResources().getStringArray(R.array.repeat_info);
        initTab1();
        initTab2();
        initTab3();
        initTab4();
        initEndDateRow();
    }
    
    public final void initTab1(){
        TabItemHolder holder = new TabItemHolder(tabView1);
        holder.titleView.setText(repeatLabels[0]);
        // The first row's check starts visible, but updateSelection in onCreate resets every icon
        // to match selectedIndex.
        holder.checkView.setVisibility(View.VISIBLE);

        checkIcon1 = holder.checkView;
    }

    public final void initTab2(){
        TabItemHolder holder = new TabItemHolder(tabView2);
        holder.titleView.setText(repeatLabels[1]);
        holder.checkView.setVisibility(View.GONE);

        checkIcon2 = holder.checkView;
    }

    public final void initTab3(){
        TabItemHolder holder = new TabItemHolder(tabView3);
        holder.titleView.setText(repeatLabels[2]);
        holder.checkView.setVisibility(View.GONE);

        checkIcon3 = holder.checkView;
    }

    public final void initTab4(){
        TabItemHolder holder = new TabItemHolder(tabView4);
        holder.titleView.setText(repeatLabels[3]);
        holder.checkView.setVisibility(View.GONE);
        // The last row hides its divider.
        holder.dividerView.setVisibility(View.GONE);

        checkIcon4 = holder.checkView;
    }

    public final void initEndDateRow(){
        SettingItemHolder holder = new SettingItemHolder(endTimeView);
        holder.titleView.setText(R.string.end_date);
        holder.detailView.setVisibility(View.VISIBLE);
        // endDateText is the end-date row's date view, so it must be assigned here before onCreate
        // writes the default date into it.
        endDateText = holder.dateView;
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.tv_title_right:
				Intent intent = new Intent();
				intent.putExtra("index", selectedIndex);
                // repeatEndTime is returned with every confirm, whichever repeat option is
                // selected.
                intent.putExtra("repeatEndTime", repeatEndTime);
				setResult(Activity.RESULT_OK, intent);
				finish();
				break;
            // Tapping the overlay background closes it without changing the date; the end-date row
            // reopens it.
            case R.id.ll_calendar:
                calendarLayout.setVisibility(View.GONE);
                break;
            case R.id.view_end_time:
                calendarLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.view_tab1:
                selectedIndex = 0;
                updateSelection();
                break;
            case R.id.view_tab2:
                selectedIndex = 1;
                updateSelection();
                break;
            case R.id.view_tab3:
                selectedIndex = 2;
                updateSelection();
                break;
            case R.id.view_tab4:
                selectedIndex = 3;
                updateSelection();
                break;
            default:
                break;
		}
	}

    public final void updateSelection(){
        checkIcon1.setVisibility(View.GONE);
        checkIcon2.setVisibility(View.GONE);
        checkIcon3.setVisibility(View.GONE);
        checkIcon4.setVisibility(View.GONE);

        switch (selectedIndex) {
            case 0:
                checkIcon1.setVisibility(View.VISIBLE);
                break;
            case 1:
                checkIcon2.setVisibility(View.VISIBLE);
                break;
            case 2:
                checkIcon3.setVisibility(View.VISIBLE);
                break;
            case 3:
                checkIcon4.setVisibility(View.VISIBLE);
                break;
        }
    }
}
