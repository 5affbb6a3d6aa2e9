package com.eldanix.base.callback;

import com.eldanix.base.bean.QDUser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the registered listeners. The IM service fires an event on the manager, which passes it
 * to every listener on the caller's thread.
 */
public class QDUserInfoCallBackManager implements QDUserInfoCallBack {
    private static final QDUserInfoCallBackManager instance = new QDUserInfoCallBackManager();
    public List<QDUserInfoCallBack> callBacks = new CopyOnWriteArrayList<>();

    public static QDUserInfoCallBackManager getInstance() {
        return instance;
    }

    public void addCallBack(QDUserInfoCallBack callBack) {
        if (callBack != null && !callBacks.contains(callBack))
            callBacks.add(callBack);
    }

    public void removeCallBack(QDUserInfoCallBack callBack) {
        callBacks.remove(callBack);
    }

    @Override
    public void onGetUserInfo(QDUser user) {
        for (QDUserInfoCallBack callBack : callBacks)
            callBack.onGetUserInfo(user);
    }

    @Override
    public void onUserInfoChange(String account) {
        for (QDUserInfoCallBack callBack : callBacks)
            callBack.onUserInfoChange(account);
    }

    @Override
    public void onUserStatusChange(String account, int status) {
        for (QDUserInfoCallBack callBack : callBacks)
            callBack.onUserStatusChange(account, status);
    }
}
