package com.garvavan.teamwork.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvavan.teamwork.R;
import com.google.gson.JsonObject;

import unnamed.DateFormatUtil;

/**
 * Sign records of one day reported to the user (JSON objects with user_name, create_time in
 * seconds, area and note). getItem gives a record's JSON text, the "info" QDSignDetailActivity
 * opens.
 */
public class QDSummaryAdapter extends QDJsonArrayAdapter {
    public QDSummaryAdapter(Context context) {
        super(context);
    }

    @Override
    public String getItem(int position) {
        return data.get(position).toString();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_sign_record, null);
        }
        JsonObject record = data.get(position).getAsJsonObject();
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(record.get("user_name").getAsString());
        ((TextView) convertView.findViewById(R.id.tv_time)).setText(DateFormatUtil.format(record.get("create_time").getAsLong() * 1000L, "HH:mm"));
        ((TextView) convertView.findViewById(R.id.tv_address)).setText(record.get("area").getAsString());
        ((TextView) convertView.findViewById(R.id.tv_content)).setText(record.get("note").getAsString());
        return convertView;
    }
}
