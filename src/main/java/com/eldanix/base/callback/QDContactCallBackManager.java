package com.eldanix.base.callback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the registered listeners. The IM service fires an event on the manager, which passes it
 * to every listener on the caller's thread.
 */
public class QDContactCallBackManager implements QDContactCallBack {
    private static final QDContactCallBackManager instance = new QDContactCallBackManager();
    public List<QDContactCallBack> callBacks = new CopyOnWriteArrayList<>();

    public static QDContactCallBackManager getInstance() {
        return instance;
    }

    public void addCallBack(QDContactCallBack callBack) {
        if (callBack != null && !callBacks.contains(callBack))
            callBacks.add(callBack);
    }

    public void removeCallBack(QDContactCallBack callBack) {
        callBacks.remove(callBack);
    }

    @Override
    public void onRefresh() {
        for (QDContactCallBack callBack : callBacks)
            callBack.onRefresh();
    }
}
