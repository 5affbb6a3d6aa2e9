package com.garvavan.teamwork.activity;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDGroupMember;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.database.QDGroupMemberDao;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.fragment.QDCalendarSelectFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.DateFormatUtil;
import unnamed.MultiClickListener;

/**
 * Creates a meeting for a group ("groupId"): topic, day, start and end (sent in seconds, as the
 * meeting list reads them) and the group's members as attendees.
 */
public class QDMeetingCreateActivity extends QDBaseActivity {
    public String groupId;
    public long dayMillis = System.currentTimeMillis();
    public TextView dateText;
    public TextView beginText;
    public TextView endText;
    public EditText titleEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_create);
        initTitleView();
        tvTitleBack.setText(R.string.meeting_create);
        tvTitleRight.setText(R.string.str_submit);
        tvTitleRight.setVisibility(View.VISIBLE);
        groupId = getIntent().getStringExtra("groupId");
        titleEdit = findViewById(R.id.et_title);
        dateText = findViewById(R.id.tv_date);
        beginText = findViewById(R.id.tv_begin);
        endText = findViewById(R.id.tv_end);
        dateText.setText(DateFormatUtil.formatDate(dayMillis, "yyyy-MM-dd"));
        dateText.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                QDCalendarSelectFragment fragment = QDCalendarSelectFragment.newInstance(dayMillis);
                fragment.setDateSelectListener(new QDCalendarSelectFragment.DateSelectListener() {
                    @Override
                    public void onDateSelected(long timeInMillis) {
                        dayMillis = timeInMillis;
                        dateText.setText(DateFormatUtil.formatDate(dayMillis, "yyyy-MM-dd"));
                    }
                });
                fragment.show(getSupportFragmentManager(), "QDCalendarSelectFragment");
            }
        });
        beginText.setOnClickListener(new TimeClick());
        endText.setOnClickListener(new TimeClick());
        tvTitleRight.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                create();
            }
        });
    }

    /**
     * Sets the clicked start or end field to "HH:mm" through a time picker.
     */
    public class TimeClick implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    ((TextView) v).setText(String.format("%02d:%02d", hourOfDay, minute));
                }
            }, 9, 0, true).show();
        }
    }

    public final void create() {
        String day = dateText.getText().toString();
        if (TextUtils.isEmpty(titleEdit.getText()) || TextUtils.isEmpty(beginText.getText()) || TextUtils.isEmpty(endText.getText())) {
            QDUtil.showToast(context, R.string.meeting_incomplete);
            return;
        }
        long begin = DateFormatUtil.parse(day + " " + beginText.getText(), "yyyy-MM-dd HH:mm") / 1000;
        long end = DateFormatUtil.parse(day + " " + endText.getText(), "yyyy-MM-dd HH:mm") / 1000;
        if (end <= begin) {
            QDUtil.showToast(context, R.string.end_time_not_less_than_start_time);
            return;
        }
        List<String> members = new ArrayList<>();
        for (QDGroupMember member : QDGroupMemberDao.getInstance().getMembersByGroupId(groupId)) {
            members.add(member.getAccount());
        }
        Map<String, String> params = new HashMap<>();
        params.put("title", titleEdit.getText().toString());
        params.put("start_time", String.valueOf(begin));
        params.put("end_time", String.valueOf(end));
        params.put("group_id", groupId);
        params.put("members", QDGson.getGson().toJson(members));
        getWaitingDialog().showDialog();
        QDClient.getInstance().getSelfManager().createMeeting(params, new QDResultCallBack() {
            @Override
            public void onSuccess(Object o) {
                getWaitingDialog().dismissDialog();
                QDUtil.showToast(context, R.string.meeting_create_success);
                finish();
            }

            @Override
            public void onError(String error) {
                getWaitingDialog().dismissDialog();
                QDUtil.showToast(context, error);
            }
        });
    }
}
