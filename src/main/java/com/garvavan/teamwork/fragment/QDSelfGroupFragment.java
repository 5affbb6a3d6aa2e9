package com.garvavan.teamwork.fragment;

import android.os.Bundle;

import com.eldanix.base.bean.QDGroup;
import com.eldanix.base.database.QDGroupDao;
import com.eldanix.base.model.QDLoginInfo;
import com.garvavan.teamwork.activity.QDGroupActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the groups the user owns, out of the stored groups; otherwise as QDJoinedGroupFragment.
 */
public class QDSelfGroupFragment extends QDJoinedGroupFragment {
    public static QDSelfGroupFragment newInstance(boolean forward) {
        Bundle args = new Bundle();
        args.putBoolean("isForward", forward);

        QDSelfGroupFragment fragment = new QDSelfGroupFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A group just created is already stored by the group manager, so reloading lists it.
     */
    public void addGroup(QDGroup group) {
        loadGroups();
    }

    @Override
    public void loadGroups() {
        List<QDGroup> groups = new ArrayList<>();
        String userId = QDLoginInfo.getInstance().getUserId();
        for (QDGroup group : QDGroupDao.getInstance().getJoinedGroupList()) {
            if (userId.equalsIgnoreCase(group.getOwner())) {
                groups.add(group);
            }
        }
        if (groups.size() == 0) {
            adapter.clear();
        } else {
            adapter.setGroups(((QDGroupActivity) getActivity()).addGroupTitles(groups));
        }
    }
}
