/*
 * A single shared instance forwards each onRefresh to every registered contact listener, in the
 * order the listeners were added.
 */
package com.eldanix.base.callback;

/** The listeners of this kind, see QDCallBackList. */
public class QDContactCallBackManager extends QDCallBackList<QDContactCallBack> implements QDContactCallBack {
    private static final QDContactCallBackManager instance = new QDContactCallBackManager();

    public static QDContactCallBackManager getInstance() {
        return instance;
    }

    @Override
    public void onRefresh() {
        for (QDContactCallBack callBack : callBacks) {
            callBack.onRefresh();
        }
    }
}
