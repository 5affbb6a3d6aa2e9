package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldanix.base.bean.QDGroupMember;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.activity.QDGroupManagerListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Group members. Entries without an account are the "all members" row (view type 0, no name) or
 * letter headers (type 1). Select modes 1 and 4 show a check; in the manager list each row has a
 * remove button that calls back into QDGroupManagerListActivity.
 */
public class GroupMemberAdapter extends BaseAdapter {
    public Context context;
    public boolean isManagerList;
    public List<QDGroupMember> members = new ArrayList<>();
    public int selectMode;
    public List<String> banIdList = new ArrayList<>();
    public List<String> selectedIds = new ArrayList<>();

    public GroupMemberAdapter(Context context, boolean isManagerList) {
        this.context = context;
        this.isManagerList = isManagerList;
    }

    public void setData(List<QDGroupMember> members) {
        this.members = members;
        notifyDataSetChanged();
    }

    public void setSelectMode(int selectMode) {
        this.selectMode = selectMode;
    }

    public void setBanIdList(List<String> banIdList) {
        this.banIdList = banIdList;
    }

    public void setSelectedIds(List<String> selectedIds) {
        this.selectedIds = selectedIds;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public QDGroupMember getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        QDGroupMember member = members.get(position);
        if (!TextUtils.isEmpty(member.getAccount())) {
            return 2;
        }
        return TextUtils.isEmpty(member.getName()) ? 0 : 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final QDGroupMember member = members.get(position);
        int type = getItemViewType(position);
        if (type == 1) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_contact_title, null);
            }
            ((TextView) convertView.findViewById(R.id.tv_name)).setText(member.getName());
            return convertView;
        }
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_member, null);
        }
        ImageView checkView = (ImageView) convertView.findViewById(R.id.iv_check);
        ImageView iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
        TextView nameView = (TextView) convertView.findViewById(R.id.tv_name);
        View actionView = convertView.findViewById(R.id.tv_action);
        if (type == 0) {
            checkView.setVisibility(View.GONE);
            iconView.setImageResource(R.mipmap.ic_default_group_icon);
            nameView.setText(R.string.all_people);
            actionView.setVisibility(View.GONE);
            return convertView;
        }
        String name = TextUtils.isEmpty(member.getNickName()) ? member.getName() : member.getNickName();
        nameView.setText(name);
        if (member.getRole() == 3) {
            iconView.setImageResource(R.mipmap.ic_group_robot);
        } else {
            ImageLoaderUtil.getInstance().loadAvatar(context, member.getAccount(), name, member.getIcon(), iconView);
        }
        if (selectMode == 1 || selectMode == 4) {
            checkView.setVisibility(View.VISIBLE);
            // banned members show checked and faded: they cannot be picked
            boolean banned = banIdList.contains(member.getAccount());
            checkView.setAlpha(banned ? 0.4f : 1f);
            checkView.setImageResource(banned || selectedIds.contains(member.getAccount())
                    ? R.mipmap.ic_rounded_selected : R.mipmap.ic_rounded_unselect);
        } else {
            checkView.setVisibility(View.GONE);
        }
        if (isManagerList) {
            actionView.setVisibility(View.VISIBLE);
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((QDGroupManagerListActivity) context).showRemoveDialog(position, member.getAccount());
                }
            });
        } else {
            actionView.setVisibility(View.GONE);
        }
        return convertView;
    }
}
