/*
 * One shared instance implements QDMessageCallBack, so each message event is fired once on it and
 * relayed with the same arguments to every registered listener in registration order. Iteration
 * runs over a CopyOnWriteArrayList snapshot, so listeners may register or unregister inside a
 * callback without breaking the loop. An exception from one listener ends the loop, and the
 * listeners after it miss that event.
 */
package com.eldanix.base.callback;

import com.eldanix.base.bean.QDMessage;

import java.util.List;

/** The listeners of this kind, see QDCallBackList. */
public class QDMessageCallBackManager extends QDCallBackList<QDMessageCallBack> implements QDMessageCallBack {
    /**
     * Created with the class, so every caller shares this instance and its listener list.
     */
    private static final QDMessageCallBackManager instance = new QDMessageCallBackManager();

    public static QDMessageCallBackManager getInstance() {
        return instance;
    }

    @Override
    public void onReceiveMsg(List<QDMessage> msgs, String chatId) {
        for (QDMessageCallBack callBack : callBacks) {
            callBack.onReceiveMsg(msgs, chatId);
        }
    }

    @Override
    public void onMessageRead(String id, long msgNum) {
        for (QDMessageCallBack callBack : callBacks) {
            callBack.onMessageRead(id, msgNum);
        }
    }

    @Override
    public void onSecretMessageRead(String id, long msgNum) {
        for (QDMessageCallBack callBack : callBacks) {
            callBack.onSecretMessageRead(id, msgNum);
        }
    }

    @Override
    public void onMessageCanceled(String chatId, String msgId) {
        for (QDMessageCallBack callBack : callBacks) {
            callBack.onMessageCanceled(chatId, msgId);
        }
    }

    @Override
    public void onDeleteMessage(String chatId, String msgId) {
        for (QDMessageCallBack callBack : callBacks) {
            callBack.onDeleteMessage(chatId, msgId);
        }
    }

    @Override
    public void onMessageConfirmed(String msgId) {
        for (QDMessageCallBack callBack : callBacks) {
            callBack.onMessageConfirmed(msgId);
        }
    }

    @Override
    public void onCmdMessageRead(String cmd, String fromId) {
        for (QDMessageCallBack callBack : callBacks) {
            callBack.onCmdMessageRead(cmd, fromId);
        }
    }

    @Override
    public void onMessageSetTopOrUnTop(String chatId) {
        for (QDMessageCallBack callBack : callBacks) {
            callBack.onMessageSetTopOrUnTop(chatId);
        }
    }

    @Override
    public void onMessageClear() {
        for (QDMessageCallBack callBack : callBacks) {
            callBack.onMessageClear();
        }
    }
}
