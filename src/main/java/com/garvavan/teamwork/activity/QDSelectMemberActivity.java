/*
 * Reuses the friend selection screen but lists the members of one group, sorted by
 * ListUtil.sortMembers.
 */
package com.garvavan.teamwork.activity;

import android.os.Bundle;

import com.eldanix.base.bean.QDGroupMember;
import com.eldanix.base.database.QDGroupMemberDao;

import java.util.List;

import unnamed.ContactFactory;
import unnamed.ListUtil;

public class QDSelectMemberActivity extends QDSelectFriendActivity {

    public String groupId;

    /**
     * Shows every member: no show or hide filtering, no row type set, and no toast or close when
     * the group has no members.
     */
    @Override
    public void initData() {
        //获取群成员
        List<QDGroupMember> members = QDGroupMemberDao.getInstance().getMembersByGroupId(groupId);
        ListUtil.sortMembers(members);
        for (QDGroupMember member : members) {
            contacts.add(ContactFactory.memberContact(member));
        }
        adapter.setData(contacts);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, because that call runs initData, which needs groupId.
        groupId = getIntent().getStringExtra("groupId");
        super.onCreate(savedInstanceState);
    }
}
