package com.eldanix.base.callback;

import com.eldanix.base.bean.QDMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the registered listeners. The IM service fires an event on the manager, which passes it
 * to every listener on the caller's thread.
 */
public class QDMessageCallBackManager implements QDMessageCallBack {
    private static final QDMessageCallBackManager instance = new QDMessageCallBackManager();
    public List<QDMessageCallBack> callBacks = new CopyOnWriteArrayList<>();

    public static QDMessageCallBackManager getInstance() {
        return instance;
    }

    public void addCallBack(QDMessageCallBack callBack) {
        if (callBack != null && !callBacks.contains(callBack))
            callBacks.add(callBack);
    }

    public void removeCallBack(QDMessageCallBack callBack) {
        callBacks.remove(callBack);
    }

    @Override
    public void onReceiveMsg(List<QDMessage> msgs, String chatId) {
        for (QDMessageCallBack callBack : callBacks)
            callBack.onReceiveMsg(msgs, chatId);
    }

    @Override
    public void onMessageRead(String id, long msgNum) {
        for (QDMessageCallBack callBack : callBacks)
            callBack.onMessageRead(id, msgNum);
    }

    @Override
    public void onSecretMessageRead(String id, long msgNum) {
        for (QDMessageCallBack callBack : callBacks)
            callBack.onSecretMessageRead(id, msgNum);
    }

    @Override
    public void onMessageCanceled(String chatId, String msgId) {
        for (QDMessageCallBack callBack : callBacks)
            callBack.onMessageCanceled(chatId, msgId);
    }

    @Override
    public void onDeleteMessage(String chatId, String msgId) {
        for (QDMessageCallBack callBack : callBacks)
            callBack.onDeleteMessage(chatId, msgId);
    }

    @Override
    public void onMessageConfirmed(String msgId) {
        for (QDMessageCallBack callBack : callBacks)
            callBack.onMessageConfirmed(msgId);
    }

    @Override
    public void onCmdMessageRead(String cmd, String fromId) {
        for (QDMessageCallBack callBack : callBacks)
            callBack.onCmdMessageRead(cmd, fromId);
    }

    @Override
    public void onMessageSetTopOrUnTop(String chatId) {
        for (QDMessageCallBack callBack : callBacks)
            callBack.onMessageSetTopOrUnTop(chatId);
    }

    @Override
    public void onMessageClear() {
        for (QDMessageCallBack callBack : callBacks)
            callBack.onMessageClear();
    }
}
