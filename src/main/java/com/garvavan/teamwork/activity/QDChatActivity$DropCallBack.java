package com.garvavan.teamwork.activity;

import com.eldanix.base.bean.QDMessage;

/**
 * Result of an admin deleting a group message for everyone: the row is removed.
 */
public class QDChatActivity$DropCallBack extends QDChatActivity$RevokeCallBack {
    public QDChatActivity$DropCallBack(QDChatActivity activity, QDMessage message) {
        super(activity, message);
    }

    @Override
    public void done() {
        activity.chatAdapter.removeMessage(message.getMsgId());
    }
}
