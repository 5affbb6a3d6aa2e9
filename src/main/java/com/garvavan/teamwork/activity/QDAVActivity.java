package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDUser;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.database.QDUserDao;
import com.eldanix.base.util.QDUtil;

/**
 * Starts a one-to-one call on the media server: creates the room, invites the peer over IM
 * (MeetReq with the room as body) and hands the room to the web call page QDAudioActivity.
 */
public class QDAVActivity extends QDBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String userId = getIntent().getStringExtra("userId");
        final boolean isOut = getIntent().getBooleanExtra("isOut", true);
        final boolean isAudio = getIntent().getBooleanExtra("isAudio", true);
        QDUser found = QDUserDao.getInstance().getUserById(userId);
        if (found == null) {
            found = new QDUser();
            found.setId(userId);
            found.setName(userId);
        }
        final QDUser user = found;
        getWaitingDialog().showDialog();
        // Room type 0 is a chat (not a meeting), call type 0 voice / 1 video, role 0 host.
        QDClient.getInstance().getSelfManager().createAVRoom(user.getName(), 0, isAudio ? 0 : 1, 0, new QDResultCallBack<String>() {
            @Override
            public void onSuccess(String room) {
                getWaitingDialog().dismissDialog();
                QDClient.getInstance().doAVCall(user, true, userId, room);
                Intent intent = new Intent(context, QDAudioActivity.class);
                intent.putExtra("user", user);
                intent.putExtra("roomId", room);
                intent.putExtra("isOut", isOut);
                intent.putExtra("isAudio", isAudio);
                startActivity(intent);
                finish();
            }

            @Override
            public void onError(String error) {
                getWaitingDialog().dismissDialog();
                QDUtil.showToast(context, error);
                finish();
            }
        });
    }
}
