/*
 * User events: a fetched profile, a changed account, and a pushed status change.
 */
package com.eldanix.base.callback;

import com.eldanix.base.bean.QDUser;

public interface QDUserInfoCallBack {
    /**
     * Answer to QDClient.getUserInfo.
     */
    void onGetUserInfo(QDUser user);

    void onUserInfoChange(String account);

    /**
     * Pushed after QDClient.subscribeStatus.
     */
    void onUserStatusChange(String account, int status);
}
