package com.eldanix.base.command.response;

/**
 * Server acknowledgement of a one-to-one (or secret) message.
 */
public class QDResponseMSG {
    public String cid;
    /**
     * Server time of the message, in microseconds like QDMessage.createTime.
     */
    public long sendDate;
    public long msgNum;

    public String getCid() {
        return cid;
    }

    public long getSendDate() {
        return sendDate;
    }

    public long getMsgNum() {
        return msgNum;
    }
}
