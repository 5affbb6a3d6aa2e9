/*
 * The single shared instance relays each meeting command to every registered listener in order. A
 * listener added during a relay first hears the next command.
 */
package com.eldanix.base.callback;

import com.eldanix.base.model.QDAVCmd;

/** The listeners of this kind, see QDCallBackList. */
public class QDMeetingCallBackManager extends QDCallBackList<QDMeetingCallBack> implements QDMeetingCallBack {
    private static final QDMeetingCallBackManager instance = new QDMeetingCallBackManager();

    public static QDMeetingCallBackManager getInstance() {
        return instance;
    }

    @Override
    public void onMeetingReceive(QDAVCmd cmd) {
        for (QDMeetingCallBack callBack : callBacks) {
            callBack.onMeetingReceive(cmd);
        }
    }
}
