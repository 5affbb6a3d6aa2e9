/*
 * Displays a ListView of QDMeetingModel rows with title, host name, start time and a status label.
 * The status is computed at bind time by comparing the current time in seconds with the meeting's
 * start and end. It therefore changes only when rows are rebound.
 */
package com.garvavan.teamwork.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garvavan.teamwork.R;
import com.garvavan.teamwork.entity.QDMeetingModel;

import java.util.List;

import unnamed.DateFormatUtil;
import unnamed.MeetingViewHolder;

public class QDMeetingListAdapter extends BaseAdapter {

    public Context context;
    public List<QDMeetingModel> meetings;

    public QDMeetingListAdapter(Context context) {
        this.context = context;
    }

    public void setMeetings(List<QDMeetingModel> meetings) {
        this.meetings = meetings;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return meetings == null ? 0 : meetings.size();
    }

    @Override
    public QDMeetingModel getItem(int position) {
        return meetings.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MeetingViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_meeting, null);
            holder = new MeetingViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MeetingViewHolder) convertView.getTag();
        }

        QDMeetingModel meeting = meetings.get(position);
        holder.titleView.setText(meeting.getTitle());
        // Precondition: every meeting has a creator, since getCreator().getName() is called
        // directly.
        holder.hostView.setText("主持人: " + meeting.getCreator().getName());
        holder.timeView.setText(DateFormatUtil.formatTime(context, meeting.getStartTime() * 1000L));
        // Dividing by 1000 puts the clock in seconds, the unit the start and end times are
        // compared in.
        long now = System.currentTimeMillis() / 1000;
        // There are three cases: before start, after end, or in between. A meeting at exactly its
        // start or end second counts as running. For example, with start 100 and end 200, now 200
        // gives the in-progress text and now 201 gives the ended text.
        if (now < meeting.getStartTime()) {
            holder.statusView.setText("未开始");
            holder.statusView.setTextColor(Color.parseColor("#666666"));
        } else if (now > meeting.getEndTime()) {
            holder.statusView.setText("已结束");
            holder.statusView.setTextColor(Color.parseColor("#666666"));
        } else {
            holder.statusView.setText("进行中");
            // Only the running status uses #0099FF; the other two share #666666.
            holder.statusView.setTextColor(Color.parseColor("#0099FF"));
        }
        return convertView;
    }
}
