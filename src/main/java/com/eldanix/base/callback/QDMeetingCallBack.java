/*
 * Receives one meeting command at a time as a QDAVCmd.
 */
package com.eldanix.base.callback;

import com.eldanix.base.model.QDAVCmd;

public interface QDMeetingCallBack {
    void onMeetingReceive(QDAVCmd cmd);
}
