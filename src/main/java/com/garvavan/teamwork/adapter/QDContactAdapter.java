/*
 * Renders a mixed contact list as three recycled row kinds: title, spacer and entry. getView
 * dispatches on each row's QDContact type; an entry row is first reset to a default state and then
 * filled for its type, with avatar and presence icon for users, counts for entries and
 * departments, and check marks in the picking modes. Selection lives in three id lists the caller
 * sets (selected users, banned users, selected departments), which the adapter only reads. A tap
 * on a department's mark goes back to the caller through OnDeptCheckListener.
 */
package com.garvavan.teamwork.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldanix.base.QDClient;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.entity.QDContact;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtil;
import unnamed.ImageLoaderUtil;
import unnamed.MultiClickListener;

/**
 * Contact rows by QDContact type: 1 and 4 are titles, 3 a spacer; 0 and 8 companies, 2 and 7
 * departments, 6 the contact tab's entries, 9/11/13 the pickers' friends, groups and group
 * members entries; 5, 10 and 12 are users. In the picking modes users (1000, 1001) and
 * departments (1000, 1002) carry a check mark; a department's mark is handed to the
 * OnDeptCheckListener.
 */
public class QDContactAdapter extends BaseAdapter {
    /**
     * Starts as an empty list so getCount works before setContacts; passing null to setContacts
     * would make getCount fail.
     */
    public List<QDContact> contacts = new ArrayList<>();
    public Context context;
    /**
     * 1000 marks users and departments, 1001 only users, 1002 only departments; any other value
     * shows no marks.
     */
    public int selectMode;
    public List<String> selectedIds = new ArrayList<>();
    /**
     * A banned user is drawn as selected and at half opacity, whatever selectedIds holds.
     */
    public List<String> banIds = new ArrayList<>();
    public List<String> selectedDeptIds = new ArrayList<>();
    public OnDeptCheckListener deptCheckListener;

    public QDContactAdapter(Context context) {
        this.context = context;
    }

