/*
 * Message events: arrivals per chat, read counts, recalls, deletions, send confirmations, peer
 * commands, pin changes and clearing.
 */
package com.eldanix.base.callback;

import com.eldanix.base.bean.QDMessage;

import java.util.List;

public interface QDMessageCallBack {
    void onReceiveMsg(List<QDMessage> msgs, String chatId);

    /**
     * msgNum is a long, like the message numbers in the server acknowledgements QDResponseMSG and
     * QDResponseGMSG.
     */
    void onMessageRead(String id, long msgNum);

    void onSecretMessageRead(String id, long msgNum);

    void onMessageCanceled(String chatId, String msgId);

    void onDeleteMessage(String chatId, String msgId);

    void onMessageConfirmed(String msgId);

    /**
     * A command from a peer, e.g. "writing" while typing.
     */
    void onCmdMessageRead(String cmd, String fromId);

    void onMessageSetTopOrUnTop(String chatId);

    void onMessageClear();
}
