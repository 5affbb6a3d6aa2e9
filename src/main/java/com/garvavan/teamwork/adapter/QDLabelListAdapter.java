/*
 * Holds an editable list of QDLabel objects for a ListView, showing each label's title in a
 * user-detail row layout. Labels are appended with addLabel, replaced in place with setLabel and
 * deleted with removeLabel. The last two ignore a position at or past the end, and ignore any call
 * made before a list exists.
 */
package com.garvavan.teamwork.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.eldanix.base.model.QDLabel;
import com.garvavan.teamwork.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.UserDetailViewHolder;

/**
 * 标签列表adapter
 */
public class QDLabelListAdapter extends BaseAdapter {
    public List<QDLabel> labels;
    public Context context;

    public QDLabelListAdapter(Context context) {
        this.context = context;
    }

    public void setLabels(List<QDLabel> labels) {
        this.labels = labels;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return labels == null ? 0 : labels.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserDetailViewHolder holder;
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_user_detail, null);
            holder = new UserDetailViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (UserDetailViewHolder) convertView.getTag();
        }

        QDLabel label = labels.get(position);
        // Only the title view is set on each bind.
        holder.titleView.setText(label.getTitle());

        return convertView;
    }

    @Override
    public QDLabel getItem(int position) {
        return labels.get(position);
    }

    /**
     * Labels are appended, so a new label shows last; the list is created on first use.
     */
    public void addLabel(QDLabel label) {
        if (labels == null) {
            labels = new ArrayList<>();
        }
        labels.add(label);
        notifyDataSetChanged();
    }

    public void removeLabel(int position) {
        if (labels == null || position >= labels.size()) {
            return;
        }
        labels.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Replaces the label at this position without changing the count, so the row stays where it
     * is.
     */
    public void setLabel(int position, QDLabel label) {
        if (labels == null || position >= labels.size()) {
            return;
        }
        labels.set(position, label);
        notifyDataSetChanged();
    }
}
