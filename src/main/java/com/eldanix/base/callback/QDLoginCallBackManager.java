package com.eldanix.base.callback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the login callbacks. The screens never add themselves: the IM service adds the callback
 * given to login(), and reload() logs in again with the last one still registered.
 */
public class QDLoginCallBackManager implements QDLoginCallBack {
    private static final QDLoginCallBackManager instance = new QDLoginCallBackManager();
    public List<QDLoginCallBack> callBacks = new CopyOnWriteArrayList<>();

    public static QDLoginCallBackManager getInstance() {
        return instance;
    }

    public void addCallBack(QDLoginCallBack callBack) {
        if (callBack != null && !callBacks.contains(callBack))
            callBacks.add(callBack);
    }

    public void removeCallBack(QDLoginCallBack callBack) {
        callBacks.remove(callBack);
    }

    /**
     * The most recently added callback still registered, or null.
     */
    public QDLoginCallBack getLoginCallBack() {
        return callBacks.isEmpty() ? null : callBacks.get(callBacks.size() - 1);
    }

    @Override
    public void onLoginSuccess() {
        for (QDLoginCallBack callBack : callBacks)
            callBack.onLoginSuccess();
    }

    @Override
    public void onLoginFailed(int code, String info) {
        for (QDLoginCallBack callBack : callBacks)
            callBack.onLoginFailed(code, info);
    }

    @Override
    public void onLostConnect() {
        for (QDLoginCallBack callBack : callBacks)
            callBack.onLostConnect();
    }

    @Override
    public void onProcess(String flag) {
        for (QDLoginCallBack callBack : callBacks)
            callBack.onProcess(flag);
    }

    @Override
    public void onComplete() {
        for (QDLoginCallBack callBack : callBacks)
            callBack.onComplete();
    }
}
