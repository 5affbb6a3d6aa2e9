/*
 * Shows who received a schedule, split into unconfirmed and confirmed recipients, and lets the
 * schedule's creator send a reminder to those who have not confirmed. onCreate reads the schedule
 * from the intent, and initData splits its recipient list into two lists. Tapping a tab calls
 * refreshTabs, which switches the shared adapter between the two lists. The reminder button opens
 * the warn dialog. Its onSure callback posts the unconfirmed recipient ids and closes the screen
 * on success.
 */
package com.garvavan.teamwork.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.eldanix.base.QDClient;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.model.QDSchedule;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.adapter.QDScheduleRecipientAdapter;
import com.garvavan.teamwork.view.QDWarnDialog;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;

/**
 *日程详情接收人界面
 */

public class QDScheduleRecipientActivity extends QDBaseActivity implements View.OnClickListener,
		QDWarnDialog.DeleteConfirmListener {
	public TextView unconfirmText;
	public TextView confirmedText;
	public ImageView unconfirmIndicator;
	public ImageView confirmedIndicator;
	public ListView recipientListView;
	public LinearLayout bottomLayout;
	public LinearLayout titleLayout;

	public int tabIndex;

	public QDScheduleRecipientAdapter recipientAdapter;

	public QDSchedule schedule;
	public List<QDSchedule.Bean> unconfirmedRecipients;
	public List<QDSchedule.Bean> confirmedRecipients;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule_recipent);
		initTitleView();
		initViews();

		// The schedule extra must be present, because initData and the visibility checks below
		// dereference it.
		schedule = (QDSchedule) getIntent().getSerializableExtra("schedule");

		tvTitleBack.setText(R.string.str_recipient);

		recipientAdapter = new QDScheduleRecipientAdapter(this.context);
		recipientListView.setAdapter(recipientAdapter);

		// initData must run after the schedule is read and before the adapter gets its first list.
		// tabIndex is still 0 here, so the unconfirmed tab is the one shown first.
		initData();

		recipientAdapter.setData(unconfirmedRecipients);

		// The remind bar appears only when two things hold: the logged-in user id matches the
		// creator id, compared ignoring case, and at least one recipient is still unconfirmed.
		// refreshTabs repeats this same rule.
		if (schedule.getCreator().getId().equalsIgnoreCase(QDLoginInfo.getInstance().getUserId()) &&
				unconfirmedRecipients.size() != 0) {
			bottomLayout.setVisibility(View.VISIBLE);
		}else {
			bottomLayout.setVisibility(View.GONE);
		}

		// When the schedule itself has isConfirm 0, the tab header is hidden, since initData then
		// puts every recipient in the unconfirmed list.
		if (schedule.getIsConfirm() == 0) {
			titleLayout.setVisibility(View.GONE);
		}else {
			titleLayout.setVisibility(View.VISIBLE);
		}

		getWarnDialog().setShowCancel(true);
		getWarnDialog().setListener(this);
		getWarnDialog().setMessage(R.string.schedule_remind_unread);

		findViewById(R.id.ll_unconfirm).setOnClickListener(this);
		findViewById(R.id.ll_had_confirm).setOnClickListener(this);
		findViewById(R.id.btn_remind).setOnClickListener(this);
	}

	public final void initData(){
		unconfirmedRecipients = new ArrayList<QDSchedule.Bean>();
		confirmedRecipients = new ArrayList<QDSchedule.Bean>();

		// In this branch the unconfirmed field is pointed at the schedule's own recipient list
		// instead of the fresh empty list, and the confirmed list stays empty.
		if (schedule.getIsConfirm() == 0) {
			unconfirmedRecipients = schedule.getRecv();
		}else {
			// Otherwise each recipient goes to exactly one list by its own flag, keeping the
			// original order. A flag of 0 means unconfirmed and any other value means confirmed.
			for (QDSchedule.Bean recipient :
					schedule.getRecv()) {
				if (recipient.getIsConfirm() == 0) {
					unconfirmedRecipients.add(recipient);
				}else {
					confirmedRecipients.add(recipient);
				}
			}
		}
	}

	/**
	 * 初始化视图
	 */
	public final void initViews(){
		unconfirmText = (TextView) findViewById(R.id.tv_unconfirm);
		confirmedText = (TextView) findViewById(R.id.tv_had_confirm);
		unconfirmIndicator = (ImageView) findViewById(R.id.iv_unconfirm);
		confirmedIndicator = (ImageView) findViewById(R.id.iv_had_confirm);
		recipientListView = (ListView)findViewById(R.id.lv_list);
		bottomLayout = (LinearLayout) findViewById(R.id.ll_bottom);
		titleLayout = (LinearLayout) findViewById(R.id.ll_title);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.ll_unconfirm:
				// Tapping the tab that is already active does nothing, which avoids a redundant
				// style reset and adapter reload.
				if (tabIndex == 0) {
					break;
				}
				tabIndex = 0;
				refreshTabs();
				break;
			case R.id.ll_had_confirm:
				if (tabIndex == 1){
					break;
				}
				tabIndex = 1;
				refreshTabs();
				break;
			case R.id.btn_remind:
				getWarnDialog().show();
				break;
			default:
				break;
		}
	}

	public final void refreshTabs(){
		// Both tabs are first returned to gray with hidden indicators, so only the active one ends
		// up highlighted.
		resetTabStyles();

		if (tabIndex == 0) {
			unconfirmText.setTextColor(Color.parseColor("#6E9EFF"));
			unconfirmIndicator.setVisibility(View.VISIBLE);

			recipientAdapter.setData(unconfirmedRecipients);

			if (schedule.getCreator().getId().equalsIgnoreCase(QDLoginInfo.getInstance().getUserId()) &&
					unconfirmedRecipients.size() != 0) {
				bottomLayout.setVisibility(View.VISIBLE);
			}else {
				bottomLayout.setVisibility(View.GONE);
			}
		}else{
			confirmedText.setTextColor(Color.parseColor("#6E9EFF"));
			confirmedIndicator.setVisibility(View.VISIBLE);

			recipientAdapter.setData(confirmedRecipients);

			// The confirmed tab never shows the remind bar.
			bottomLayout.setVisibility(View.GONE);
		}
	}

	public final void resetTabStyles(){
		unconfirmText.setTextColor(getResources().getColor(R.color.colorTextGray));
		confirmedText.setTextColor(getResources().getColor(R.color.colorTextGray));

		unconfirmIndicator.setVisibility(View.GONE);
		confirmedIndicator.setVisibility(View.GONE);
	}

	@Override
	public void onSure() {
		getWaitingDialog().show();

		// The ids of every unconfirmed recipient are collected. For ids "a" and "b" the posted
		// body is {"id": <schedule id>, "users": ["a","b"]}.
		List<String> users = new ArrayList<String>();
		for (QDSchedule.Bean recipient :
				unconfirmedRecipients) {
			users.add(recipient.getId());
		}
		JsonObject wrapper = new JsonObject();
		wrapper.addProperty("id", this.schedule.getId());
		wrapper.add("users", QDGson.getGson().toJsonTree(users));

		QDClient.getInstance().getWorkManager().tipSchedule(QDGson.getGson().toJson(wrapper),
				new QDResultCallBack() {
					@Override
					public void onError(String msg) {
						// On either result the waiting dialog shown above is dismissed first. A
						// failure keeps the screen open and toasts the server message, while
						// success toasts and finishes.
						getWaitingDialog().dismiss();
						QDUtil.showToast(QDScheduleRecipientActivity.this.context, msg);
					}

					@Override
					public void onSuccess(Object data) {
						getWaitingDialog().dismiss();
						QDUtil.showToast(QDScheduleRecipientActivity.this.context, R.string.send_success);
						finish();
					}
				});
	}
}
