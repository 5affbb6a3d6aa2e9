package com.garvavan.teamwork.activity;

import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.util.QDUtil;

import unnamed.AppUtil;

/**
 * Result of recalling my message: on success the row turns into the recalled notice, on error the
 * error is shown. Both on the UI thread.
 */
public class QDChatActivity$RevokeCallBack implements QDResultCallBack, Runnable {
    public final QDChatActivity activity;
    public final QDMessage message;
    public String error;

    public QDChatActivity$RevokeCallBack(QDChatActivity activity, QDMessage message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void onSuccess(Object response) {
        activity.runOnUiThread(this);
    }

    @Override
    public void onError(String error) {
        this.error = error;
        activity.runOnUiThread(this);
    }

    @Override
    public void run() {
        if (error != null) {
            QDUtil.showToast(activity, AppUtil.getErrorMessage(activity, error));
        } else {
            done();
        }
    }

    public void done() {
        activity.chatAdapter.revokeMessage(message.getMsgId(), true);
    }
}
