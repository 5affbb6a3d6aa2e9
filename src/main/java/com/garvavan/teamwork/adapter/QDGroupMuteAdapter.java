/*
 * Shows group members in a ListView, each row with an avatar, a name and a red remove button.
 * Pressing the button calls removeMember on the hosting QDGroupMuteActivity with the member's
 * account and the row position. The adapter must therefore be built with that activity as its
 * context. The member list is replaced as a whole through setMembers.
 */
package com.garvavan.teamwork.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.eldanix.base.bean.QDGroupMember;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.activity.QDGroupMuteActivity;

import java.util.List;

import unnamed.ImageLoaderUtil;
import unnamed.MemberViewHolder;

public class QDGroupMuteAdapter extends BaseAdapter {

    public List<QDGroupMember> members;
    public Context context;

    public QDGroupMuteAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return members == null ? 0 : members.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MemberViewHolder holder;
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_contact_user, null);
            holder = new MemberViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MemberViewHolder) convertView.getTag();
        }
        // Set on every bind so a recycled row keeps no other background.
        convertView.setBackgroundColor(Color.WHITE);

        final QDGroupMember member = members.get(position);
        String name = member.getName();
        // The avatar is drawn with the nickname when one is set and with the plain name otherwise.
        // The text view always shows the plain name.
        String nickname = TextUtils.isEmpty(member.getNickName()) ? name : member.getNickName();
        ImageLoaderUtil.getInstance().loadAvatar(context, member.getAccount(), nickname, member.getIcon(), holder.iconView);
        holder.nameView.setText(member.getName());
        // The action view is fully restyled on each bind, so every recycled row shows the same
        // remove button.
        holder.actionView.setVisibility(View.VISIBLE);
        holder.actionView.setTextColor(Color.WHITE);
        holder.actionView.setBackgroundResource(R.drawable.bg_red_round_4dp_btn);
        holder.actionView.setText(R.string.str_remove);
        // A new listener is attached on each bind, capturing this row's member and position, so a
        // recycled view never acts on the member it showed before. The cast of context throws
        // ClassCastException at tap time if the adapter was created with any other context.
        holder.actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((QDGroupMuteActivity) context).removeMember(member.getAccount(), position);
            }
        });

        return convertView;
    }

    public void setMembers(List<QDGroupMember> members) {
        this.members = members;
        notifyDataSetChanged();
    }
}
