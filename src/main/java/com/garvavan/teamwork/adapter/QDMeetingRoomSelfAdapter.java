package com.garvavan.teamwork.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garvavan.teamwork.R;
import com.garvavan.teamwork.activity.QDMeetingRoomSelfActivity;

import unnamed.MultiClickListener;
import unnamed.RoomSelfViewHolder;
import unnamed.qw0;
import unnamed.vw0;

/**
 * 我的预约adapter
 */
public class QDMeetingRoomSelfAdapter extends BaseAdapter {
    /**
     * The user's own bookings. context must be a QDMeetingRoomSelfActivity, because each row's
     * action casts to it.
     */
    public qw0 items;
    public Context context;

    public QDMeetingRoomSelfAdapter(Context context) {
        this.context = context;
    }

    public void setItems(qw0 items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public vw0 getItem(int position) {
        return items.get(position).e();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RoomSelfViewHolder holder;
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_meeting_room_self, null);
            holder = new RoomSelfViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (RoomSelfViewHolder) convertView.getTag();
        }

        vw0 jo = items.get(position).e();
        holder.roomView.setText(jo.a("room").e().a("name").h());
        holder.themeView.setText(context.getString(R.string.meeting_theme, jo.a("title").h()));
        // "HHmm~HHmm" becomes "dt HH:mm~HH:mm"
        String time = jo.a("begin_time").h() + "~" + jo.a("end_time").h();
        StringBuilder sb = new StringBuilder(time);
        // Inserting from the end first keeps index 2 pointing into the begin time. "0930~1100"
        // becomes "0930~11:00", then "09:30~11:00", then gets the dt prefix. This relies on each
        // time having exactly four characters.
        sb.insert(time.length() - 2, ":");
        sb.insert(2, ":");
        sb.insert(0, jo.a("dt").h() + " ");
        holder.timeView.setText(sb.toString());

        holder.actionView.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                ((QDMeetingRoomSelfActivity) context).onItemActionClick(v, position);
            }
        });

        return convertView;
    }

    /**
     * Needs items to be set. The position is the one the row's action was bound with.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyDataSetChanged();
    }
}
