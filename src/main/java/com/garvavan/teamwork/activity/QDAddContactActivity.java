/*
 * Shares one screen between a friend request and a group join request, switching the title and the
 * server call on the "mode" extra. The title-bar button sends the typed reason while a waiting
 * dialog shows. On success it shows a toast and closes; on failure it shows a toast and keeps the
 * screen open, so the reason can be edited and sent again.
 */
package com.garvavan.teamwork.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldanix.base.QDClient;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;

import unnamed.ImageLoaderUtil;

/**
 * Sends a friend request to "userId" ("userName", "userAvatar" shown) with the typed reason; in "mode" 1
 * (a group's QR code, a found public group) "userId" is a group, which it applies to join.
 */
public class QDAddContactActivity extends QDBaseActivity {
    public EditText reasonEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact);
        initTitleView();
        // Any mode other than 1, including a missing extra (default 0), means a friend request.
        final boolean isGroup = getIntent().getIntExtra("mode", 0) == 1;
        tvTitleBack.setText(isGroup ? R.string.add_public_group : R.string.str_add_friend);
        final String userId = getIntent().getStringExtra("userId");
        String userName = getIntent().getStringExtra("userName");
        ImageLoaderUtil.getInstance().loadAvatar(context, userId, userName, getIntent().getStringExtra("userAvatar"),
                (ImageView) findViewById(R.id.iv_icon));
        ((TextView) findViewById(R.id.tv_name)).setText(userName);
        reasonEdit = findViewById(R.id.et_input);
        tvTitleRight.setText(R.string.str_send);
        tvTitleRight.setVisibility(View.VISIBLE);
        tvTitleRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a fresh callback, and both outcomes dismiss the dialog, so it
                // does not stay up after the request ends.
                getWaitingDialog().showDialog();
                QDResultCallBack callBack = new QDResultCallBack() {
                    @Override
                    public void onSuccess(Object result) {
                        getWaitingDialog().dismissDialog();
                        QDUtil.showToast(context, R.string.send_success);
                        finish();
                    }

                    @Override
                    public void onError(String error) {
                        getWaitingDialog().dismissDialog();
                        QDUtil.showToast(context, error);
                    }
                };
                if (isGroup) {
                    // The reason is read at send time and sent exactly as typed, which is empty if
                    // nothing was entered.
                    QDClient.getInstance().getGroupManager().applyJoinGroup(userId, reasonEdit.getText().toString(), callBack);
                } else {
                    // The friend request passes the same reason plus an empty string as its third
                    // argument.
                    QDClient.getInstance().getFriendManager().inviteFriend(userId, reasonEdit.getText().toString(), "", callBack);
                }
            }
        });
    }
}
