/*
 * Shows the members of a multi-party call in a grid, each with an avatar loaded by ImageLoaderUtil
 * from the member's id, name and avatar url, and the name beneath it. getMembers returns the
 * stored list object itself, the same one setMembers kept.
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
import com.garvavan.teamwork.entity.QDCallMember;

import java.util.ArrayList;
import java.util.List;

import unnamed.ImageLoaderUtil;

/**
 * Members of a multi-party call. Status 1 is in the call; status 0 is invited and still ringing,
 * shown faded.
 */
public class QDCallMultiAdapter extends BaseAdapter {
    public List<QDCallMember> members = new ArrayList<>();
    public Context context;

    public QDCallMultiAdapter(Context context) {
        this.context = context;
    }

    public void setMembers(List<QDCallMember> members) {
        this.members = members;
        notifyDataSetChanged();
    }

    public List<QDCallMember> getMembers() {
        return members;
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public QDCallMember getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are not used, and every row reports 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_member_grid, null);
        }
        QDCallMember member = members.get(position);
        ImageView iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
        ImageLoaderUtil.getInstance().loadAvatar(context, member.getId(), member.getName(), member.getAvatar(), iconView);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(member.getName());
        // Any status other than 1 is drawn at half opacity, not just 0. Alpha is set for both
        // cases so that a recycled view does not keep the previous member's fading.
        convertView.setAlpha(member.getStatus() == 1 ? 1f : 0.5f);
        return convertView;
    }
}
