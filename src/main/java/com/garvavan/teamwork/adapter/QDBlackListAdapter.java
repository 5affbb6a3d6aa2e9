/*
 * Backs the black list screen with QDFriend rows, each showing the avatar, the name and a remove
 * button. setList replaces the list, addFriend appends to it and removeItem drops one entry; each
 * of these redraws the rows. A remove tap passes the friend's account and row position to
 * QDBlackListActivity.confirmRemoveBlack, so the context given to the constructor must be that
 * activity.
 */
package com.garvavan.teamwork.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.eldanix.base.bean.QDFriend;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.activity.QDBlackListActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.ImageLoaderUtil;
import unnamed.MemberViewHolder;
import unnamed.MultiClickListener;

/**
 * 黑名单adapter. Each row's remove button asks QDBlackListActivity (the context) to confirm.
 */
public class QDBlackListAdapter extends BaseAdapter {
    /**
     * Starts empty, so getCount is 0 before setList is called; setList keeps the caller's list
     * object rather than copying it.
     */
    public List<QDFriend> list = new ArrayList<>();
    public Context context;

    public QDBlackListAdapter(Context context) {
        this.context = context;
    }

    public void setList(List<QDFriend> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public void addFriend(QDFriend friend) {
        list.add(friend);
        notifyDataSetChanged();
    }

    /**
     * Removes by position, so the position must still match the one passed to confirmRemoveBlack
     * when the removal happens.
     */
    public void removeItem(int position) {
        list.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public QDFriend getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MemberViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_contact_user, null);
            holder = new MemberViewHolder(convertView);
            // The holder is kept as the view's tag, so recycled rows skip the view lookups.
            convertView.setTag(holder);
        } else {
            holder = (MemberViewHolder) convertView.getTag();
        }
        final QDFriend friend = list.get(position);
        ImageLoaderUtil.getInstance().loadAvatar(context, friend.getAccount(), friend.getName(), friend.getIcon(), holder.iconView);
        holder.nameView.setText(friend.getName());
        holder.actionView.setText(R.string.str_remove);
        holder.actionView.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                ((QDBlackListActivity) context).confirmRemoveBlack(friend.getAccount(), position);
            }
        });
        return convertView;
    }
}
