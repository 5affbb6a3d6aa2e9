/*
 * Lets the user pick one reminder offset from up to seven rows and returns the chosen row index to
 * the caller. initViews chooses the label array from the mode and isFullDay extras and fills the
 * rows, hiding rows 5–7 when the array has fewer labels. updateSelection then shows the check icon
 * only on the selected row. Row taps change the selection, but rows 3–7 are refused when the
 * reminder would fall before the current time. The title-bar confirm button sends the index back
 * with RESULT_OK.
 */
package com.garvavan.teamwork.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;

import unnamed.TabItemHolder;

/**
 *日程详情-提醒界面
 */

public class QDScheduleRemindActivity extends QDBaseActivity implements View.OnClickListener {
	public View tabView1;
	public View tabView2;
	public View tabView3;
	public View tabView4;
	public View tabView5;
	public View tabView6;
	public View tabView7;

	public ImageView checkIcon1;
	public ImageView checkIcon2;
	public ImageView checkIcon3;
	public ImageView checkIcon4;
	public ImageView checkIcon5;
	public ImageView checkIcon6;
	public ImageView checkIcon7;

	public String[] remindLabels;

	public int selectedIndex;

	public long startTime;

	public boolean isFullDay;
	public int mode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule_remind);
		initTitleView();

		initViews();

		tvTitleBack.setText(R.string.str_remind);

		tvTitleRight.setVisibility(View.VISIBLE);
		tvTitleRight.setText(R.string.str_sure);

		// Without a start time extra, the current time is assumed. That makes every guarded row in
		// onClick refused outside mode 2, since the start minus any offset is already past.
		startTime = getIntent().getLongExtra("startTime", System.currentTimeMillis());

		// Index 1 is selected by default. updateSelection needs initViews to have run first,
		// because the check icons are assigned in the initTab methods.
		selectedIndex = getIntent().getIntExtra("index", 1);
		updateSelection();

		tabView1.setOnClickListener(this);
		tabView2.setOnClickListener(this);
		tabView3.setOnClickListener(this);
		tabView4.setOnClickListener(this);
		tabView5.setOnClickListener(this);
		tabView6.setOnClickListener(this);
		tabView7.setOnClickListener(this);

		tvTitleRight.setOnClickListener(this);
	}

	public final void initViews(){
		tabView1 = findViewById(R.id.view_tab1);
		tabView2 = findViewById(R.id.view_tab2);
		tabView3 = findViewById(R.id.view_tab3);
		tabView4 = findViewById(R.id.view_tab4);
		tabView5 = findViewById(R.id.view_tab5);
		tabView6 = findViewById(R.id.view_tab6);
		tabView7 = findViewById(R.id.view_tab7);

		// Mode 0 picks between the full-day and regular label arrays, mode 1 uses the task array,
		// and any other value uses the meeting array.
		mode = getIntent().getIntExtra("mode", 0);

		isFullDay = getIntent().getBooleanExtra("isFullDay", false);
		if (mode == 0) {
			if (isFullDay) {
				remindLabels = getResources().getStringArray(R.array.remind_full_day_info);
			}else {
				remindLabels = getResources().getStringArray(R.array.remind_info);
			}

		}else if (mode == 1) {
			remindLabels = getResources().getStringArray(R.array.task_remind_info);
		}else {
			remindLabels = getResources().getStringArray(R.array.meeting_remind_info);
		}
		// Rows 1–4 read labels 0–3 unconditionally, so every label array used here must hold at
		// least four entries.
		initTab1();
		initTab2();
		initTab3();
		initTab4();
		initTab5();
		initTab6();
		initTab7();
	}

	/**
	 * The first row hides its divider, as does the seventh; the rows in between keep theirs.
	 */
	public final void initTab1(){
		TabItemHolder holder = new TabItemHolder(tabView1);
		holder.titleView.setText(remindLabels[0]);
		holder.checkView.setVisibility(View.GONE);
		holder.dividerView.setVisibility(View.GONE);

		checkIcon1 = holder.checkView;
	}

	public final void initTab2(){
		TabItemHolder holder = new TabItemHolder(tabView2);
		holder.titleView.setText(remindLabels[1]);
		holder.checkView.setVisibility(View.GONE);

		checkIcon2 = holder.checkView;
	}

	public final void initTab3(){
		TabItemHolder holder = new TabItemHolder(tabView3);
		holder.titleView.setText(remindLabels[2]);
		holder.checkView.setVisibility(View.GONE);

		checkIcon3 = holder.checkView;
	}

	public final void initTab4(){
		TabItemHolder holder = new TabItemHolder(tabView4);
		holder.titleView.setText(remindLabels[3]);
		holder.checkView.setVisibility(View.GONE);

		checkIcon4 = holder.checkView;
	}

	public final void initTab5(){
		// With fewer than five labels this row is hidden and checkIcon5 stays null, which
		// updateSelection checks for before hiding it.
		if (remindLabels.length < 5) {
			tabView5.setVisibility(View.GONE);
			return;
		}
		TabItemHolder holder = new TabItemHolder(tabView5);
		holder.titleView.setText(remindLabels[4]);
		holder.checkView.setVisibility(View.GONE);

		checkIcon5 = holder.checkView;
	}

	public final void initTab6(){
		if (remindLabels.length < 6) {
			tabView6.setVisibility(View.GONE);
			return;
		}
		TabItemHolder holder = new TabItemHolder(tabView6);
		holder.titleView.setText(remindLabels[5]);
		holder.checkView.setVisibility(View.GONE);

		checkIcon6 = holder.checkView;
	}

	public final void initTab7(){
		if (remindLabels.length < 7) {
			tabView7.setVisibility(View.GONE);
			return;
		}
		TabItemHolder holder = new TabItemHolder(tabView7);
		checkIcon7 = holder.checkView;
		holder.titleView.setText(remindLabels[6]);
		holder.checkView.setVisibility(View.GONE);
		holder.dividerView.setVisibility(View.GONE);
	}

	/**
	 * All present check icons are hidden first, then only the one matching selectedIndex is shown.
	 * An index outside 0–6 leaves none visible.
	 */
	public final void updateSelection() {
		checkIcon1.setVisibility(View.GONE);
		checkIcon2.setVisibility(View.GONE);
		checkIcon3.setVisibility(View.GONE);
		checkIcon4.setVisibility(View.GONE);
		if (checkIcon5 != null) {
			checkIcon5.setVisibility(View.GONE);
		}
		if (checkIcon6 != null) {
			checkIcon6.setVisibility(View.GONE);
		}
		if (checkIcon7 != null) {
			checkIcon7.setVisibility(View.GONE);
		}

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
			case 4:
				checkIcon5.setVisibility(View.VISIBLE);
				break;
			case 5:
				checkIcon6.setVisibility(View.VISIBLE);
				break;
			case 6:
				checkIcon7.setVisibility(View.VISIBLE);
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_title_right:
				Intent intent = new Intent();
				// Confirming returns the index as it stands, which is the intent's index or 1 if
				// no row was tapped.
				intent.putExtra("index", selectedIndex);
				setResult(Activity.RESULT_OK, intent);
				finish();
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
				// A row is refused with a toast when the start time minus its offset is already
				// past, except in mode 2. For example, a start 10 minutes away allows this
				// 5-minute row, since its reminder point is 5 minutes ahead. The same start
				// refuses the 15-minute row, whose reminder point is 5 minutes ago.
				if (startTime - 5 * 60 * 1000 < System.currentTimeMillis() && mode != 2) {
					QDUtil.showToast(context, R.string.warn_schedule_remind);
					return;
				}
				selectedIndex = 2;
				updateSelection();
				break;
			case R.id.view_tab4:
				if (startTime - 15 * 60 * 1000 < System.currentTimeMillis() && mode != 2) {
					QDUtil.showToast(context, R.string.warn_schedule_remind);
					return;
				}
				selectedIndex = 3;
				updateSelection();
				break;
			case R.id.view_tab5:
				if (startTime - 30 * 60 * 1000 < System.currentTimeMillis() && mode != 2) {
					QDUtil.showToast(context, R.string.warn_schedule_remind);
					return;
				}
				selectedIndex = 4;
				updateSelection();
				break;
			case R.id.view_tab6:
				if (startTime - 60 * 60 * 1000 < System.currentTimeMillis() && mode != 2) {
					QDUtil.showToast(context, R.string.warn_schedule_remind);
					return;
				}
				selectedIndex = 5;
				updateSelection();
				break;
			case R.id.view_tab7:
				// The offset 24*60*60*1000 is 86,400,000. It is computed in int, stays within int
				// range, and is then subtracted from the long start time.
				if (startTime - 24 * 60 * 60 * 1000 < System.currentTimeMillis() && mode != 2) {
					QDUtil.showToast(context, R.string.warn_schedule_remind);
					return;
				}
				selectedIndex = 6;
				updateSelection();
				break;
			default:
				break;
		}
	}
}
