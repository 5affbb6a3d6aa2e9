package com.eldanix.base.callback;

/**
 * Keeps the login callbacks. The screens never add themselves: the IM service adds the callback
 * given to login(), and reload() logs in again with the last one still registered.
 */
public class QDLoginCallBackManager extends QDCallBackList<QDLoginCallBack> implements QDLoginCallBack {
    private static final QDLoginCallBackManager instance = new QDLoginCallBackManager();

    public static QDLoginCallBackManager getInstance() {
        return instance;
    }

    /**
     * The most recently added callback still registered, or null.
     */
    public QDLoginCallBack getLoginCallBack() {
        return callBacks.isEmpty() ? null : callBacks.get(callBacks.size() - 1);
    }

    @Override
    public void onLoginSuccess() {
        for (QDLoginCallBack callBack : callBacks) {
            callBack.onLoginSuccess();
        }
    }

    @Override
    public void onLoginFailed(int code, String info) {
        for (QDLoginCallBack callBack : callBacks) {
            callBack.onLoginFailed(code, info);
        }
    }

    @Override
    public void onLostConnect() {
        for (QDLoginCallBack callBack : callBacks) {
            callBack.onLostConnect();
        }
    }

    @Override
    public void onProcess(String flag) {
        for (QDLoginCallBack callBack : callBacks) {
            callBack.onProcess(flag);
        }
    }

    @Override
    public void onComplete() {
        for (QDLoginCallBack callBack : callBacks) {
            callBack.onComplete();
        }
    }
}
