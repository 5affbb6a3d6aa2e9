/*
 * Gathers a meeting's details and books a room on the server. dayMillis drives both the date label
 * and loadRooms, which reloads the room list whenever a day is picked. A room click stores its
 * list position in roomPosition, the time fields are filled by TimeClick, and attendees is rebuilt
 * from the member picker. create checks these fields, converts the times to seconds and calls
 * bookMeetingRoom, then reloads both lists.
 */
package com.garvavan.teamwork.activity;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.eldanix.base.QDClient;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.adapter.QDMeetingListAdapter;
import com.garvavan.teamwork.adapter.QDMeetingRoomListAdapter;
import com.garvavan.teamwork.adapter.QDMeetingRoomReserveAdapter;
import com.garvavan.teamwork.entity.QDContact;
import com.garvavan.teamwork.entity.QDMeetingModel;
import com.garvavan.teamwork.entity.QDMeetingRoomEntity;
import com.garvavan.teamwork.fragment.QDCalendarSelectFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.DateFormatUtil;
import unnamed.MultiClickListener;
import unnamed.MultiItemClickListener;

/**
 * Books a meeting room for a meeting of a group ("groupId"): topic, day (through the calendar), a room of
 * that day's room list (its time bar shows the booked hours), a free start and end (sent in seconds) and
 * attendees picked from the group's members. Below, my meetings, which the booking joins.
 */
