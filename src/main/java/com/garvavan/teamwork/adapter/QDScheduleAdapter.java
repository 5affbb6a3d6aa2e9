/*
 * Binds a day's QDSchedule list into item_schedule rows and forwards each row's two taps,
 * recipients and confirm, to the ScheduleActionListener given at construction. getView formats the
 * time span, joins the recipient names, and scans the recipients for the logged-in user to decide
 * whether the confirm button shows.
 */
package com.garvavan.teamwork.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.model.QDSchedule;
import com.garvavan.teamwork.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.DateFormatUtil;

/**
 * The schedules of one day (QDScheduleActivity): name, time and recipients; a recipient who is asked to confirm
 * and has not yet gets a confirm button.
 */
public class QDScheduleAdapter extends BaseAdapter {
    /**
     * Null until setData is called; getCount then returns 0.
     */
    public List<QDSchedule> schedules;
    public Context context;
    public ScheduleActionListener actionListener;

    public QDScheduleAdapter(Context context, ScheduleActionListener actionListener) {
        this.context = context;
        this.actionListener = actionListener;
    }

    public void setData(List<QDSchedule> schedules) {
        this.schedules = schedules;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return schedules == null ? 0 : schedules.size();
    }

    @Override
    public QDSchedule getItem(int position) {
        return schedules.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_schedule, null);
        }
        final QDSchedule schedule = schedules.get(position);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(schedule.getName());
        // The server keeps times in seconds.
        String time;
        // A full-day schedule shows only its begin date. Any other schedule shows begin and end as
        // month-day hour:minute, joined by " - ".
        if (schedule.getIsFullday() == 1) {
            time = DateFormatUtil.format(schedule.getBeginTime() * 1000L, "yyyy-MM-dd");
        } else {
            time = DateFormatUtil.format(schedule.getBeginTime() * 1000L, "MM-dd HH:mm") + " - "
                    + DateFormatUtil.format(schedule.getEndTime() * 1000L, "MM-dd HH:mm");
        }
        ((TextView) convertView.findViewById(R.id.tv_time)).setText(time);

        List<String> names = new ArrayList<>();
        boolean toConfirm = false;
        // A schedule with no recipient list shows an empty name list and never the confirm button.
        if (schedule.getRecv() != null) {
            for (QDSchedule.Bean recipient : schedule.getRecv()) {
                names.add(recipient.getName());
                // All three must hold: the schedule asks for confirmation, this recipient has not
                // confirmed, and the recipient's id equals the logged-in user's id, ignoring case.
                if (schedule.getIsConfirm() == 1 && recipient.getIsConfirm() == 0
                        && recipient.getId().equalsIgnoreCase(QDLoginInfo.getInstance().getUserId())) {
                    toConfirm = true;
                }
            }
        }
        TextView recipientText = convertView.findViewById(R.id.tv_recipient);
        // Names are joined by ", ", e.g. A and B become "A, B" inside the schedule_recipients
        // string.
        recipientText.setText(context.getString(R.string.schedule_recipients, TextUtils.join(", ", names)));
        // Listeners are attached again on every bind so a recycled row reports the schedule it
        // shows now, not the one it showed before.
        recipientText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onRecipients(schedule);
            }
        });
        TextView confirmText = convertView.findViewById(R.id.tv_confirm);
        confirmText.setVisibility(toConfirm ? View.VISIBLE : View.GONE);
        // The listener is set even when the button is hidden; a GONE view cannot be tapped, so it
        // only fires for rows that showed the button.
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onConfirm(schedule);
            }
        });
        return convertView;
    }

    public interface ScheduleActionListener {
        void onRecipients(QDSchedule schedule);

        void onConfirm(QDSchedule schedule);
    }
}
