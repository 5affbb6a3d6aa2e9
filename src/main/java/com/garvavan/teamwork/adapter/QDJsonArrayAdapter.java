package com.garvavan.teamwork.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import com.google.gson.JsonArray;

/**
 * A list of the JSON array set by setData; subclasses give getItem and getView.
 */
public abstract class QDJsonArrayAdapter extends BaseAdapter {
    public JsonArray data;
    public Context context;

    public QDJsonArrayAdapter(Context context) {
        this.context = context;
    }

    public void setData(JsonArray data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
