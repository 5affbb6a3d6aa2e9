package com.garvavan.teamwork.activity;

import com.eldanix.base.bean.QDMessage;

/**
 * Send result of a group message: handled as a one-to-one one.
 */
public class QDChatActivity$GroupSendCallBack extends QDChatActivity$SendCallBack {
    public QDChatActivity$GroupSendCallBack(QDChatActivity activity, QDMessage message) {
        super(activity, message);
    }
}
