/*
 * Runs the group description through the rename screen's save flow. init makes the field
 * multi-line and locks it for ordinary members, save sends the text with updateGroupDesc, and
 * saved sets the description on the stored group before passing it to groupEvent. Unlike a name,
 * an empty description is not refused before the request.
 */
package com.garvavan.teamwork.activity;

import android.view.View;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDGroup;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.database.QDGroupDao;
import com.garvavan.teamwork.R;

import unnamed.EventMessage;

/**
 * Group description ("groupDesc"); only owners and admins ("groupRole" not 0) may change it. The
 * settings screen hears of a change through an EventMessage of type 1.
 */
public class QDGroupSetDescActivity extends QDGroupSetNameActivity {

    @Override
    public void init() {
        tvTitleBack.setText(R.string.group_desc);
        inputView.setSingleLine(false);
        inputView.setHint(R.string.enter_desc);
        inputView.setText(getIntent().getStringExtra("groupDesc"));
        // Role 0 is also the default, so a missing extra leaves the field read-only and hides the
        // save button.
        if (getIntent().getIntExtra("groupRole", 0) == 0) {
            inputView.setEnabled(false);
            tvTitleRight.setVisibility(View.GONE);
        }
    }

    @Override
    public void save(String text, QDResultCallBack callBack) {
        QDClient.getInstance().getGroupManager().updateGroupDesc(groupId, text, callBack);
    }

    @Override
    public EventMessage saved(String text) {
        QDGroup group = QDGroupDao.getInstance().getGroupById(groupId);
        group.setDescription(text);
        return groupEvent(1, group);
    }
}
