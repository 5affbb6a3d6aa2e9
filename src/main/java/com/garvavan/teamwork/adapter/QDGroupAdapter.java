/*
 * Feeds a ListView with QDGroup rows, where entries with an empty id are section titles and the
 * rest are group rows that show an icon. Two view types let the ListView recycle title and group
 * views separately, so a reused convertView has the matching layout and a GroupViewHolder in its
 * tag. setGroups keeps the caller's list by reference, and clear empties that same list.
 */
package com.garvavan.teamwork.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.eldanix.base.bean.QDGroup;
import com.garvavan.teamwork.R;

import java.util.List;

import unnamed.GroupViewHolder;
import unnamed.ImageLoaderUtil;

/**
 * 群组列表adapter
 */
public class QDGroupAdapter extends BaseAdapter {
    public List<QDGroup> groups;
    public Context context;

    public QDGroupAdapter(Context context) {
        this.context = context;
    }

    public void setGroups(List<QDGroup> groups) {
        this.groups = groups;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return groups == null ? 0 : groups.size();
    }

    /**
     * Must stay at 2 to match the two values getItemViewType returns, because the ListView
     * recycles views only within one type.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // entries without an id are section titles
        return TextUtils.isEmpty(groups.get(position).getId()) ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        if (null == convertView) {
            // The layout is picked only when inflating, and recycled views keep theirs. This works
            // because the ListView hands back only a view of the same type.
            if (getItemViewType(position) == 0) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_group_title, null);
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_group, null);
            }
            holder = new GroupViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        QDGroup group = groups.get(position);
        holder.nameView.setText(group.getName());
        // Title rows get only their text; the icon is loaded only for group rows.
        if (getItemViewType(position) != 0) {
            ImageLoaderUtil.getInstance().loadGroupIcon(context, group.getIcon(), holder.iconView);
        }

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public QDGroup getItem(int position) {
        return groups.get(position);
    }

    /**
     * Does nothing while no list has been set.
     */
    public void clear() {
        if (groups != null) {
            groups.clear();
            notifyDataSetChanged();
        }
    }
}
