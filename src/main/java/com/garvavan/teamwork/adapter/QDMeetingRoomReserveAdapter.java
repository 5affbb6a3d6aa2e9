/*
 * Renders participants from a Gson JsonArray in a ListView, each element an object whose id, name
 * and avatar strings feed the avatar loader and the name text. The holder is a plain inner class
 * filled by findViewById on first inflation and stored in the view's tag for reuse.
 */
package com.garvavan.teamwork.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvavan.teamwork.R;

import unnamed.ImageLoaderUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * 会议室预约参会人adapter
 */
public class QDMeetingRoomReserveAdapter extends BaseAdapter {
    public JsonArray items;
    public Context context;

    public QDMeetingRoomReserveAdapter(Context context) {
        this.context = context;
    }

    public void setItems(JsonArray items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Zero until setItems is called.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReserveViewHolder holder;
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_group_member, null);
            holder = new ReserveViewHolder();
            holder.iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        } else {
            holder = (ReserveViewHolder) convertView.getTag();
        }

        // Precondition: each element is a JSON object with id, name and avatar present. get
        // returns null for a missing key, and getAsString on that null throws.
        JsonObject jo = items.get(position).getAsJsonObject();
        ImageLoaderUtil.getInstance().loadAvatar(context, jo.get("id").getAsString(), jo.get("name").getAsString(), jo.get("avatar").getAsString(), holder.iconView);
        holder.nameView.setText(jo.get("name").getAsString());

        return convertView;
    }

    /**
     * Holds the two views looked up once per inflated row, so rebinding avoids repeated
     * findViewById calls.
     */
    public class ReserveViewHolder {
        public ImageView iconView;
        public TextView nameView;
    }
}
