/*
 * Mirrors the qd_source_message columns field by field, and QDDBHelper copies them by name. chatId
 * is that table's primary key, so the table holds at most one quote per chat.
 */
package com.eldanix.base.bean;

/**
 * The message quoted in a chat's input, one per chat.
 */
public class QDSourceMessage {
    private String chatId;
    private String msgId;
    private String msgType;
    private String senderName;
    private String subject;
    private String text;
    /**
     * Every field is a String, so QDDBHelper.values stores each one with toString and
     * QDDBHelper.query reads each one back with getString.
     */
    private String content;
    private String extData;
    private String file;

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getExtData() {
        return extData;
    }

    public void setExtData(String extData) {
        this.extData = extData;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }
}