public class QDMeetingCreateActivity extends QDBaseActivity {
    /**
     * Limits the member picker to this group and is sent as group_id.
     */
    public String groupId;
    /**
     * Starts at the current moment; the full millisecond value, time of day included, is what
     * loadRooms sends.
     */
    public long dayMillis = System.currentTimeMillis();
    public TextView dateText;
    public TextView roomText;
    public TextView beginText;
    public TextView endText;
    public EditText titleEdit;
    public QDMeetingRoomListAdapter roomAdapter;
    /**
     * Stays -1 until a room is clicked, which create rejects; it indexes roomAdapter, so it refers
     * to whatever room sits at that position.
     */
    public int roomPosition = -1;
    public QDMeetingRoomReserveAdapter attendeeAdapter;
    /**
     * JSON objects with id, name and avatar that feed both the attendee grid and the members sent
     * by create.
     */
    public JsonArray attendees = new JsonArray();
    public QDMeetingListAdapter meetingAdapter;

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
        roomText = findViewById(R.id.tv_room);
        beginText = findViewById(R.id.tv_begin);
        endText = findViewById(R.id.tv_end);
        // The label uses "yyyy-MM-dd", the same pattern create parses it back with.
        dateText.setText(DateFormatUtil.formatDate(dayMillis, "yyyy-MM-dd"));
        dateText.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                QDCalendarSelectFragment fragment = QDCalendarSelectFragment.newInstance(dayMillis);
                fragment.setDateSelectListener(new QDCalendarSelectFragment.DateSelectListener() {
                    @Override
                    public void onDateSelected(long timeInMillis) {
                        // A new day replaces the room list, since rooms and their bookings depend
                        // on the day.
                        dayMillis = timeInMillis;
                        dateText.setText(DateFormatUtil.formatDate(dayMillis, "yyyy-MM-dd"));
                        loadRooms();
                    }
                });
                fragment.show(getSupportFragmentManager(), "QDCalendarSelectFragment");
            }
        });
        roomAdapter = new QDMeetingRoomListAdapter(context);
        ListView roomList = findViewById(R.id.lv_room);
        roomList.setAdapter(roomAdapter);
        roomList.setOnItemClickListener(new MultiItemClickListener() {
            @Override
            public void OnMultiItemClickListener(AdapterView<?> parent, View view, int position, long id) {
                roomPosition = position;
                roomText.setText(roomAdapter.getItem(position).getName());
            }
        });
        // Each field gets its own listener, which writes into whichever view was clicked.
        beginText.setOnClickListener(new TimeClick());
        endText.setOnClickListener(new TimeClick());
        attendeeAdapter = new QDMeetingRoomReserveAdapter(context);
        ((GridView) findViewById(R.id.grid_view)).setAdapter(attendeeAdapter);
        findViewById(R.id.tv_attendee).setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // The current attendees' ids go to the picker so they show as already selected.
                ArrayList<String> selectedIdList = new ArrayList<>();
                for (int i = 0; i < attendees.size(); i++) {
                    selectedIdList.add(attendees.get(i).getAsJsonObject().get("id").getAsString());
                }
                Intent intent = new Intent(context, QDSelectMemberActivity.class);
                intent.putExtra("groupId", groupId);
                intent.putExtra("selectMode", 1001);
                intent.putStringArrayListExtra("selectedIdList", selectedIdList);
                startActivityForResult(intent, 1);
            }
        });
        meetingAdapter = new QDMeetingListAdapter(context);
        ((ListView) findViewById(R.id.lv_meeting)).setAdapter(meetingAdapter);
        tvTitleRight.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                create();
            }
        });
        // Rooms of today and my meetings load at once on opening.
        loadRooms();
        loadMeetings();
    }

    /**
     * The picked group members become the attendees.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns no data and leaves the attendees unchanged.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            List<QDContact> contacts = data.getParcelableArrayListExtra("selectedUserList");
            // The picked list replaces the attendees: picking two members after three leaves two.
            attendees = new JsonArray();
            for (QDContact contact : contacts) {
                JsonObject attendee = new JsonObject();
                attendee.addProperty("id", contact.getId());
                attendee.addProperty("name", contact.getName());
                // A contact with no icon gets an empty avatar string instead of null.
                attendee.addProperty("avatar", contact.getIcon() == null ? "" : contact.getIcon());
                attendees.add(attendee);
            }
            attendeeAdapter.setItems(attendees);
        }
    }

    /**
     * Sets the clicked start or end field to "HH:mm" through a time picker.
     */
    public class TimeClick implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            // The picker starts at 09:00 in 24-hour mode and writes two-digit values, e.g. 14 and
            // 5 become "14:05".
            new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    ((TextView) v).setText(String.format("%02d:%02d", hourOfDay, minute));
                }
            }, 9, 0, true).show();
        }
    }

    /**
     * The rooms of the chosen day, each with the meetings booked in it.
     */
    public final void loadRooms() {
        // The day is sent as its millisecond value in decimal text.
        QDClient.getInstance().getWorkManager().getMeetingRoomList(String.valueOf(dayMillis), new QDResultCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                List<QDMeetingRoomEntity> rooms = QDGson.getGson().fromJson(result, new TypeToken<List<QDMeetingRoomEntity>>() {
                }.getType());
                // The day is set before the rooms so each room's time bar is drawn for that day.
                roomAdapter.setTimeMillis(dayMillis);
                roomAdapter.setRooms(rooms);
            }

            @Override
            public void onError(String error) {
                QDUtil.showToast(context, error);
            }
        });
    }

    /**
     * My meetings that have not ended.
     */
    public final void loadMeetings() {
        QDClient.getInstance().getSelfManager().getMeetingList(1, new QDResultCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                List<QDMeetingModel> meetings = QDGson.getGson().fromJson(result, new TypeToken<List<QDMeetingModel>>() {
                }.getType());
                meetingAdapter.setMeetings(meetings);
            }

            @Override
            public void onError(String error) {
                QDUtil.showToast(context, error);
            }
        });
    }

    public final void create() {
        // The date comes from the label, which always holds the "yyyy-MM-dd" text this method
        // parses.
        String day = dateText.getText().toString();
        // Title, a picked room and both times are required; attendees may be empty.
        if (TextUtils.isEmpty(titleEdit.getText()) || roomPosition < 0 || TextUtils.isEmpty(beginText.getText()) || TextUtils.isEmpty(endText.getText())) {
            QDUtil.showToast(context, R.string.meeting_incomplete);
            return;
        }
        // Milliseconds divided by 1000 give seconds: "09:00" and "10:30" on one day are 5400 s
        // apart.
        long begin = DateFormatUtil.parse(day + " " + beginText.getText(), "yyyy-MM-dd HH:mm") / 1000;
        long end = DateFormatUtil.parse(day + " " + endText.getText(), "yyyy-MM-dd HH:mm") / 1000;
        // An end equal to the start is refused as well as an earlier one.
        if (end <= begin) {
            QDUtil.showToast(context, R.string.end_time_not_less_than_start_time);
            return;
        }
        List<String> members = new ArrayList<>();
        for (int i = 0; i < attendees.size(); i++) {
            members.add(attendees.get(i).getAsJsonObject().get("id").getAsString());
        }
        Map<String, Object> params = new HashMap<>();
        // The room id is taken from the adapter at the stored position.
        params.put("room_id", roomAdapter.getItem(roomPosition).getId());
        params.put("title", titleEdit.getText().toString());
        params.put("begin_time", begin);
        params.put("end_time", end);
        params.put("group_id", groupId);
        // Member ids are sent as one JSON array string, e.g. ["u1","u2"].
        params.put("members", QDGson.getGson().toJson(members));
        getWaitingDialog().showDialog();
        // A time that overlaps a booking of the room is refused by the server with its message.
        QDClient.getInstance().getWorkManager().bookMeetingRoom(params, new QDResultCallBack() {
            @Override
            public void onSuccess(Object o) {
                // The waiting dialog is closed on both success and error.
                getWaitingDialog().dismissDialog();
                QDUtil.showToast(context, R.string.meeting_create_success);
                // Reloading both lists shows the new booking in the room's time bar and in my
                // meetings; the form keeps its values.
                loadRooms();
                loadMeetings();
            }

            @Override
            public void onError(String error) {
                getWaitingDialog().dismissDialog();
                QDUtil.showToast(context, error);
            }
        });
    }
}
