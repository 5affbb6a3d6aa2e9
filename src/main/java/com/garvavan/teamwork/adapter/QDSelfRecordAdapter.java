/*
 * Binds each record of the inherited JSON data list to an item_sign_record row for a list view.
 * getView reuses a recycled row when one is passed, hides the name field and fills time, place and
 * remark from the record's keys.
 */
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
 * The user's own sign records of a month (JSON objects with create_time in seconds, area and
 * note): time, place and remark.
 */
public class QDSelfRecordAdapter extends QDJsonArrayAdapter {
    public QDSelfRecordAdapter(Context context) {
        super(context);
    }

    @Override
    public JsonObject getItem(int position) {
        // Gson's getAsJsonObject throws IllegalStateException if the element is not a JSON object.
        return data.get(position).getAsJsonObject();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_sign_record, null);
        }
        // create_time is multiplied by 1000L into milliseconds before formatting, e.g. 1700000000
        // becomes 1700000000000. A missing key makes get return null and the chained call throw.
        JsonObject record = getItem(position);
        convertView.findViewById(R.id.tv_name).setVisibility(View.GONE);
        ((TextView) convertView.findViewById(R.id.tv_time)).setText(DateFormatUtil.format(record.get("create_time").getAsLong() * 1000L, "MM-dd HH:mm"));
        ((TextView) convertView.findViewById(R.id.tv_address)).setText(record.get("area").getAsString());
        ((TextView) convertView.findViewById(R.id.tv_content)).setText(record.get("note").getAsString());
        return convertView;
    }
}
