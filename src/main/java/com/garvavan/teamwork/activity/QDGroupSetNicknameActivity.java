/*
 * Edits the current user's nickname in a group through the rename screen's hooks. save sends the
 * text with updateMemberNickname. saved loads this group's member row for the logged-in user id,
 * sets the nickname and writes the row back. It then builds its own event carrying the member
 * instead of calling groupEvent, since the change belongs to a member rather than the group.
 */
package com.garvavan.teamwork.activity;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDGroupMember;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.database.QDGroupMemberDao;
import com.eldanix.base.model.QDLoginInfo;
import com.garvavan.teamwork.R;

import java.util.Collections;

import unnamed.EventMessage;

/**
 * My nickname in a group ("groupNickname"). The settings screen hears of a change through an
 * EventMessage of type 2 carrying my member row.
 */
public class QDGroupSetNicknameActivity extends QDGroupSetNameActivity {

    @Override
    public void init() {
        tvTitleBack.setText(R.string.group_nickname);
        inputView.setText(getIntent().getStringExtra("groupNickname"));
        inputView.setSelection(inputView.length());
    }

    @Override
    public void save(String text, QDResultCallBack callBack) {
        QDClient.getInstance().getGroupManager().updateMemberNickname(groupId, text, callBack);
    }

    @Override
    public EventMessage saved(String text) {
        QDGroupMember member = QDGroupMemberDao.getInstance().getMemberByGroupIdAndAccount(groupId, QDLoginInfo.getInstance().getUserId());
        member.setNickName(text);
        // Wrapping the one member in a single-element list writes back just that row.
        QDGroupMemberDao.getInstance().insertMemberList(Collections.singletonList(member));
        EventMessage event = new EventMessage();
        event.setType(2);
        event.setGroupId(groupId);
        event.member = member;
        return event;
    }
}
