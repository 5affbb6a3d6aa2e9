/*
 * Carries one chat message between Android components as a Parcelable, with callers filling it
 * through setters. The Parcel constructor and writeToParcel move all 29 fields in one fixed order,
 * and CREATOR calls that constructor when the platform unmarshals an instance. Any field added or
 * moved must therefore change in both methods at the same position. Strings go through writeString
 * and readString, which keep null. Every int and long field starts at 0 on a new object.
 */
package com.eldanix.base.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A chat message (single, group, secret or app session). createTime is in microseconds; ctype 0 single,
 * 1 group, 3 app session, 4 secret; direction 0 sent, 1 received.
 */
public class QDMessage implements Parcelable {
    private String msgId;
    private String cid;
    /**
     * Kept as a long in both parcel methods, so changing its type means changing readLong and
     * writeLong together.
     */
    private long msgNum;
    private String type;
    /**
     * Starts at 0, so a message whose ctype is never set reads as a single chat under the class
     * rule.
     */
    private int ctype;
    /**
     * Starts at 0, so an unset direction reads as sent.
     */
    private int direction;
    private int status;
    /**
     * status, isRead, fileStatus and flag are plain ints with no meanings set here. Any value is
     * stored and carried through the parcel unchanged.
     */
    private int isRead;
    private int fileStatus;
    private int flag;
    /**
     * In microseconds, so divide by 1000 to compare with System.currentTimeMillis(); for example,
     * 5,000,000 here is 5,000 ms, or 5 seconds.
     */
    private long createTime;
    private long cancelTime;
    private String senderAccount;
    private String senderName;
    private String senderInfo;
    private String receiverAccount;
    private String receiverName;
    /**
     * groupId and groupName are separate strings filled by the caller. Nothing here requires them
     * for a group ctype or clears them for a single chat.
     */
    private String groupId;
    private String groupName;
    private String subject;
    private String text;
    private String content;
    private String extData;
    /**
     * A second free-form string beside extData. Each travels on its own in the parcel, and this
     * class relates them in no way.
     */
    private String extData1;
    /**
     * Holds JSON text such as QDFileBody.toString() produces. This class stores it as a plain
     * string and never parses it.
     */
    private String fileInfo;
    /**
     * filePath and thumbPath are set by callers and travel in the parcel; nothing here checks that
     * the files exist.
     */
    private String filePath;
    private String thumbPath;
    private String sourceMsgId;
    /**
     * An int rather than a boolean, written with writeInt; it is 0 when unset.
     */
    private int isAtSelf;

    /**
     * Declaring the Parcel constructor would otherwise remove Java's default constructor, so this
     * keeps a public no-argument one.
     */
    public QDMessage() {
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public long getMsgNum() {
        return msgNum;
    }

    public void setMsgNum(long msgNum) {
        this.msgNum = msgNum;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getCtype() {
        return ctype;
    }

    public void setCtype(int ctype) {
        this.ctype = ctype;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public int getFileStatus() {
        return fileStatus;
    }

    public void setFileStatus(int fileStatus) {
        this.fileStatus = fileStatus;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getCancelTime() {
        return cancelTime;
    }

    public void setCancelTime(long cancelTime) {
        this.cancelTime = cancelTime;
    }

    public String getSenderAccount() {
        return senderAccount;
    }

    public void setSenderAccount(String senderAccount) {
        this.senderAccount = senderAccount;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderInfo() {
        return senderInfo;
    }

    public void setSenderInfo(String senderInfo) {
        this.senderInfo = senderInfo;
    }

    public String getReceiverAccount() {
        return receiverAccount;
    }

    public void setReceiverAccount(String receiverAccount) {
        this.receiverAccount = receiverAccount;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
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

    public String getExtData1() {
        return extData1;
    }

    public void setExtData1(String extData1) {
        this.extData1 = extData1;
    }

    public String getFileInfo() {
        return fileInfo;
    }

    public void setFileInfo(String fileInfo) {
        this.fileInfo = fileInfo;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getSourceMsgId() {
        return sourceMsgId;
    }

    public void setSourceMsgId(String sourceMsgId) {
        this.sourceMsgId = sourceMsgId;
    }

    public int getIsAtSelf() {
        return isAtSelf;
    }

    public void setIsAtSelf(int isAtSelf) {
        this.isAtSelf = isAtSelf;
    }

    /**
     * Each read must match the type and position of its write. Reading a long where an int was
     * written, or skipping one field, shifts every later field onto the wrong data.
     */
    protected QDMessage(Parcel in) {
        msgId = in.readString();
        cid = in.readString();
        msgNum = in.readLong();
        type = in.readString();
        ctype = in.readInt();
        direction = in.readInt();
        status = in.readInt();
        isRead = in.readInt();
        fileStatus = in.readInt();
        flag = in.readInt();
        createTime = in.readLong();
        cancelTime = in.readLong();
        senderAccount = in.readString();
        senderName = in.readString();
        senderInfo = in.readString();
        receiverAccount = in.readString();
        receiverName = in.readString();
        groupId = in.readString();
        groupName = in.readString();
        subject = in.readString();
        text = in.readString();
        content = in.readString();
        extData = in.readString();
        extData1 = in.readString();
        fileInfo = in.readString();
        filePath = in.readString();
        thumbPath = in.readString();
        sourceMsgId = in.readString();
        isAtSelf = in.readInt();
    }

    /**
     * Writes the 29 fields as plain strings, ints and longs. None of them is a nested Parcelable
     * or a file descriptor, which is why describeContents returns 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(msgId);
        dest.writeString(cid);
        dest.writeLong(msgNum);
        dest.writeString(type);
        dest.writeInt(ctype);
        dest.writeInt(direction);
        dest.writeInt(status);
        dest.writeInt(isRead);
        dest.writeInt(fileStatus);
        dest.writeInt(flag);
        dest.writeLong(createTime);
        dest.writeLong(cancelTime);
        dest.writeString(senderAccount);
        dest.writeString(senderName);
        dest.writeString(senderInfo);
        dest.writeString(receiverAccount);
        dest.writeString(receiverName);
        dest.writeString(groupId);
        dest.writeString(groupName);
        dest.writeString(subject);
        dest.writeString(text);
        dest.writeString(content);
        dest.writeString(extData);
        dest.writeString(extData1);
        dest.writeString(fileInfo);
        dest.writeString(filePath);
        dest.writeString(thumbPath);
        dest.writeString(sourceMsgId);
        dest.writeInt(isAtSelf);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android requires this static field on every Parcelable and looks it up by name to rebuild
     * instances and to allocate arrays of them.
     */
    public static final Creator<QDMessage> CREATOR = new Creator<QDMessage>() {
        @Override
        public QDMessage createFromParcel(Parcel in) {
            return new QDMessage(in);
        }

        @Override
        public QDMessage[] newArray(int size) {
            return new QDMessage[size];
        }
    };
}
