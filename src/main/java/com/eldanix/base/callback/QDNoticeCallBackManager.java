package com.eldanix.base.callback;

import com.eldanix.base.bean.QDMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the registered listeners. The IM service fires an event on the manager, which passes it
 * to every listener on the caller's thread.
 */
public class QDNoticeCallBackManager implements QDNoticeCallBack {
    private static final QDNoticeCallBackManager instance = new QDNoticeCallBackManager();
    public List<QDNoticeCallBack> callBacks = new CopyOnWriteArrayList<>();

    public static QDNoticeCallBackManager getInstance() {
        return instance;
    }

    public void addCallBack(QDNoticeCallBack callBack) {
        if (callBack != null && !callBacks.contains(callBack))
            callBacks.add(callBack);
    }

    public void removeCallBack(QDNoticeCallBack callBack) {
        callBacks.remove(callBack);
    }

    @Override
    public void onNotice(QDMessage message) {
        for (QDNoticeCallBack callBack : callBacks)
            callBack.onNotice(message);
    }
}