    /**
     * The list is kept, not copied, so callers may index their own list by row position.
     */
    public void setContacts(List<QDContact> contacts) {
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    public void setData(List<QDContact> contacts) {
        setContacts(contacts);
    }

    public List<QDContact> getContacts() {
        return contacts;
    }

    /**
     * This setter does not refresh the list, so set the mode before the contacts are set or call
     * notifyDataSetChanged afterwards.
     */
    public void setSelectMode(int selectMode) {
        this.selectMode = selectMode;
    }

    public void setSelectedIds(List<String> selectedIds) {
        this.selectedIds = selectedIds;
        notifyDataSetChanged();
    }

    public void setSelectedIdList(List<String> selectedIds) {
        setSelectedIds(selectedIds);
    }

    public void setBanIds(List<String> banIds) {
        this.banIds = banIds;
        notifyDataSetChanged();
    }

    public void setBanIdList(List<String> banIds) {
        setBanIds(banIds);
    }

    public void setSelectedDeptIds(List<String> selectedDeptIds) {
        this.selectedDeptIds = selectedDeptIds;
        notifyDataSetChanged();
    }

    public void setOnDeptCheckListener(OnDeptCheckListener listener) {
        this.deptCheckListener = listener;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public QDContact getItem(int position) {
        return contacts.get(position);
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
        int type = contacts.get(position).getType();
        // E.g. type 4 maps to 0 (title), type 3 to 1 (spacer), and type 7 or any other value to 2
        // (entry).
        return type == 1 || type == 4 ? 0 : type == 3 ? 1 : 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final QDContact contact = contacts.get(position);
        int viewType = getItemViewType(position);
        if (viewType == 1) {
            if (convertView == null) {
                // The spacer is a bare View 10 dp tall; it takes AbsListView.LayoutParams because
                // it is a direct child of the list.
                convertView = new View(context);
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AppUtil.dpToPx(context, 10)));
            }
            return convertView;
        }
        if (viewType == 0) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_contact_title, null);
            }
            ((TextView) convertView.findViewById(R.id.tv_name)).setText(contact.getName());
            return convertView;
        }
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_contact, null);
        }
        ImageView checkView = (ImageView) convertView.findViewById(R.id.iv_check);
        ImageView iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
        TextView nameView = (TextView) convertView.findViewById(R.id.tv_name);
        TextView descView = (TextView) convertView.findViewById(R.id.tv_desc);
        TextView countView = (TextView) convertView.findViewById(R.id.tv_count);
        View arrowView = convertView.findViewById(R.id.iv_arrow);
        // Every part of the entry row is reset here, because a recycled view keeps the last row's
        // state. Without this, a department's check mark, click handler or count could show up on
        // a user row.
        checkView.setVisibility(View.GONE);
        checkView.setOnClickListener(null);
        descView.setVisibility(View.GONE);
        countView.setVisibility(View.GONE);
        arrowView.setVisibility(View.VISIBLE);
        convertView.setAlpha(1f);
        nameView.setText(contact.getName());
        nameView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        switch (contact.getType()) {
            case 5:
            case 10:
            case 12:
                arrowView.setVisibility(View.GONE);
                ImageLoaderUtil.getInstance().loadAvatar(context, contact.getId(), contact.getName(), contact.getIcon(), iconView);
                // Presence shows only for type 10 and only when AppUtil.hasCflag(65536) holds. A
                // status that getStatusIcon does not map yields 0, which leaves no end drawable.
                if (contact.getType() == 10 && AppUtil.hasCflag(65536)) {
                    nameView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, getStatusIcon(QDClient.getInstance().getUserStatus(contact.getId())), 0);
                }
                if (selectMode == 1000 || selectMode == 1001) {
                    boolean banned = banIds.contains(contact.getId());
                    checkView.setVisibility(View.VISIBLE);
                    // Membership is tested with List.contains, so an id must equal the list entry
                    // exactly.
                    checkView.setImageResource(banned || selectedIds.contains(contact.getId()) ? R.mipmap.ic_rounded_selected : R.mipmap.ic_rounded_unselect);
                    convertView.setAlpha(banned ? 0.5f : 1f);
                }
                break;
            case 6:
                arrowView.setVisibility(View.GONE);
                iconView.setImageResource(getEntryIcon(contact.getId()));
                // A count of zero or less keeps the badge hidden.
                if (contact.getCount() > 0) {
                    countView.setVisibility(View.VISIBLE);
                    countView.setText(String.valueOf(contact.getCount()));
                }
                break;
            case 9:
                iconView.setImageResource(R.mipmap.ic_add_friend);
                nameView.setText(R.string.contact_friend);
                break;
            case 11:
                iconView.setImageResource(R.mipmap.ic_add_group);
                nameView.setText(R.string.contact_group);
                break;
            case 13:
                iconView.setImageResource(R.mipmap.ic_default_group_icon);
                nameView.setText(R.string.group_member);
                break;
            case 7:
                descView.setVisibility(View.VISIBLE);
                // E.g. a count of 12 is passed to people_count as the string "12".
                descView.setText(context.getString(R.string.people_count, String.valueOf(contact.getCount())));
                if (selectMode == 1000 || selectMode == 1002) {
                    checkView.setVisibility(View.VISIBLE);
                    checkView.setImageResource(selectedDeptIds.contains(contact.getId()) ? R.mipmap.ic_rounded_selected : R.mipmap.ic_rounded_unselect);
                    // The handler captures this bind's position and contact, and each bind
                    // replaces it. deptCheckListener must be set before a department mark in mode
                    // 1000 or 1002 is tapped.
                    checkView.setOnClickListener(new MultiClickListener() {
                        @Override
                        public void onMultiClick(View v) {
                            deptCheckListener.onDeptCheck(position, contact);
                        }
                    });
                }
                iconView.setImageResource(R.mipmap.ic_default_group_icon);
                break;
            default:
                // 0 and 8 companies, 2 departments of the user
                iconView.setImageResource(R.mipmap.ic_default_group_icon);
                break;
        }
        return convertView;
    }

    /**
     * Ids are matched ignoring case, so "APPLY" also gets the add-friend icon; any other id gets
     * the public-group icon.
     */
    public final int getEntryIcon(String id) {
        if ("apply".equalsIgnoreCase(id)) {
            return R.mipmap.ic_add_friend;
        } else if ("groups".equalsIgnoreCase(id)) {
            return R.mipmap.ic_add_group;
        }
        return R.mipmap.ic_add_public_group;
    }

    /**
     * The presence icons of QDPersonChatActivity: 1 online, 2 away, 3 busy, 5 do not disturb,
     * 0 and 6 offline.
     */
    public final int getStatusIcon(int status) {
        // Status 4 and any unlisted value return 0, which
        // setCompoundDrawablesRelativeWithIntrinsicBounds takes as no icon.
        switch (status) {
            case 1:
                return R.mipmap.ic_status_online;
            case 2:
                return R.mipmap.ic_status_leave;
            case 3:
                return R.mipmap.ic_status_busy;
            case 5:
                return R.mipmap.ic_status_no_disturb;
            case 0:
            case 6:
                return R.mipmap.ic_status_offline;
            default:
                return 0;
        }
    }

    public interface OnDeptCheckListener {
        void onDeptCheck(int position, QDContact contact);
    }
}
