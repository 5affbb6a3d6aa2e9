/*
 * Receives the server's answer to one secret send and writes the result into the shared message
 * object. It then posts the adapter refresh to the UI thread through SendSucceededTask or
 * SendFailedTask.
 */
package com.garvavan.teamwork.activity;

import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.command.response.QDResponseMSG;

public class SendResultCallback implements QDResultCallBack<QDResponseMSG> {

    public final QDSecretChatActivity activity;
    public final QDMessage message;

    public SendResultCallback(QDSecretChatActivity activity, QDMessage messageBean) {
        this.activity = activity;
        this.message = messageBean;
    }

    @Override
    public void onSuccess(QDResponseMSG responseMSG) {
        message.setCid(responseMSG.getCid());
        message.setCreateTime(responseMSG.getSendDate());
        // This server-assigned msgNum is the number onSecretMessageRead later compares with read
        // receipts.
        message.setMsgNum(responseMSG.getMsgNum());
        message.setStatus(1);
        activity.runOnUiThread(new SendSucceededTask(this));
    }

    @Override
    public void onError(String errorMsg) {
        message.setStatus(2);
        activity.runOnUiThread(new SendFailedTask(this));
    }
}
