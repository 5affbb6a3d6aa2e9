package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldanix.base.bean.QDGroup;
import com.eldanix.base.bean.QDGroupMember;
import com.garvavan.teamwork.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Member grid of the group settings: the members, then an "add" cell when the user may invite
 * (owner/admin, or any member unless only admins invite: invite type 1), then a "remove" cell for
 * the owner and admins.
 */
public class GroupMemberGridAdapter extends BaseAdapter {
    public Context context;
    public QDGroupMember selfMember;
    public QDGroup group;
    public List<QDGroupMember> memberList = new ArrayList<>();

    public GroupMemberGridAdapter(Context context, QDGroupMember selfMember, QDGroup group) {
        this.context = context;
        this.selfMember = selfMember;
        this.group = group;
    }

    public void setMemberList(List<QDGroupMember> memberList) {
        this.memberList = memberList;
        notifyDataSetChanged();
    }

    public List<QDGroupMember> getMemberList() {
        return memberList;
    }

    public void setSelfMember(QDGroupMember selfMember) {
        this.selfMember = selfMember;
        notifyDataSetChanged();
    }

    public void setGroup(QDGroup group) {
        this.group = group;
        notifyDataSetChanged();
    }

    public void updateMemberNickName(int position, String nickName, String nameSp) {
        QDGroupMember member = memberList.get(position);
        member.setNickName(nickName);
        member.setNameSp(nameSp);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (selfMember != null && selfMember.getRole() != 0) {
            return memberList.size() + 2;
        }
        return group.getInviteType() == 1 ? memberList.size() : memberList.size() + 1;
    }

    @Override
    public QDGroupMember getItem(int position) {
        return memberList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_member_grid, null);
        }
        ImageView iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
        TextView nameView = (TextView) convertView.findViewById(R.id.tv_name);
        if (position >= memberList.size()) {
            iconView.setImageResource(position == memberList.size() ? R.drawable.ic_member_add : R.drawable.ic_member_remove);
            nameView.setText("");
            return convertView;
        }
        QDGroupMember member = memberList.get(position);
        String name = TextUtils.isEmpty(member.getNickName()) ? member.getName() : member.getNickName();
        nameView.setText(name);
        ImageLoaderUtil.getInstance().loadAvatar(context, member.getAccount(), name, member.getIcon(), iconView);
        return convertView;
    }
}
