/*
 * Binds a RecyclerView of group member avatars, one image per QDGroupMember. The member list is
 * replaced as a whole through setMembers and held by reference; until then the count is zero. One
 * role gets a fixed drawable, and every other member gets an avatar loaded from account, name and
 * icon.
 */
package com.garvavan.teamwork.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.eldanix.base.bean.QDGroupMember;
import com.garvavan.teamwork.R;

import java.util.List;

import unnamed.ImageLoaderUtil;

public class QDGroupMemberIconAdapter extends RecyclerView.Adapter<QDGroupMemberIconAdapter.IconViewHolder> {

    public List<QDGroupMember> members;
    public Context context;

    public QDGroupMemberIconAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void onBindViewHolder(IconViewHolder holder, int position) {
        QDGroupMember member = members.get(position);
        // role 3 is shown with the robot icon
        if (member.getRole() == 3) {
            ImageLoaderUtil.getInstance().loadResource(context, R.mipmap.ic_group_robot, holder.iconView);
        } else {
            // Account, name and icon are all passed to the loader; how they are combined is
            // decided inside ImageLoaderUtil.
            ImageLoaderUtil.getInstance().loadAvatar(context, member.getAccount(), member.getName(), member.getIcon(), holder.iconView);
        }
    }

    @Override
    public IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false gives the item the parent's layout
        // params without adding it. RecyclerView attaches the view itself.
        return new IconViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_member_icon, parent, false));
    }

    @Override
    public int getItemCount() {
        // Zero until setMembers is called with a list.
        return members == null ? 0 : members.size();
    }

    public void setMembers(List<QDGroupMember> groupMemberList) {
        members = groupMemberList;
        notifyDataSetChanged();
    }

    public class IconViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;

        public IconViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iv_icon);
        }
    }
}
