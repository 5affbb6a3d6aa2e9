package com.eldanix.base.command.response;

/**
 * Server acknowledgement of a group message.
 */
public class QDResponseGMSG {
    /**
     * Server time of the message, in microseconds like QDMessage.createTime.
     */
    public long createDate;
    public long msgNum;

    public long getCreateDate() {
        return createDate;
    }

    public long getMsgNum() {
        return msgNum;
    }
}
