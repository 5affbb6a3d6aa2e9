/*
 * Starts a one-to-one call in several steps. It finds the peer's name and avatar in the local user
 * table, asks the self manager to create a room, and passes the room ids and a two-member list to
 * QDCallMultiActivity with isJoin set. This screen sets no layout and finishes on success and on
 * error, so it is never left in the back stack. The static member() builder is also used by the
 * group call member picker.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDUser;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.database.QDUserDao;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.entity.QDCallMember;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * Starts a one-to-one SIP call: creates the peer-to-peer room (the server rings the peer), then
 * joins it on the call screen QDCallMultiActivity, which registers with the SIP server and calls
 * the room.
 */
public class QDCallActivity extends QDBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String userId = getIntent().getStringExtra("userId");
        boolean isVideo = getIntent().getBooleanExtra("isVideo", false);
        QDUser user = QDUserDao.getInstance().getUserById(userId);
        // A peer missing from the local table falls back to the id as name and an empty avatar.
        final String userName = user == null ? userId : user.getName();
        final String avatar = user == null ? "" : user.getAvatar();
        getWaitingDialog().showDialog();
        // The p2p room takes the peer's id and name; the last argument is the room type (1 video).
        QDClient.getInstance().getSelfManager().createSipId(userId, userName, isVideo ? 1 : 0, new QDResultCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                getWaitingDialog().dismissDialog();
                JsonObject room = QDGson.getGson().fromJson(result, JsonObject.class);
                ArrayList<QDCallMember> members = new ArrayList<>();
                members.add(member(QDLoginInfo.getInstance().getUserId(), QDLoginInfo.getInstance().getUserName(),
                        QDLoginInfo.getInstance().getUserIcon(), 1));
                members.add(member(userId, userName, avatar, 0));
                Intent intent = new Intent(context, QDCallMultiActivity.class);
                // Both "id" and "md_room_id" must be in the reply; the call screen gets them as
                // roomId and sipRoomId.
                intent.putExtra("roomId", room.get("id").getAsString());
                intent.putExtra("sipRoomId", room.get("md_room_id").getAsString());
                intent.putExtra("isJoin", true);
                intent.putParcelableArrayListExtra("selectedUserList", members);
                startActivity(intent);
                // Finishing here means Back on the call screen skips this empty screen.
                finish();
            }

            @Override
            public void onError(String error) {
                getWaitingDialog().dismissDialog();
                QDUtil.showToast(context, error);
                // An error also finishes, since there is nothing here to show besides the waiting
                // dialog.
                finish();
            }
        });
    }

    /**
     * Fills a QDCallMember from its four fields. It is static so the member picker can build the
     * same list without an instance of this screen.
     */
    public static QDCallMember member(String id, String name, String avatar, int status) {
        QDCallMember member = new QDCallMember();
        member.setId(id);
        member.setName(name);
        member.setAvatar(avatar);
        member.setStatus(status);
        return member;
    }
}
