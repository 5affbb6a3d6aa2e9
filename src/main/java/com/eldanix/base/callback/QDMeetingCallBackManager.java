package com.eldanix.base.callback;

import com.eldanix.base.model.QDAVCmd;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the registered listeners. The IM service fires an event on the manager, which passes it
 * to every listener on the caller's thread.
 */
public class QDMeetingCallBackManager implements QDMeetingCallBack {
    private static final QDMeetingCallBackManager instance = new QDMeetingCallBackManager();
    public List<QDMeetingCallBack> callBacks = new CopyOnWriteArrayList<>();

    public static QDMeetingCallBackManager getInstance() {
        return instance;
    }

    public void addCallBack(QDMeetingCallBack callBack) {
        if (callBack != null && !callBacks.contains(callBack))
            callBacks.add(callBack);
    }

    public void removeCallBack(QDMeetingCallBack callBack) {
        callBacks.remove(callBack);
    }

    @Override
    public void onMeetingReceive(QDAVCmd cmd) {
        for (QDMeetingCallBack callBack : callBacks)
            callBack.onMeetingReceive(cmd);
    }
}
