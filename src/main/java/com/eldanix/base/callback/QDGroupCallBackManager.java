/*
 * One shared instance implements QDGroupCallBack itself, so a group event is fired once on it and
 * each method relays the same arguments to every registered listener in registration order. The
 * list is a CopyOnWriteArrayList, so each loop walks a snapshot: a listener added or removed
 * during a relay only affects the next event. If a listener throws, the loop stops and later
 * listeners miss that event.
 */
package com.eldanix.base.callback;

import com.eldanix.base.bean.QDGroup;
import com.eldanix.base.bean.QDGroupMember;

import java.util.List;

/** The listeners of this kind, see QDCallBackList. */
public class QDGroupCallBackManager extends QDCallBackList<QDGroupCallBack> implements QDGroupCallBack {
    /**
     * Created eagerly when the class loads, so getInstance needs no lock.
     */
    private static final QDGroupCallBackManager instance = new QDGroupCallBackManager();

    public static QDGroupCallBackManager getInstance() {
        return instance;
    }

    @Override
    public void memberJoined(String groupId, List<QDGroupMember> members) {
        for (QDGroupCallBack callBack : callBacks) {
            callBack.memberJoined(groupId, members);
        }
    }

    @Override
    public void memberRemoved(String groupId, List<String> accounts) {
        for (QDGroupCallBack callBack : callBacks) {
            callBack.memberRemoved(groupId, accounts);
        }
    }

    @Override
    public void memberMuteChange(String groupId, List<String> accounts, int mute) {
        for (QDGroupCallBack callBack : callBacks) {
            callBack.memberMuteChange(groupId, accounts, mute);
        }
    }

    @Override
    public void muteChange(String groupId, int mute) {
        for (QDGroupCallBack callBack : callBacks) {
            callBack.muteChange(groupId, mute);
        }
    }

    @Override
    public void managerChange(String groupId, String account, int role) {
        for (QDGroupCallBack callBack : callBacks) {
            callBack.managerChange(groupId, account, role);
        }
    }

    @Override
    public void ownerChange(String groupId, String ownerId) {
        for (QDGroupCallBack callBack : callBacks) {
            callBack.ownerChange(groupId, ownerId);
        }
    }

    @Override
    public void updateGroupInfo(String groupId, QDGroup group) {
        for (QDGroupCallBack callBack : callBacks) {
            callBack.updateGroupInfo(groupId, group);
        }
    }

    @Override
    public void updateNickName(String groupId, String account, String nickName) {
        for (QDGroupCallBack callBack : callBacks) {
            callBack.updateNickName(groupId, account, nickName);
        }
    }
}
