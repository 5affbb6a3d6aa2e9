/*
 * The single shared instance relays each notice to every registered listener in registration
 * order; a listener that throws stops delivery to those after it.
 */
package com.eldanix.base.callback;

import com.eldanix.base.bean.QDMessage;

/** The listeners of this kind, see QDCallBackList. */
public class QDNoticeCallBackManager extends QDCallBackList<QDNoticeCallBack> implements QDNoticeCallBack {
    private static final QDNoticeCallBackManager instance = new QDNoticeCallBackManager();

    public static QDNoticeCallBackManager getInstance() {
        return instance;
    }

    @Override
    public void onNotice(QDMessage message) {
        for (QDNoticeCallBack callBack : callBacks) {
            callBack.onNotice(message);
        }
    }
}
