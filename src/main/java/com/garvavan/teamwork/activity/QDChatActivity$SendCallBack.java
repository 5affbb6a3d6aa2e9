package com.garvavan.teamwork.activity;

import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.callback.QDResultCallBack;

/**
 * Send result of a chat message (named as QDChatActivity refers to it). The IM service has already
 * copied the server's number and time onto the message; this sets the status (1 sent, 2 failed)
 * and redraws the row on the UI thread.
 */
public class QDChatActivity$SendCallBack implements QDResultCallBack, Runnable {
    public final QDChatActivity activity;
    public final QDMessage message;

    public QDChatActivity$SendCallBack(QDChatActivity activity, QDMessage message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void onSuccess(Object response) {
        message.setStatus(1);
        activity.runOnUiThread(this);
    }

    @Override
    public void onError(String error) {
        message.setStatus(2);
        activity.runOnUiThread(this);
    }

    @Override
    public void run() {
        activity.chatAdapter.replaceMessage(message);
    }
}
