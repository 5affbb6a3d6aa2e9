/*
 * Holds one collected message as Gson reads it from JSON and carries it between Android components
 * as a Parcelable. The Parcel constructor and writeToParcel pass the same six fields in the same
 * order. CREATOR is what the platform calls to rebuild an instance from a parcel.
 */
package com.eldanix.base.bean;

import android.os.Parcel;
import android.os.Parcelable;
import com.google.gson.annotations.SerializedName;

/**
 * A collected message; data is the encoded JSON {text, extdata, content, file}, createDate in seconds.
 */
public class QDCollectMessage implements Parcelable {
    private String gid;
    @SerializedName("msgid")
    private String msgId;
    private String type;
    private String data;
    @SerializedName("sendername")
    private String senderName;
    @SerializedName("create_date")
    private long createDate;

    /**
     * Declaring the Parcel constructor removes Java's default constructor, so this is the only
     * public no-argument way to build an instance.
     */
    public QDCollectMessage() {
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    /**
     * Reads in exactly the order writeToParcel writes: gid, msgId, type, data and senderName as
     * strings, then createDate as a long. Moving or adding a field on only one side shifts every
     * later value onto the wrong data.
     */
    protected QDCollectMessage(Parcel in) {
        gid = in.readString();
        msgId = in.readString();
        type = in.readString();
        data = in.readString();
        senderName = in.readString();
        createDate = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(gid);
        dest.writeString(msgId);
        dest.writeString(type);
        dest.writeString(data);
        dest.writeString(senderName);
        dest.writeLong(createDate);
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild instances and to allocate arrays of
     * them.
     */
    public static final Creator<QDCollectMessage> CREATOR = new Creator<QDCollectMessage>() {
        @Override
        public QDCollectMessage createFromParcel(Parcel in) {
            return new QDCollectMessage(in);
        }

        @Override
        public QDCollectMessage[] newArray(int size) {
            return new QDCollectMessage[size];
        }
    };
}
