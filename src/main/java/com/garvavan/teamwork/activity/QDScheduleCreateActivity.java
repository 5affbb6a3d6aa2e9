/*
 * Runs a form screen that creates a new schedule or, when a QDSchedule arrives in the "schedule"
 * extra, edits it, then sends the result to the server and returns it to the caller. onCreate
 * calls initView, which loads the times, reminder, repeat, recipient and description state and
 * binds each setting row. It then fills the day list and builds the wheel picker. Tapping a row
 * either opens the wheel picker, whose listener writes beginTime/endTime, or opens a child
 * activity whose reply lands in onActivityResult. All of this state lives in fields that
 * submitSchedule finally packs into one parameter map for createSchedule or updateSchedule.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.haibin.calendarview.Calendar;
import com.eldanix.base.QDClient;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.model.QDSchedule;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.entity.QDContact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.DateFormatUtil;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import unnamed.SettingItemHolder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import unnamed.AppUtil;
import com.bigkoo.pickerview.view.OptionsPickerView;

public class QDScheduleCreateActivity extends QDBaseActivity implements View.OnClickListener {

    private View viewFullDay;
    private Switch fullDaySwitch;

    private View viewStartTime;
    private TextView startTimeText;

    private View viewEndTime;
    private TextView endTimeText;

    private View viewRemind;
    private TextView remindText;

    private View viewRepeat;
    private TextView repeatText;

    private View viewPublic;
    private Switch publicSwitch;

    private View viewConfirm;
    private Switch confirmSwitch;

    private View viewRecipient;
    private TextView recipientText;

    private View viewDesc;
    private TextView descText;
    private EditText contentEdit;

    /**
     * A single wheel picker is shared by the start and end rows; pickingStart tells its listener
     * which field a selection belongs to.
     */
    private OptionsPickerView<String> optionsPicker;

    /**
     * These request codes route each child activity's reply to the right branch of
     * onActivityResult.
     */
    private static final int CHOOSE_REMIND_REQ_CODE = 0x72;
    private static final int CHOOSE_REPEAT_REQ_CODE = 0x73;
    private static final int CHOOSE_RECIPIENT_REQ_CODE = 0x74;
    private static final int EDIT_DESC_REQ_CODE = 0x75;

    //构建星期数组
    private List<String> dayLabels;
    /**
     * Format string with three placeholders (month, day, weekday name) that is used both to build
     * dayLabels and to look a date back up in showTimePicker, so the two must format identically.
     */
    private String dayLabelFormat;
    /**
     * Kept index-aligned with dayLabels: position i in the picker's first column is the day
     * calendarDays.get(i).
     */
    private List<Calendar> calendarDays;

    //默认开始时间的时间戳
    private long defaultStartTime;
    //true表示选择开始时间，false表示选择结束时间
    private boolean pickingStart;

    private QDSchedule schedule;
    /**
     * Both are epoch milliseconds; submitSchedule divides them by 1000 because the server fields
     * are in seconds.
     */
    private long beginTime, endTime;
    private String[] remindOptions, repeatOptions;
    //提醒选项的下标
    // 0--不提醒
    private int remindIndex;
    //提醒选项对应的提前分钟数
    private int[] remindValues = {-1, 0, 5, 15, 30, 60, 24 * 60};
    /**
     * Index into fullDayRemindValues and into the remind_full_day_info array, tracked separately
     * from remindIndex so switching the full-day mode back and forth keeps each mode's choice.
     */
    private int fullDayRemindIndex;

    /**
     * Minutes before a full-day event; index 0 means no reminder and is never sent, because
     * submitSchedule then reports is_remind 0 instead.
     */
    private int[] fullDayRemindValues = {-1, 24 * 60, 2 * 24 * 60, 7 * 24 * 60};

    //重复选项的下标
    // 0--不重复，1--天，2-周，3--月
    private int repeatIndex;
    //对应QDSchedule的repeatType
    private String[] repeatTypes = {"", "D", "W", "M"};

    //选择的收件人
    private List<String> selectedIds;
    /**
     * Kept in step with selectedIds; both lists are handed to the contact picker and read back
     * from it together.
     */
    private List<QDContact> selectedContacts;
    //日程简介
    private String intro = "";
    //所属群组id
    private String groupId;

    //重复结束时间时间戳
    private long repeatEndTime;
    /**
     * Turns the three wheel indices (day, hour, minute step) into a timestamp and applies it to
     * the start or end according to pickingStart, refusing starts in the past and ends not after
     * the start.
     */
    private OnOptionsSelectListener optionsSelectListener = new OnOptionsSelectListener() {
        @Override
        public void onOptionsSelect(int options1, int options2, int options3, View v) {
            // options1 indexes calendarDays directly because the day column was filled from
            // dayLabels, which is built in the same order.
            Calendar calendar = calendarDays.get(options1);
            String pickResult = null;
            if (fullDaySwitch.isChecked()) {
                pickResult = calendar.toString();
            } else {
                // The minute wheel moves in steps of five, so index 3 means 15 minutes; hour and
                // minute are zero-padded to two digits. For example, hour 9 and step 1 append
                // "0905", which the yyyyMMddHHmm pattern reads as 09:05.
                int min = options3 * 5;
                String minPrefix = min < 10 ? "0" : "";
                String sPrefix = options2 < 10 ? "0" : "";
                pickResult = calendar.toString() + sPrefix + options2 + minPrefix + min;
            }
            if (pickingStart) {//选择的结果是开始时间
                if (fullDaySwitch.isChecked()) {//全天
                    long startTime = DateFormatUtil.parse(pickResult, "yyyyMMdd");
                    // Today's midnight is taken from the day list instead of the clock, so a
                    // full-day start on the current day is still accepted even though its midnight
                    // is already past.
                    int todayIndex = dayLabels.indexOf(QDScheduleCreateActivity.this.getResources().getString(R.string.str_today));
                    Calendar calendar1 = calendarDays.get(todayIndex);
                    long todayTime = DateFormatUtil.parse(calendar1.toString(), "yyyyMMdd");
                    if (startTime < todayTime) {
                        QDUtil.showToast(context, R.string.start_time_not_less_than_now);
                    } else {
                        beginTime = startTime;
                        // 172799000 ms is 47 h 59 min 59 s, so a start at midnight puts the end at
                        // 23:59:59 of the following day.
                        endTime = beginTime + 172799000L;
                        startTimeText.setText(DateFormatUtil.format(beginTime,
                                "MM月dd日"));
                        endTimeText.setText(DateFormatUtil.format(endTime,
                                "MM月dd日"));
                    }
                } else {
                    long startTime = DateFormatUtil.parse(pickResult, "yyyyMMddHHmm");
                    if (startTime < System.currentTimeMillis()) {
                        QDUtil.showToast(context, R.string.start_time_not_less_than_now);
                    } else {
                        beginTime = startTime;
                        // Picking a new start always resets the end to one hour later, so the end
                        // can never stay before the new start.
                        endTime = beginTime + DateUtils.HOUR_IN_MILLIS;
                        startTimeText.setText(DateFormatUtil.format(beginTime,
                                "MM月dd日 HH:mm"));
                        endTimeText.setText(DateFormatUtil.format(endTime,
                                "MM月dd日 HH:mm"));
                    }

                }
            } else {//选择的结果是结束时间
                long tempTime;
                if (fullDaySwitch.isChecked()) {//全天
                    tempTime = DateFormatUtil.parse(pickResult, "yyyyMMdd");
                } else {
                    tempTime = DateFormatUtil.parse(pickResult, "yyyyMMddHHmm");
                }
                // The end is checked against whatever beginTime currently holds. The picked end is
                // discarded with a toast when it is not strictly later.
                if (tempTime <= beginTime) {
                    QDUtil.showToast(context, R.string.end_time_not_less_than_start_time);
                } else {
                    if (fullDaySwitch.isChecked()) {//全天
                        // 86399000 ms is 23 h 59 min 59 s, so the end becomes the last second of
                        // the chosen day.
                        endTime = tempTime + 86399000L;
                        endTimeText.setText(DateFormatUtil.format(endTime,
                                "MM月dd日"));
                    } else {
                        endTime = tempTime;
                        endTimeText.setText(DateFormatUtil.format(endTime,
                                "MM月dd日 HH:mm"));
                    }
                }
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_create);
        // initTitleView runs before initView, and initView runs before the title setup that
        // follows, because initView registers tvTitleRight's click listener.
        initTitleView();

        initView();

        groupId = getIntent().getStringExtra("groupId");

        //标题栏
        tvTitleBack.setText(R.string.create_schedule);
        tvTitleRight.setText(R.string.str_submit);
        tvTitleRight.setVisibility(View.VISIBLE);
        // The repeat row stays bound and clickable, but it is hidden, so repeatIndex keeps its
        // initial value unless something shows the row again.
        viewRepeat.setVisibility(View.GONE);
        calendarDays = new ArrayList<>();
        dayLabels = new ArrayList<>();
        dayLabelFormat = context.getResources().getString(R.string.schedule_day);
        // buildDayLabels must run after the two lists are created, and before any picker or
        // full-day toggle by the user, because both read calendarDays and dayLabels by index.
        buildDayLabels();
        initPicker();
    }

    private void initPicker() {
        // Day, hour and minute columns get labels; only the hour and minute wheels wrap around, so
        // the day list cannot scroll from its last entry back to the first.
        OptionsPickerBuilder builder = new OptionsPickerBuilder(context, optionsSelectListener);
        builder.setSubmitColor(0);
        builder.setContentTextSize(15);
        builder.setTextColorOut(getResources().getColor(R.color.colorTextNormal));
        builder.setTextColorCenter(getResources().getColor(R.color.colorTextTitle));
        builder.setLineSpacingMultiplier(2.5f);
        builder.setLabels("", getResources().getString(R.string.str_hour),
                getResources().getString(R.string.str_minute));
        builder.setCyclic(false, true, true);
        builder.setOutSideCancelable(true);
        optionsPicker = builder.build();
    }

    @Override
    public void onClick(View v) {
        // Hiding the keyboard first keeps it from covering the picker or carrying over into the
        // next screen.
        hideSoftInput();
        switch (v.getId()) {
            case R.id.view_start_time:
                // pickingStart must be set before the picker opens, because the shared listener
                // reads it when the user confirms.
                pickingStart = true;
                showTimePicker(beginTime);
                break;
            case R.id.view_end_time:
                pickingStart = false;
                showTimePicker(endTime);
                break;
            case R.id.view_remind:
                openRemindPage();
                break;
            case R.id.view_repeat:
                openRepeatPage();
                break;
            case R.id.view_recipient:
                Intent intent = new Intent(context, QDSelectContactActivity.class);
                intent.putExtra("selectMode", 1001);
                // The current selection is passed in so the contact screen opens with it
                // preselected; the casts hold because these lists are either created here as
                // ArrayList or read back from an Intent as ArrayList.
                intent.putStringArrayListExtra("selectedIdList", (ArrayList<String>) selectedIds);
                intent.putParcelableArrayListExtra("selectedUserList", (ArrayList<? extends Parcelable>) selectedContacts);
                intent.putExtra("isEmpty", true);
                intent.putExtra("groupId", groupId);
                startActivityForResult(intent, CHOOSE_RECIPIENT_REQ_CODE);
                break;
            case R.id.view_desc:
                openDescEditor();
                break;
            case R.id.tv_title_right://保存
                submitSchedule();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled child screens change nothing; only RESULT_OK replies update state.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CHOOSE_REMIND_REQ_CODE://选择提醒设置
                    if (data == null) {
                        return;
                    }
                    // The returned index is stored in whichever index matches the current full-day
                    // mode, and remindOptions already holds that mode's labels. A missing "index"
                    // extra falls back to 1.
                    if (fullDaySwitch.isChecked()) {
                        fullDayRemindIndex = data.getIntExtra("index", 1);
                        remindText.setText(remindOptions[fullDayRemindIndex]);
                    } else {
                        remindIndex = data.getIntExtra("index", 1);
                        remindText.setText(remindOptions[remindIndex]);
                    }
                    break;
                case CHOOSE_REPEAT_REQ_CODE://选择重复设置
                    if (data == null) {
                        return;
                    }
                    repeatIndex = data.getIntExtra("index", 0);
                    repeatText.setText(repeatOptions[repeatIndex]);
                    //返回重复结束时间，注意为毫秒值
                    repeatEndTime = data.getLongExtra("repeatEndTime", 0);
                    break;
                case CHOOSE_RECIPIENT_REQ_CODE: {
                    //选择收件人
                    selectedIds = data.getStringArrayListExtra("selectedIdList");
                    selectedContacts = data.getParcelableArrayListExtra("selectedUserList");
                    if (selectedIds == null || selectedIds.size() == 0) {
                        recipientText.setText(R.string.select_recipient);
                    } else {
                        String hadSelectedResource = context.getResources().getString(R.string.had_selected_user);
                        recipientText.setText(String.format(hadSelectedResource, selectedIds.size() + ""));
                    }
                    break;
                }
                case EDIT_DESC_REQ_CODE://修改日程描述
                    if (data == null) {
                        return;
                    }
                    intro = data.getStringExtra("content");
                    // Clearing the description shows the enter_desc hint again instead of an empty
                    // row.
                    if (TextUtils.isEmpty(intro)) {
                        descText.setText(R.string.enter_desc);
                    } else {
                        descText.setText(intro);
                    }
                    break;
            }
        }
    }

    private void openDescEditor() {
        Intent intent = new Intent(context, QDScheduleDescActivity.class);
        intent.putExtra("content", intro);
        startActivityForResult(intent, EDIT_DESC_REQ_CODE);
    }

    private void openRemindPage() {
        Intent intent = new Intent(context, QDScheduleRemindActivity.class);
        intent.putExtra("startTime", beginTime);
        // The page is given the index for the current mode, so its highlighted choice matches the
        // label array the row is showing.
        if (fullDaySwitch.isChecked()) {
            intent.putExtra("index", fullDayRemindIndex);
        } else {
            intent.putExtra("index", remindIndex);
        }
        intent.putExtra("isFullDay", fullDaySwitch.isChecked());
        intent.putExtra("mode", 0);
        startActivityForResult(intent, CHOOSE_REMIND_REQ_CODE);
    }

    private void openRepeatPage() {
        Intent intent = new Intent(context, QDScheduleRepeatActivity.class);
        // The end time is passed so the repeat page can relate its choices to the event's end.
        intent.putExtra("endTime", endTime);
        intent.putExtra("index", repeatIndex);
        startActivityForResult(intent, CHOOSE_REPEAT_REQ_CODE);
    }

    private void submitSchedule() {
        String name = contentEdit.getText().toString();
        // A blank title stops submission before the waiting dialog appears, so there is nothing to
        // dismiss.
        if (TextUtils.isEmpty(name)) {
            QDUtil.showToast(context, R.string.warn_schedule_name_empty);
            return;
        }

        getWaitingDialog().showWaiting();

        Map<String, Object> params = new HashMap<String, Object>();

        List<Map<String, String>> recvList = new ArrayList<>();
        // With no recipients chosen, the logged-in user is sent as the only recipient, so recv is
        // never an empty list.
        if (selectedContacts == null || selectedContacts.size() == 0) {
            Map<String, String> map = new HashMap<>();
            map.put("id", QDLoginInfo.getInstance().getUserId());
            map.put("name", QDLoginInfo.getInstance().getUserName());
            recvList.add(map);
        } else {
            for (QDContact c : selectedContacts) {
                Map<String, String> map = new HashMap<>();
                map.put("id", c.getId());
                map.put("name", c.getName());
                recvList.add(map);
            }
        }
        // Recipients travel as a JSON string of id/name objects inside the map, not as a nested
        // map.
        params.put("recv", QDGson.getGson().toJson(recvList));
        params.put("name", name);
        params.put("begin_time", beginTime / 1000);
        params.put("end_time", endTime / 1000);
        params.put("create_uid", QDLoginInfo.getInstance().getUserId());
        params.put("create_uname", QDLoginInfo.getInstance().getUserName());
        if (!TextUtils.isEmpty(groupId)) {
            params.put("group_id", groupId);
        }

        //是否为全天日程
        if (fullDaySwitch.isChecked()) {
            params.put("is_fullday", 1);
        } else {
            params.put("is_fullday", 0);
        }
        //是否为公开日程
        if (!publicSwitch.isChecked()) {
            params.put("is_public", 0);
        } else {
            params.put("is_public", 1);
        }
        //是否需要确认
        if (confirmSwitch.isChecked()) {
            params.put("is_confirm", 1);
        } else {
            params.put("is_confirm", 0);
        }

        if (fullDaySwitch.isChecked()) {
            // A reminder is sent as a one-element JSON array of minutes taken from the mode's
            // table. For example, fullDayRemindIndex 2 gives [2880] and remindIndex 3 gives [15].
            if (fullDayRemindIndex == 0) {
                params.put("is_remind", 0);
            } else {
                params.put("is_remind", 1);
                List<Integer> integers = new ArrayList<>(1);
                integers.add(fullDayRemindValues[fullDayRemindIndex]);
                params.put("remind_data", QDGson.getGson().toJson(integers));
            }
        } else {
            if (remindIndex == 0) {
                params.put("is_remind", 0);
            } else {
                params.put("is_remind", 1);
                List<Integer> integers = new ArrayList<>(1);
                integers.add(remindValues[remindIndex]);
                params.put("remind_data", QDGson.getGson().toJson(integers));
            }
        }

        // Repeats are sent with end type 1 and the end value converted from milliseconds to
        // seconds; repeatTypes supplies "D", "W" or "M" for indices 1 to 3.
        if (repeatIndex == 0) {
            params.put("is_repeat", 0);
        } else {
            params.put("is_repeat", 1);
            params.put("repeat_type", repeatTypes[repeatIndex]);
            params.put("repeat_end_type", 1);
            params.put("repeat_end_value", repeatEndTime / 1000);
        }
        if (!TextUtils.isEmpty(intro)) {
            params.put("intro", intro);
        }
        // Both paths dismiss the waiting dialog. On success the server's schedule is returned to
        // the caller in the "schedule" extra and the screen closes.
        QDResultCallBack<QDSchedule> callBack = new QDResultCallBack<QDSchedule>() {
            @Override
            public void onSuccess(QDSchedule data) {
                getWaitingDialog().dismissWaiting();
                if (schedule != null) {
                    QDUtil.showToast(context, R.string.update_schedule_success);
                } else {
                    QDUtil.showToast(context, R.string.create_schedule_success);
                }
                Intent intent = new Intent();
                intent.putExtra("schedule", data);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onError(String errorMessage) {
                getWaitingDialog().dismissWaiting();
                QDUtil.showToast(context, errorMessage);
            }
        };
        // The presence of the edited schedule chooses update over create, and only the update call
        // adds the schedule id.
        if (schedule == null) {
            QDClient.getInstance().getWorkManager().createSchedule(params, callBack);
        } else {
            params.put("id", schedule.getId());
            QDClient.getInstance().getWorkManager().updateSchedule(params, callBack);
        }
    }

    /**
     * Fills calendarDays and dayLabels in lockstep with one entry per day from January 1 of the
     * current year to December 31 of the next. Today's entry is labelled str_today, and every
     * other entry uses dayLabelFormat with month, day and weekday name.
     */
    private void buildDayLabels() {
        String[] weekDays = context.getResources().getStringArray(R.array.day_of_week);
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        int currYear = calendar.get(java.util.Calendar.YEAR);
        int currMonth = calendar.get(java.util.Calendar.MONTH) + 1;
        int currDay = calendar.get(java.util.Calendar.DAY_OF_MONTH);
        for (int y = currYear; y <= currYear + 1; y++) {
            // The start value is overwritten for every month, because the switch covers all
            // twelve.
            int maxDay = 29;
            for (int m = 1; m <= 12; m++) {
                switch (m) {
                    case 1:
                    case 3:
                    case 5:
                    case 7:
                    case 8:
                    case 10:
                    case 12:
                        maxDay = 31;
                        break;
                    case 2:
                        // Gregorian leap rule: February has 29 days when the year divides by 4 but
                        // not by 100, or divides by 400.
                        if (y % 4 == 0 && y % 100 != 0 || y % 400 == 0) {
                            maxDay = 29;
                        } else {
                            maxDay = 28;
                        }
                        break;
                    case 4:
                    case 6:
                    case 9:
                    case 11:
                        maxDay = 30;
                        break;
                }
                for (int d = 1; d <= maxDay; d++) {
                    Calendar dayItem = new Calendar();
                    dayItem.setYear(y);
                    dayItem.setMonth(m);
                    dayItem.setDay(d);
                    // The weekday index from AppUtil.getWeekDay selects the name from day_of_week,
                    // so that array must be ordered the way getWeekDay counts.
                    int week = AppUtil.getWeekDay(dayItem);
                    dayItem.setWeek(week);
                    calendarDays.add(dayItem);
                    if (y == currYear && currMonth == m && currDay == d) {
                        dayLabels.add(getResources().getString(R.string.str_today));
                    } else {
                        dayLabels.add(String.format(dayLabelFormat, dayItem.getMonth() + "", dayItem.getDay() + "", weekDays[dayItem.getWeek()]));
                    }
                }
            }
        }
    }

    /**
     * Opens the shared picker at the given time by finding that date's position in dayLabels and,
     * outside full-day mode, the matching hour and five-minute step.
     */
    private void showTimePicker(long timeMillis) {
        java.util.Calendar calendar = java.util.Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(timeMillis);
        //定位日期所在的位置
        int pickIndex = 0;
        // Today is looked up by its special label, because today's entry never carries the
        // formatted month/day text.
        if (AppUtil.isToday(calendar)) {
            pickIndex = dayLabels.indexOf(getResources().getString(R.string.str_today));
        } else {
            int month = calendar.get(java.util.Calendar.MONTH) + 1;
            int day = calendar.get(java.util.Calendar.DATE);
            // DAY_OF_WEEK − 1 gives 0 for Sunday. The label only matches when weekDays starts with
            // Sunday in the same order that AppUtil.getWeekDay indexes.
            int week = calendar.get(java.util.Calendar.DAY_OF_WEEK) - 1;
            String[] weekDays = context.getResources().getStringArray(R.array.day_of_week);
            pickIndex = dayLabels.indexOf(String.format(dayLabelFormat, month, day, weekDays[week]));
        }
        // Full-day mode shows only the day column, so the listener then sees just a day and parses
        // it as yyyyMMdd.
        if (fullDaySwitch.isChecked()) {
            optionsPicker.setNPicker(dayLabels, null, null);
            optionsPicker.setSelectOptions(pickIndex);
        } else {
            optionsPicker.setNPicker(dayLabels, DateFormatUtil.getHourOptions(), DateFormatUtil.getMinuteOptions());
            int hour = calendar.get(java.util.Calendar.HOUR_OF_DAY);
            int minute = calendar.get(java.util.Calendar.MINUTE);
            // Minutes round up to the next five-minute step. For example, 17 gives 3 + 1 = step 4,
            // which the listener turns back into 20 minutes.
            if (minute % 5 != 0) {
                minute = minute / 5 + 1;
            } else {
                minute = minute / 5;
            }
            // Rounding past 55 moves to the start of the next hour, and past 23:55 to the next day.
            if (minute > 11) {
                minute = 0;
                hour++;
                if (hour > 23) {
                    hour = 0;
                    pickIndex++;
                }
            }
            optionsPicker.setSelectOptions(pickIndex, hour, minute);
        }
        optionsPicker.show();
    }


    private void initView() {
        contentEdit = (EditText) findViewById(R.id.et_content);

        viewFullDay = findViewById(R.id.view_full_day);
        viewStartTime = findViewById(R.id.view_start_time);
        viewEndTime = findViewById(R.id.view_end_time);
        viewRemind = findViewById(R.id.view_remind);
        viewRepeat = findViewById(R.id.view_repeat);
        viewPublic = findViewById(R.id.view_public);
        viewConfirm = findViewById(R.id.view_confirm);
        viewRecipient = findViewById(R.id.view_recipient);
        viewDesc = findViewById(R.id.view_desc);

        viewPublic.setVisibility(View.GONE);

        // Editing mode is decided solely by whether the "schedule" extra is present; every later
        // branch on schedule != null follows from this.
        schedule = (QDSchedule) getIntent().getSerializableExtra("schedule");
        // Defaults are index 1 in both tables, which is 0 minutes for timed events and 24 * 60
        // minutes for full-day events.
        remindIndex = 1;
        repeatIndex = 0;
        fullDayRemindIndex = 1;


        remindOptions = getResources().getStringArray(R.array.remind_info);
        repeatOptions = getResources().getStringArray(R.array.repeat_info);

        if (schedule != null) {
            // Server times are seconds; they are scaled to milliseconds to match the rest of the
            // screen.
            beginTime = schedule.getBeginTime() * 1000L;
            endTime = schedule.getEndTime() * 1000L;
            String temp = null;
            if (schedule.getIsRemind() == 0) {
                remindIndex = 0;
                fullDayRemindIndex = 0;
            } else {
                List<Integer> minutes = schedule.getRemindData();
                if (minutes != null && minutes.size() != 0) {
                    // Only the first stored reminder is used. It is mapped into both tables, so 24
                    // * 60 sets remindIndex 6 and fullDayRemindIndex 1. A value in neither table,
                    // such as 10, leaves both indices at their defaults.
                    int time = minutes.get(0);
                    if (time == 0) {
                        remindIndex = 1;
                    } else if (time == 5) {
                        remindIndex = 2;
                    } else if (time == 15) {
                        remindIndex = 3;
                    } else if (time == 30) {
                        remindIndex = 4;
                    } else if (time == 60) {
                        remindIndex = 5;
                    } else if (time == 24 * 60) {
                        remindIndex = 6;
                    }
                    if (time == 24 * 60) {
                        fullDayRemindIndex = 1;
                    } else if (time == 2 * 24 * 60) {
                        fullDayRemindIndex = 2;
                    } else if (time == 7 * 24 * 60) {
                        fullDayRemindIndex = 3;
                    }
                }
            }

            if (schedule.getIsRepeat() == 0) {
                repeatIndex = 0;
            } else {
                temp = schedule.getRepeatType();
                // A repeat type other than D, W or M leaves repeatIndex at 0.
                if (temp.equalsIgnoreCase("D")) {
                    repeatIndex = 1;
                } else if (temp.equalsIgnoreCase("W")) {
                    repeatIndex = 2;
                } else if (temp.equalsIgnoreCase("M")) {
                    repeatIndex = 3;
                }
            }
        } else {
            // A new schedule starts at the rounded default from calcDefaultStartTime and lasts one
            // hour.
            defaultStartTime = calcDefaultStartTime();
            beginTime = defaultStartTime;
            endTime = beginTime + DateUtils.HOUR_IN_MILLIS;
        }

        // The row setup must follow the time and index setup above, because the start, end, remind
        // and repeat rows print those values straight away.
        initFullDayView();
        initStartTimeView();
        initEndTimeView();
        initRemindView();
        initRepeatView();
        initPublicView();
        initConfirmView();
        initRecipientView();
        initDescView();

        if (schedule != null) {
            contentEdit.setText(schedule.getName());
            contentEdit.setSelection(contentEdit.length());

            // Checking the full-day switch here fires its listener, which recomputes beginTime as
            // midnight of the stored start and endTime as 23:59:59 that day, and swaps the remind
            // labels. Setting false on an unchecked switch fires nothing.
            if (schedule.getIsFullday() == 0) {
                fullDaySwitch.setChecked(false);
            } else {
                fullDaySwitch.setChecked(true);
            }

            if (schedule.getIsPublic() == 0) {
                publicSwitch.setChecked(false);
            } else {
                publicSwitch.setChecked(true);
            }

            if (schedule.getIsConfirm() == 0) {
                confirmSwitch.setChecked(false);
            } else {
                confirmSwitch.setChecked(true);
            }
            if (!TextUtils.isEmpty(schedule.getIntro())) {
                intro = schedule.getIntro();
                descText.setText(intro);
            }

            // Stored recipients are rebuilt as contacts so the selector can preselect them and
            // submitSchedule can resend their ids and names.
            if (schedule.getRecv() != null && schedule.getRecv().size() != 0) {
                selectedIds = new ArrayList<>();
                selectedContacts = new ArrayList<>();
                List<QDSchedule.Bean> recipientList = schedule.getRecv();
                QDContact contact;
                for (QDSchedule.Bean bean : recipientList) {
                    contact = new QDContact();
                    contact.setId(bean.getId());
                    contact.setName(bean.getName());
                    selectedIds.add(bean.getId());
                    selectedContacts.add(contact);
                }
                String hadSelectedResource = context.getResources().getString(R.string.had_selected_user);
                recipientText.setText(String.format(hadSelectedResource, selectedIds.size() + ""));

            }

        }

        viewStartTime.setOnClickListener(this);
        viewEndTime.setOnClickListener(this);
        viewRemind.setOnClickListener(this);
        viewRepeat.setOnClickListener(this);
        viewRecipient.setOnClickListener(this);
        tvTitleRight.setOnClickListener(this);
        viewDesc.setOnClickListener(this);
    }

    /**
     * 默认开始时间：传入的startTime（默认为当前时间）加一小时后取整点
     */
    private long calcDefaultStartTime() {
        // Either the "startTime" extra or the current time is moved forward one hour and truncated
        // to the hour, so 14:37:12 becomes 15:00:00. Both branches apply the same rounding.
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        long timeMillis;
        long currMillis = System.currentTimeMillis();
        if (getIntent().getLongExtra("startTime", currMillis) == currMillis) {
            calendar.setTimeInMillis(currMillis);
            calendar.add(java.util.Calendar.HOUR_OF_DAY, 1);
            calendar.set(java.util.Calendar.MINUTE, 0);
            calendar.set(java.util.Calendar.SECOND, 0);
            calendar.set(java.util.Calendar.MILLISECOND, 0);
            timeMillis = calendar.getTimeInMillis();
        } else {
            calendar.setTimeInMillis(getIntent().getLongExtra("startTime", currMillis));
            calendar.add(java.util.Calendar.HOUR_OF_DAY, 1);
            calendar.set(java.util.Calendar.MINUTE, 0);
            calendar.set(java.util.Calendar.SECOND, 0);
            calendar.set(java.util.Calendar.MILLISECOND, 0);
            timeMillis = calendar.getTimeInMillis();
        }
        return timeMillis;
    }


    /**
     * 是否为全天日程
     */
    private void initFullDayView() {
        SettingItemHolder holder = new SettingItemHolder(viewFullDay);
        holder.titleText.setText(R.string.full_day);
        holder.switchView.setVisibility(View.VISIBLE);
        fullDaySwitch = holder.switchView;
        // Toggling swaps the remind label array and resets the times for the chosen mode. A new
        // schedule gets today at midnight, or the rounded default start plus one hour; an edited
        // one gets midnight of its stored start, or its stored times.
        fullDaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    remindOptions = getResources().getStringArray(R.array.remind_full_day_info);
                    remindText.setText(remindOptions[fullDayRemindIndex]);
                    if (schedule == null) {
                        // This branch depends on buildDayLabels having run, which is true for user
                        // toggles after onCreate. In editing mode the schedule branch is taken
                        // instead.
                        int todayIndex = dayLabels.indexOf(getResources().getString(R.string.str_today));
                        Calendar calendar = calendarDays.get(todayIndex);
                        String todayTime = calendar.toString();
                        beginTime = DateFormatUtil.parse(todayTime, "yyyyMMdd");
                    } else {
                        java.util.Calendar calendar = java.util.Calendar.getInstance();
                        calendar.setTimeInMillis(schedule.getBeginTime() * 1000L);
                        calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
                        calendar.set(java.util.Calendar.MINUTE, 0);
                        calendar.set(java.util.Calendar.SECOND, 0);
                        calendar.set(java.util.Calendar.MILLISECOND, 0);
                        beginTime = calendar.getTimeInMillis();
                    }
                    // In full-day mode the end is 23:59:59 of the start day, using the same
                    // 86399000 ms offset as the picker.
                    endTime = beginTime + 86399000L;
                    startTimeText.setText(DateFormatUtil.format(beginTime,
                            "MM月dd日"));
                    endTimeText.setText(DateFormatUtil.format(endTime,
                            "MM月dd日"));
                } else {
                    remindOptions = getResources().getStringArray(R.array.remind_info);
                    remindText.setText(remindOptions[remindIndex]);
                    if (schedule == null) {
                        defaultStartTime = calcDefaultStartTime();
                        beginTime = defaultStartTime;
                        endTime = beginTime + DateUtils.HOUR_IN_MILLIS;
                    } else {
                        beginTime = schedule.getBeginTime() * 1000L;
                        endTime = schedule.getEndTime() * 1000L;
                    }
                    startTimeText.setText(DateFormatUtil.format(beginTime,
                            "MM月dd日 HH:mm"));
                    endTimeText.setText(DateFormatUtil.format(endTime,
                            "MM月dd日 HH:mm"));
                }
            }
        });

    }

    /**
     * 日程设置为公开或私有
     */
    private void initPublicView() {
        SettingItemHolder holder = new SettingItemHolder(viewPublic);
        holder.titleText.setText(R.string.public_schedule);
        holder.switchView.setVisibility(View.VISIBLE);
        publicSwitch = holder.switchView;
    }

    /**
     * 新建的日程是否需要确认
     */
    private void initConfirmView() {
        // The confirm switch has no change listener; submitSchedule reads its checked state only
        // at submit time.
        SettingItemHolder holder = new SettingItemHolder(viewConfirm);
        holder.titleText.setText(R.string.schedule_confirm);
        holder.switchView.setVisibility(View.VISIBLE);
        holder.hintText.setVisibility(View.VISIBLE);
        holder.hintText.setText(R.string.schedule_confirm_hint);
        confirmSwitch = holder.switchView;
    }

    private void initEndTimeView() {
        SettingItemHolder holder = new SettingItemHolder(viewEndTime);
        holder.titleText.setText(R.string.end_time);
        holder.arrowView.setVisibility(View.VISIBLE);
        endTimeText = holder.valueText;
        // The initial text always uses the timed format. A full-day schedule being edited gets the
        // date-only text when its switch is checked later in initView.
        endTimeText.setText(DateFormatUtil.format(endTime,
                "MM月dd日 HH:mm"));
    }

    private void initStartTimeView() {
        SettingItemHolder holder = new SettingItemHolder(viewStartTime);
        holder.titleText.setText(R.string.start_time);
        holder.arrowView.setVisibility(View.VISIBLE);
        startTimeText = holder.valueText;
        startTimeText.setText(DateFormatUtil.format(beginTime,
                "MM月dd日 HH:mm"));
    }

    private void initRemindView() {
        SettingItemHolder holder = new SettingItemHolder(viewRemind);
        holder.titleText.setText(R.string.str_remind);
        holder.arrowView.setVisibility(View.VISIBLE);
        remindText = holder.valueText;
        // remindOptions must already hold the timed labels here; the full-day listener replaces
        // them if that mode is switched on.
        remindText.setText(remindOptions[remindIndex]);
    }

    private void initRepeatView() {
        SettingItemHolder holder = new SettingItemHolder(viewRepeat);
        holder.titleText.setText(R.string.str_repeat);
        holder.arrowView.setVisibility(View.VISIBLE);
        repeatText = holder.valueText;
        repeatText.setText(repeatOptions[repeatIndex]);
    }

    private void initRecipientView() {
        SettingItemHolder holder = new SettingItemHolder(viewRecipient);
        holder.titleText.setText(R.string.str_recipient);
        // The placeholder set here is overwritten in initView when an edited schedule already has
        // recipients.
        holder.valueText.setText(R.string.select_recipient);
        holder.arrowView.setVisibility(View.VISIBLE);
        recipientText = holder.valueText;
    }

    private void initDescView() {
        SettingItemHolder holder = new SettingItemHolder(viewDesc);
        holder.titleText.setText(R.string.str_desc);
        // The placeholder stays until an edited schedule's intro or a returned description
        // replaces it.
        holder.valueText.setText(R.string.enter_desc);
        holder.arrowView.setVisibility(View.VISIBLE);
        descText = holder.valueText;
    }
}
