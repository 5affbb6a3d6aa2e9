/*
 * One shared instance relays each user event to every registered listener in registration order,
 * iterating over a snapshot so registration changes during a relay apply from the next event.
 */
package com.eldanix.base.callback;

import com.eldanix.base.bean.QDUser;

/** The listeners of this kind, see QDCallBackList. */
public class QDUserInfoCallBackManager extends QDCallBackList<QDUserInfoCallBack> implements QDUserInfoCallBack {
    private static final QDUserInfoCallBackManager instance = new QDUserInfoCallBackManager();

    public static QDUserInfoCallBackManager getInstance() {
        return instance;
    }

    @Override
    public void onGetUserInfo(QDUser user) {
        for (QDUserInfoCallBack callBack : callBacks) {
            callBack.onGetUserInfo(user);
        }
    }

    @Override
    public void onUserInfoChange(String account) {
        for (QDUserInfoCallBack callBack : callBacks) {
            callBack.onUserInfoChange(account);
        }
    }

    @Override
    public void onUserStatusChange(String account, int status) {
        for (QDUserInfoCallBack callBack : callBacks) {
            callBack.onUserStatusChange(account, status);
        }
    }
}
