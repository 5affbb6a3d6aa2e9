package com.eldanix.base.callback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The registered listeners of one callback manager. The IM service fires an event on the manager, which passes it
 * to every listener on the caller's thread.
 */
public class QDCallBackList<T> {
    public List<T> callBacks = new CopyOnWriteArrayList<>();

    public void addCallBack(T callBack) {
        if (callBack != null && !callBacks.contains(callBack)) {
            callBacks.add(callBack);
        }
    }

    public void removeCallBack(T callBack) {
        callBacks.remove(callBack);
    }
}
