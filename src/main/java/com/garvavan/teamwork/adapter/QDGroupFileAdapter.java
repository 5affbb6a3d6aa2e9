/*
 * Lists file records in a ListView, one row per QDFileModel. Each row shows an icon chosen from
 * the file name, the name, the creator name, a formatted size and a formatted creation time.
 * setFiles stores the caller's list by reference. prependFile, removeFile and findPositionByGid
 * then work on that list, and each change is followed by notifyDataSetChanged.
 */
package com.garvavan.teamwork.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.eldanix.base.model.QDFileModel;
import com.garvavan.teamwork.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtil;
import unnamed.DateFormatUtil;
import unnamed.ItemViewHolder;

public class QDGroupFileAdapter extends BaseAdapter {
    public List<QDFileModel> files;
    public Context context;

    public QDGroupFileAdapter(Context context) {
        this.context = context;
    }

    public void setFiles(List<QDFileModel> files) {
        this.files = files;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return files == null ? 0 : files.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_group_file, null);
            holder = new ItemViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }

        QDFileModel fileModel = files.get(position);
        holder.iconView.setImageResource(AppUtil.getFileIconRes(context, fileModel.getName()));
        holder.nameText.setText(fileModel.getName());
        holder.subtitleView.setText(fileModel.getCreateUname());
        holder.sizeView.setText(AppUtil.formatFileSize(fileModel.getSize()));
        // The 1000L literal keeps the multiplication of the stored creation time in long
        // arithmetic before the result is formatted.
        holder.timeText.setText(DateFormatUtil.formatTime(context, fileModel.getCreateTime() * 1000L));

        return convertView;
    }

    @Override
    public QDFileModel getItem(int position) {
        return files.get(position);
    }

    /**
     * New files go to the top, so index 0 is the most recently prepended one. With no list yet, a
     * new one is created holding just this file.
     */
    public void prependFile(QDFileModel file) {
        if (files == null) {
            files = new ArrayList<>();
            files.add(file);
        } else {
            files.add(0, file);
        }
        notifyDataSetChanged();
    }

    public void removeFile(int position) {
        // A position at or past the end is ignored, and so is any position while the list is
        // unset.
        if (files == null || position >= files.size()) {
            return;
        }
        files.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Scans in order, comparing each file's gid with the argument while ignoring case. Returns the
     * first matching index, or -1 when nothing matches. It also returns -1 when the list is unset,
     * because getCount is then 0.
     */
    public int findPositionByGid(String gid) {
        for (int i = 0; i < getCount(); ++i) {
            if (files.get(i).getGid().equalsIgnoreCase(gid)) {
                return i;
            }
        }
        return -1;
    }
}
