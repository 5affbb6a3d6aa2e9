/*
 * Backs a ListView of QDGroupNotice entries, each row showing the notice text and a subtitle made
 * of the creator name and the creation time. setNotices stores the caller's list. addNotice puts a
 * new notice first and creates the list when none exists. removeNotice drops a notice by index.
 */
package com.garvavan.teamwork.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.eldanix.base.bean.QDGroupNotice;
import com.garvavan.teamwork.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.DateFormatUtil;
import unnamed.ItemViewHolder;

/**
 * 群公告adapter
 */
public class QDGroupNoticeAdapter extends BaseAdapter {
    public List<QDGroupNotice> notices;
    public Context context;

    public QDGroupNoticeAdapter(Context context) {
        this.context = context;
    }

    public void setNotices(List<QDGroupNotice> notices) {
        this.notices = notices;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return notices == null ? 0 : notices.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_group_notice, null);
            holder = new ItemViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }

        QDGroupNotice notice = notices.get(position);
        holder.nameText.setText(notice.getNotice());
        // The subtitle is the creator name, two spaces, then the time in yy/MM/dd HH:mm. The time
        // comes from the stored value multiplied by 1000 in long arithmetic.
        holder.subtitleView.setText(notice.getCreaterName() + "  " + DateFormatUtil.formatDate(notice.getCreateTime() * 1000L, "yy/MM/dd HH:mm"));

        return convertView;
    }

    @Override
    public QDGroupNotice getItem(int position) {
        return notices.get(position);
    }

    /**
     * Newest first: a notice added to an existing list goes to index 0, and with no list a new one
     * holds just this notice.
     */
    public void addNotice(QDGroupNotice notice) {
        if (notices == null) {
            notices = new ArrayList<>();
            notices.add(notice);
        } else {
            notices.add(0, notice);
        }
        notifyDataSetChanged();
    }

    /**
     * Precondition: a list has been set and the position is within it, otherwise List.remove
     * throws.
     */
    public void removeNotice(int position) {
        notices.remove(position);
        notifyDataSetChanged();
    }
}
