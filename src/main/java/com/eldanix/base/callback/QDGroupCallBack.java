/*
 * Events about one group, each carrying its groupId: members joining or leaving, mute changes,
 * role and ownership changes, new group info and a member's nickname.
 */
package com.eldanix.base.callback;

import com.eldanix.base.bean.QDGroup;
import com.eldanix.base.bean.QDGroupMember;

import java.util.List;

public interface QDGroupCallBack {
    void memberJoined(String groupId, List<QDGroupMember> members);

    void memberRemoved(String groupId, List<String> accounts);

    void memberMuteChange(String groupId, List<String> accounts, int mute);

    void muteChange(String groupId, int mute);

    void managerChange(String groupId, String account, int role);

    void ownerChange(String groupId, String ownerId);

    void updateGroupInfo(String groupId, QDGroup group);

    void updateNickName(String groupId, String account, String nickName);
}
