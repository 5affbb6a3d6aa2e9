/*
 * Shows one user's attendance for a chosen month: a calendar limited to that month, per-group
 * totals, the selected day's on-work and off-work punches, and a list of sign records.
 * loadMonthPunchData asks the sign manager for the month's data, then rebuilds the shared state
 * (punchMap, punchDays, groupNames, signRecords). addTotalView and addPunchEntity fill that state
 * and mark the calendar. updateDayRecords reads it back for whichever calendar day is selected.
 * Picking a new month in the time picker changes selectedTime and starts the load again, and
 * selecting a day only redraws from the cached maps without another request.
 */
package com.garvavan.teamwork.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.eldanix.base.QDClient;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.http.QDGson;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.adapter.QDSelfRecordAdapter;
import com.garvavan.teamwork.entity.QDPunchRecordEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import unnamed.DateFormatUtil;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import unnamed.ListUtil;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.google.gson.JsonObject;
import unnamed.MultiClickListener;

public class QDSelfRecordNewFragment extends QDBaseFragment {

    public View rootView;
    public ListView lvList;
    public TextView tvTime;
    public TextView tvInfo;
    public TextView tvClockInAndOutRecord;
    public TextView tvClockInRecord;
    public LinearLayout layoutTotalContainer;
    public LinearLayout layoutWorkContainer;
    public ImageView ivSplit;
    public ImageView ivLine;
    public ImageView ivExpand;
    public CalendarView calendarView;
    /**
     * Epoch milliseconds of any instant in the month being shown; only its year and month are
     * read, to set the calendar range, labels and request month.
     */
    public long selectedTime;
    public TimePickerView timePickerView;
    /**
     * Keyed by day string and group id joined with an underscore (kqDt + "_" + groupId); each list
     * holds that group's punches for that day in arrival order until addDayRecords sorts it.
     */
    public Map<String, List<QDPunchRecordEntity.PunchBean>> punchMap;
    /**
     * Distinct punch day strings across all groups; its size is the "days with punches" figure
     * shown in tvInfo.
     */
    public Set<String> punchDays;
    /**
     * Group id to display name; updateDayRecords walks its keys to find a day's groups, so a group
     * missing here never shows punches.
     */
    public Map<String, String> groupNames;
    public JsonArray signRecords;
    public QDSelfRecordAdapter adapter;
    public TextView tvRecordEmpty;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onViewCreated has bound the view fields, so calendarView and lvList are
        // usable here.
        super.onActivityCreated(savedInstanceState);
        selectedTime = System.currentTimeMillis();
        // The maps must exist before loadMonthPunchData, because its callbacks clear and refill
        // them.
        calendarView.scrollToCurrent();
        punchMap = new HashMap<>();
        punchDays = new TreeSet<>();
        groupNames = new HashMap<>();
        adapter = new QDSelfRecordAdapter(context);
        lvList.setAdapter(adapter);
        initTimePicker();
        loadMonthPunchData();
        // Only days inside the selected month can be picked
        calendarView.setOnCalendarInterceptListener(new CalendarView.OnCalendarInterceptListener() {
            @Override
            public boolean onCalendarIntercept(Calendar calendar) {
                // java.util.Calendar MONTH is zero-based while the library Calendar month is
                // one-based, hence the +1; for example the first month gives MONTH 0 and is
                // compared as 1.
                java.util.Calendar calendarCurrent = java.util.Calendar.getInstance();
                calendarCurrent.setTimeInMillis(selectedTime);
                int year = calendarCurrent.get(java.util.Calendar.YEAR);
                int month = calendarCurrent.get(java.util.Calendar.MONTH) + 1;
                // Returns true to block a day whose year or month differs from selectedTime, so
                // the first day of the next month is blocked while any day of the shown month is
                // allowed.
                return year != calendar.getYear() || month != calendar.getMonth();
            }

            @Override
            public void onCalendarInterceptClick(Calendar calendar, boolean b) {

            }
        });
        calendarView.setOnCalendarSelectListener(new CalendarView.OnCalendarSelectListener() {
            @Override
            public void onCalendarSelect(Calendar calendar, boolean b) {
                // Redraws from the cached punchMap only; no request is made on day selection.
                updateDayRecords();
            }

            @Override
            public void onCalendarOutOfRange(Calendar calendar) {

            }
        });
        tvTime.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                java.util.Calendar calendar = java.util.Calendar.getInstance();
                calendar.setTimeInMillis(selectedTime);
                // Opens the picker on the month already shown, not on today.
                timePickerView.setDate(calendar);
                timePickerView.show();
            }
        });
        ivExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between the full month pager and the single-week pager; the arrow turns
                // down when only the week row is visible.
                if (calendarView.getMonthViewPager().getVisibility() == View.VISIBLE) {
                    calendarView.getMonthViewPager().setVisibility(View.GONE);
                    calendarView.getWeekViewPager().setVisibility(View.VISIBLE);
                    ivExpand.setImageResource(R.drawable.ic_arrow_down);
                } else {
                    calendarView.getMonthViewPager().setVisibility(View.VISIBLE);
                    calendarView.getWeekViewPager().setVisibility(View.GONE);
                    ivExpand.setImageResource(R.drawable.ic_arrow_up);
                }

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and returned again if the view is recreated, so the layout is
        // inflated at most once per fragment instance.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.fragment_self_record, null);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binds every view field; other methods assume these are non-null, so this must finish
        // before onActivityCreated.
        lvList = view.findViewById(R.id.lv_list);
        tvTime = view.findViewById(R.id.tv_time);
        tvInfo = view.findViewById(R.id.tv_info);
        layoutTotalContainer = view.findViewById(R.id.layout_total_container);
        layoutWorkContainer = view.findViewById(R.id.layout_work_container);
        tvClockInAndOutRecord = view.findViewById(R.id.tv_clock_in_and_out_record);
        tvClockInRecord = view.findViewById(R.id.tv_clock_in_record);
        ivSplit = view.findViewById(R.id.iv_split);
        ivLine = view.findViewById(R.id.iv_line);
        calendarView = view.findViewById(R.id.calendar_view);
        ivExpand = view.findViewById(R.id.iv_expand);
        tvRecordEmpty = view.findViewById(R.id.tv_record_empty);
    }

    public final void addPunchEntity(QDPunchRecordEntity entity) {
        String kqDay;
        for (QDPunchRecordEntity.PunchBean punchBean : entity.getPunch()) {
            // Each punch is filed under its own day plus the entity's group id, so two groups
            // punching on one day stay in separate lists.
            kqDay = punchBean.getKqDt() + "_" + entity.getGroup().getId();
            punchDays.add(punchBean.getKqDt());
            if (!punchMap.containsKey(kqDay)) {
                List<QDPunchRecordEntity.PunchBean> punchBeans = new ArrayList<>();
                punchMap.put(kqDay, punchBeans);
            }
            punchMap.get(kqDay).add(punchBean);
        }
        // Re-marks every known day and redraws the selected day after each entity, so the screen
        // is current even while later groups are still being added.
        markCalendarDates();
        updateDayRecords();
    }

    public final void markCalendarDates() {
        for (String kqDay : punchDays) {
            // Each day string is parsed as yyyyMMdd and split into year, one-based month and day,
            // so the calendar can show a scheme mark on that cell.
            Date date = DateFormatUtil.parseDate(kqDay, "yyyyMMdd");
            java.util.Calendar calendarTemp = java.util.Calendar.getInstance();
            calendarTemp.setTime(date);
            Calendar calendar = new Calendar();
            calendar.setYear(calendarTemp.get(java.util.Calendar.YEAR));
            calendar.setMonth(calendarTemp.get(java.util.Calendar.MONTH) + 1);
            calendar.setDay(calendarTemp.get(java.util.Calendar.DAY_OF_MONTH));
            calendarView.addSchemeDate(calendar);
        }
    }

    public final void addTotalView(QDPunchRecordEntity entity) {
        // One totals card is inflated per group and appended, so callers must clear
        // layoutTotalContainer first to avoid duplicate cards.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_self_record_total, null);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        TextView tvNormal = view.findViewById(R.id.tv_normal);
        TextView tvLate = view.findViewById(R.id.tv_late);
        TextView tvLack = view.findViewById(R.id.tv_sign);
        TextView tvByRule = view.findViewById(R.id.tv_leave_early);
        tvTitle.setText(entity.getGroup().getName());
        layoutTotalContainer.addView(view);
        List<QDPunchRecordEntity.StateBean> stateBeanList = entity.getState();
        Set<String> normalDay = new HashSet<>();
        int lateCount = 0;
        int priorCount = 0;
        int leaveCount = 0;
        int sumPunchCount;
        for (QDPunchRecordEntity.StateBean stateBean : stateBeanList) {
            // A day counts as normal only when every expected punch was normal and at least one
            // punch was expected; for example total 2 with normal 2 counts, while total 0 with
            // normal 0 does not.
            if (stateBean.getValNormal() == (sumPunchCount = stateBean.getTotalPunchCount())
                    && sumPunchCount > 0) {
                // A set is used so several state rows for the same day still count as one normal
                // day.
                normalDay.add(stateBean.getKqDt());
            }
            priorCount += stateBean.getValEarly();
            lateCount += stateBean.getValLate();
            leaveCount += stateBean.getValLack();
        }
        tvNormal.setText(String.valueOf(normalDay.size()));
        tvLate.setText(String.valueOf(lateCount));
        tvByRule.setText(String.valueOf(priorCount));
        tvLack.setText(String.valueOf(leaveCount));
        // Totals are drawn before the entity's punches are merged into the shared maps.
        addPunchEntity(entity);
    }

    @SuppressLint("StringFormatMatches")
    public final void loadMonthPunchData() {
        // The header shows year and month, and the two section titles get the two-digit month
        // filled into their format strings.
        tvTime.setText(DateFormatUtil.format(selectedTime, "yyyy年MM月"));
        tvClockInAndOutRecord.setText(String.format(getString(R.string.clock_in_and_out_record), DateFormatUtil.format(selectedTime, "MM")));
        tvClockInRecord.setText(String.format(getString(R.string.field_clock_in_record), DateFormatUtil.format(selectedTime, "MM")));
        java.util.Calendar time = java.util.Calendar.getInstance();
        time.setTimeInMillis(selectedTime);
        // Limits the calendar to the first through last day of the month; getActualMaximum gives
        // the real length, for example 28 or 29 for February and 31 for a long month.
        calendarView.setRange(time.get(java.util.Calendar.YEAR),
                time.get(java.util.Calendar.MONTH) + 1, 1,
                time.get(java.util.Calendar.YEAR),
                time.get(java.util.Calendar.MONTH) + 1, time.getActualMaximum(java.util.Calendar.DAY_OF_MONTH));
        QDClient.getInstance().getSignManager().getPunchDataByMonth(
                DateFormatUtil.format(selectedTime, "yyyyMM"), new QDResultCallBack<String>() {
                    @Override
                    public void onSuccess(String result) {
                        // The response can arrive after the fragment is detached; getString and
                        // getResources would then throw, so the result is dropped.
                        if (!isAdded()) {
                            return;
                        }
                        JsonObject jsData = QDGson.getGson().fromJson(result, JsonObject.class);
                        // Cleared first so a response without a "sign" array hides the sign list
                        // instead of showing the previous month's records.
                        signRecords = null;
                        if (jsData.has("sign") && jsData.get("sign").isJsonArray()) {
                            signRecords = jsData.get("sign").getAsJsonArray();
                        }
                        if (jsData.has("kq") && jsData.get("kq").isJsonArray()) {
                            List<QDPunchRecordEntity> dataList = QDGson.getGson().fromJson(jsData.get("kq").getAsJsonArray().toString(),
                                    new TypeToken<List<QDPunchRecordEntity>>() {
                                    }.getType());
                            // Old totals, names, days and punches are removed before the rebuild;
                            // without a "kq" array they are left as they were and only the sign
                            // list and counts change.
                            layoutTotalContainer.removeAllViews();
                            groupNames.clear();
                            punchDays.clear();
                            punchMap.clear();
                            for (QDPunchRecordEntity entity : dataList) {
                                // The group name is stored before addTotalView, because that call
                                // redraws the day and addRuleRecords looks up the name for its
                                // titles.
                                groupNames.put(entity.getGroup().getId(), entity.getGroup().getName());
                                addTotalView(entity);
                            }
                            // Called again after the loop so the selected day reflects every
                            // group, even when the list was empty and addTotalView never ran.
                            updateDayRecords();
                        }
                        updateListVisibility();
                        // Fills the info text with the number of distinct punch days and the
                        // number of sign records, zero when there are none.
                        tvInfo.setText(String.format(getResources().getString(R.string.record_info), punchDays.size(), signRecords != null ? signRecords.size() : 0));
                    }

                    @Override
                    public void onError(String errMsg) {
                        if (!isAdded()) {
                            return;
                        }
                        // On failure every cache and view is emptied and both counts read zero, so
                        // no data from the previous month remains on screen.
                        signRecords = null;
                        layoutTotalContainer.removeAllViews();
                        groupNames.clear();
                        punchDays.clear();
                        punchMap.clear();
                        updateListVisibility();
                        updateDayRecords();
                        tvInfo.setText(String.format(getResources().getString(R.string.record_info), 0, 0));
                    }
                });
    }

    public final void initTimePicker() {
        TimePickerBuilder builder = new TimePickerBuilder(context,
                new OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date, View v) {
                        // Only year and month columns are shown, so the picked date is somewhere
                        // in that month, which is all selectedTime needs.
                        selectedTime = date.getTime();
                        loadMonthPunchData();
                    }
                });
        builder.setType(new boolean[]{true, true, false, false, false, false});
        builder.setCancelText(getResources().getString(R.string.str_cancel));
        builder.setSubmitText(getResources().getString(R.string.str_sure));
        builder.setSubmitColor(0);
        builder.setContentTextSize(15);
        builder.setTextColorOut(getResources().getColor(R.color.colorTextNormal));
        builder.setTextColorCenter(getResources().getColor(R.color.colorTextTitle));
        builder.setLineSpacingMultiplier(2.5f);
        // Six labels match the six column flags above; only the first two columns are displayed.
        builder.setLabel(getResources().getString(R.string.str_year),
                getResources().getString(R.string.str_month),
                getResources().getString(R.string.str_day),
                getResources().getString(R.string.str_hour),
                getResources().getString(R.string.str_minute),
                "");
        builder.setOutSideCancelable(true);
        timePickerView = builder.build();
    }

    public final void addRuleRecords(List<QDPunchRecordEntity.PunchBean> punchBeans) {
        // The list is never empty here: addDayRecords only creates a group after adding a punch to
        // it.
        QDPunchRecordEntity.PunchBean punchBeanTemp = punchBeans.get(0);
        String groupName = groupNames.get(punchBeanTemp.getGroupId());
        int ruleIndex = punchBeanTemp.getRuleIndex();
        // Type 1 is the on-work punch; the following one, if any, is the off-work punch
        if (punchBeanTemp.getKqType() == 1) {
            addShiftPunchView(groupName, punchBeanTemp, ruleIndex);
            if (punchBeans.size() > 1) {
                punchBeanTemp = punchBeans.get(1);
            } else {
                punchBeanTemp = null;
            }
            addOffWorkPunchView(punchBeanTemp);
        } else {
            addShiftPunchView(groupName, null, ruleIndex);
            addOffWorkPunchView(punchBeanTemp);
        }
    }

    public final void updateListVisibility() {
        // The adapter is only given data when there is at least one record; otherwise the list and
        // its header and dividers are hidden.
        if (null != signRecords && signRecords.size() != 0) {
            tvClockInRecord.setVisibility(View.VISIBLE);
            ivLine.setVisibility(View.VISIBLE);
            lvList.setVisibility(View.VISIBLE);
            ivSplit.setVisibility(View.VISIBLE);
            adapter.setData(signRecords);
        } else {
            tvClockInRecord.setVisibility(View.GONE);
            ivLine.setVisibility(View.GONE);
            lvList.setVisibility(View.GONE);
            ivSplit.setVisibility(View.GONE);
        }
    }

    public final String getStatusText(int type) {
        // Status codes 2 and 4 share the lack-of-punch text; any code other than 1 to 4 shows no
        // status.
        if (type == 1) {
            return getString(R.string.late_punch);
        } else if (type == 3) {
            return getString(R.string.early_punch);
        } else if (type == 2) {
            return getString(R.string.lack_punch);
        } else if (type == 4) {
            return getString(R.string.lack_punch);
        } else {
            return "";
        }
    }

    public final void addDayRecords(String kqDay) {
        // The key comes from updateDayRecords, which only passes keys with a non-empty list, so
        // dataList is not null here.
        List<QDPunchRecordEntity.PunchBean> dataList = punchMap.get(kqDay);
        // Sorting first keeps each rule's punches in time order, which addRuleRecords relies on.
        ListUtil.sortPunchesByTime(dataList);
        // Group the day's punches by group and rule index
        Map<String, List<QDPunchRecordEntity.PunchBean>> map = new ArrayMap<>();
        List<QDPunchRecordEntity.PunchBean> punchBeans;
        QDPunchRecordEntity.PunchBean entity;
        String key;
        int size = dataList.size();
        for (int i = 0; i < size; i++) {
            entity = dataList.get(i);
            // All punches here already share one day and group, so in practice the key splits them
            // by rule index.
            key = entity.getGroupId() + "_" + entity.getRuleIndex();
            if (!map.containsKey(key)) {
                map.put(key, new ArrayList<QDPunchRecordEntity.PunchBean>());
            }
            map.get(key).add(entity);
        }
        // ArrayMap does not keep insertion order, so rule blocks follow the map's own key order
        // rather than punch time.
        for (String temp : map.keySet()) {
            punchBeans = map.get(temp);
            addRuleRecords(punchBeans);
        }
    }

    public final void addShiftPunchView(String groupName, QDPunchRecordEntity.PunchBean punchBean, int pos) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_self_record, null);
        TextView clockOnRecord = view.findViewById(R.id.tv_name);
        TextView punchLocation = view.findViewById(R.id.tv_location);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        TextView punchStatus = view.findViewById(R.id.tv_punch_status);
        tvTitle.setText(groupName);
        // This second setText replaces the group-only title with one showing the one-based rule
        // number and the group name; rule index 0 appears as 1.
        tvTitle.setText("第" + (pos + 1) + "次上下班打卡 (" + groupName + ")");
        clockOnRecord.setText(R.string.go_on_work);
        // The top connector line is hidden because this row starts a rule block;
        // addOffWorkPunchView shows it on the row below.
        view.findViewById(R.id.iv_line1).setVisibility(View.INVISIBLE);
        if (null == punchBean) {
            clockOnRecord.setText(getString(R.string.go_on_work) + " " + getString(R.string.not_punch));
            punchLocation.setVisibility(View.INVISIBLE);
            punchStatus.setText(R.string.lack_punch);
        } else {
            // kqTime is in seconds; multiplying by 1000L gives milliseconds in long arithmetic, so
            // large values cannot overflow int.
            clockOnRecord.setText(getString(R.string.go_on_work) + " " + DateFormatUtil.format(punchBean.getKqTime() * 1000L, "HH:mm"));
            // A "gps" punch type in any letter case gets the location icon; every other type gets
            // the Wi-Fi icon.
            if (punchBean.getPunchType().equalsIgnoreCase("gps")) {
                punchLocation.setCompoundDrawablesRelativeWithIntrinsicBounds(R.mipmap.ic_punch_location, 0, 0, 0);
            } else {
                punchLocation.setCompoundDrawablesRelativeWithIntrinsicBounds(R.mipmap.ic_punch_wifi, 0, 0, 0);
            }
            punchLocation.setText(punchBean.getPunchData());
            punchStatus.setText(getStatusText(punchBean.getKqStatus()));
        }
        layoutWorkContainer.addView(view);
    }

    public final void addOffWorkPunchView(QDPunchRecordEntity.PunchBean punchBean) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_self_record, null);
        TextView clockOffRecord = view.findViewById(R.id.tv_name);
        TextView punchLocation = view.findViewById(R.id.tv_location);
        TextView punchStatus = view.findViewById(R.id.tv_punch_status);
        // The off-work row has no title and shows the upper connector but hides the lower one,
        // closing the block opened by the on-work row.
        view.findViewById(R.id.tv_title).setVisibility(View.GONE);
        view.findViewById(R.id.iv_line1).setVisibility(View.VISIBLE);
        view.findViewById(R.id.iv_line2).setVisibility(View.INVISIBLE);
        if (null == punchBean) {
            clockOffRecord.setText(getString(R.string.go_off_work) + " " + getString(R.string.not_punch));
            // Unlike the on-work row, the missing location collapses fully here instead of keeping
            // its space.
            punchLocation.setVisibility(View.GONE);
            punchStatus.setText(R.string.lack_punch);
        } else {
            if (punchBean.getPunchType().equalsIgnoreCase("gps")) {
                punchLocation.setCompoundDrawablesRelativeWithIntrinsicBounds(R.mipmap.ic_punch_location, 0, 0, 0);
            } else {
                punchLocation.setCompoundDrawablesRelativeWithIntrinsicBounds(R.mipmap.ic_punch_wifi, 0, 0, 0);
            }
            punchLocation.setText(punchBean.getPunchData());
            clockOffRecord.setText(getString(R.string.go_off_work) + " " + DateFormatUtil.format(punchBean.getKqTime() * 1000L, "HH:mm"));
            punchStatus.setText(getStatusText(punchBean.getKqStatus()));
        }
        layoutWorkContainer.addView(view);
    }

    public void reload() {
        // Ignored while detached, since loading touches views and resources.
        if (isAdded()) {
            loadMonthPunchData();
        }
    }

    public final void updateDayRecords() {
        // Rows from the previous selection are removed before the selected day is rebuilt.
        layoutWorkContainer.removeAllViews();
        // The selected day's string is joined with each group id to form punchMap keys, so it must
        // match the kqDt format used in addPunchEntity to find anything.
        String selectCalendar = calendarView.getSelectedCalendar().toString();
        for (String key : groupNames.keySet()) {
            if (punchMap.containsKey(selectCalendar + "_" + key) && punchMap.get(selectCalendar + "_" + key).size() > 0) {
                addDayRecords(selectCalendar + "_" + key);
            }
        }
        // With no rows added, the container is hidden and the empty-record text is shown instead.
        if (layoutWorkContainer.getChildCount() == 0) {
            layoutWorkContainer.setVisibility(View.GONE);
            tvRecordEmpty.setVisibility(View.VISIBLE);
        } else {
            layoutWorkContainer.setVisibility(View.VISIBLE);
            tvRecordEmpty.setVisibility(View.GONE);
        }
    }
}
