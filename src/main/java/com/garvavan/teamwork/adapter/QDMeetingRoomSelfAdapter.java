/*
 * Shows room reservations from a JsonArray, each row with a room name, a theme string, a formatted
 * time range and an action button. Tapping the action passes the view and row position to
 * onItemActionClick on the hosting QDMeetingRoomSelfActivity, so that activity must be the
 * context. removeItem deletes an element from the stored array and refreshes.
 */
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
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * 我的预约adapter
 */
public class QDMeetingRoomSelfAdapter extends BaseAdapter {
    public JsonArray items;
    public Context context;

    public QDMeetingRoomSelfAdapter(Context context) {
        this.context = context;
    }

    public void setItems(JsonArray items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public JsonObject getItem(int position) {
        return items.get(position).getAsJsonObject();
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

        JsonObject jo = items.get(position).getAsJsonObject();
        // The room name comes from a nested room object. Each element needs room.name, title,
        // begin_time, end_time and dt.
        holder.roomView.setText(jo.get("room").getAsJsonObject().get("name").getAsString());
        holder.themeView.setText(context.getString(R.string.meeting_theme, jo.get("title").getAsString()));
        // "HHmm~HHmm" becomes "dt HH:mm~HH:mm"
        String time = jo.get("begin_time").getAsString() + "~" + jo.get("end_time").getAsString();
        // Trace: begin_time 0900 and end_time 1030 give "0900~1030". Inserting at length - 2 gives
        // "0900~10:30", inserting at 2 gives "09:00~10:30", and then dt and a space are prepended.
        // The end colon goes in first, because inserting at index 2 first would shift the end
        // minutes one place past the computed index. Both times must be four digits for the colons
        // to land correctly.
        StringBuilder sb = new StringBuilder(time);
        sb.insert(time.length() - 2, ":");
        sb.insert(2, ":");
        sb.insert(0, jo.get("dt").getAsString() + " ");
        holder.timeView.setText(sb.toString());

        // The listener captures this row's position; the cast requires the adapter's context to be
        // QDMeetingRoomSelfActivity.
        holder.actionView.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                ((QDMeetingRoomSelfActivity) context).onItemActionClick(v, position);
            }
        });

        return convertView;
    }

    /**
     * Precondition: items is set and the position is in range. JsonArray.remove then shifts later
     * elements down by one.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyDataSetChanged();
    }
}
