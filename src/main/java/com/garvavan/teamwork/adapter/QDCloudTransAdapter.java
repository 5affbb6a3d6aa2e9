/*
 * Feeds a ListView from the QDCloudFileTrans list that setTransList swaps in, with two recycled
 * row kinds. getItemViewType sends a row with an empty md5 to the header layout (type 0) and every
 * other row to the item_file layout (type 1), so a recycled header view is never handed to a
 * transfer row. getView fills every field of a transfer row on each bind, because a recycled view
 * still shows the previous row's text.
 */
package com.garvavan.teamwork.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldanix.base.bean.QDCloudFileTrans;
import com.garvavan.teamwork.R;

import java.util.List;

import unnamed.AppUtil;
import unnamed.DateFormatUtil;

/**
 * Transfers of QDCloudUploadFragment. Entries without an md5 are section headers carrying only a
 * name; a transfer shows its size, and its time or, until done (status 2), "Uploading" or, for a
 * download, "Not downloaded".
 */
public class QDCloudTransAdapter extends BaseAdapter {
    public List<QDCloudFileTrans> transList;
    public Context context;

    public QDCloudTransAdapter(Context context) {
        this.context = context;
    }

    /**
     * The list is kept, not copied; null is allowed and makes getCount return 0.
     */
    public void setTransList(List<QDCloudFileTrans> transList) {
        this.transList = transList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return transList == null ? 0 : transList.size();
    }

    @Override
    public QDCloudFileTrans getItem(int position) {
        return transList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of values getItemViewType returns (0 and 1), since ListView keeps
        // a recycle pool per type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // A null or empty md5 both count as a header row.
        return TextUtils.isEmpty(transList.get(position).getMd5()) ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        QDCloudFileTrans trans = transList.get(position);
        if (getItemViewType(position) == 0) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_contact_title, null);
            }
            ((TextView) convertView.findViewById(R.id.tv_name)).setText(trans.getName());
            return convertView;
        }
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_file, null);
        }
        ((ImageView) convertView.findViewById(R.id.iv_icon)).setImageResource(AppUtil.getFileIconRes(context, trans.getName()));
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(trans.getName());
        ((TextView) convertView.findViewById(R.id.tv_size)).setText(AppUtil.formatFileSize(trans.getSize()));
        TextView timeView = (TextView) convertView.findViewById(R.id.tv_time);
        // Any status other than 2 shows a state label instead of a time: direction 0 reads as not
        // downloaded, every other direction as uploading. For a done row, multiplying by the long
        // 1000L keeps the milliseconds product in long arithmetic.
        if (trans.getStatus() == 2) {
            // createTime is in seconds, as copied from the cloud entry
            timeView.setText(DateFormatUtil.format(trans.getCreateTime() * 1000L, "yyyy-MM-dd HH:mm"));
        } else {
            timeView.setText(trans.getDirection() == 0 ? R.string.file_undownload : R.string.file_uploading);
        }
        return convertView;
    }
}
