/*
 * Carries a pinned message's id and payload and implements Parcelable by hand. Because msgData may
 * be absent, writeToParcel writes a 1 or 0 flag before it. The Parcel constructor creates a
 * MsgData and reads subject only when that flag is 1, so a null payload comes back as null and a
 * present one keeps its subject.
 */
package com.garvavan.teamwork.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A pinned group message from the group info's "msg_top_list"; msg_data is the pinned payload.
 */
public class QDTopMessageEntity implements Parcelable {
    @SerializedName("msg_id")
    private String msgId;
    @SerializedName("msg_data")
    private MsgData msgData;

    public String getMsgId() {
        return msgId;
    }

    public MsgData getMsgData() {
        return msgData;
    }

    public static class MsgData {
        private String subject;

        public String getSubject() {
            return subject;
        }
    }

    protected QDTopMessageEntity(Parcel in) {
        msgId = in.readString();
        if (in.readInt() == 1) {
            // MsgData's implicit constructor is used here; subject is the only field it has, so it
            // is the only value that crosses the parcel.
            msgData = new MsgData();
            msgData.subject = in.readString();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(msgId);
        // The flag must come before the subject, because the reader uses it to decide whether a
        // string follows.
        dest.writeInt(msgData == null ? 0 : 1);
        if (msgData != null) {
            dest.writeString(msgData.subject);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<QDTopMessageEntity> CREATOR = new Creator<QDTopMessageEntity>() {
        @Override
        public QDTopMessageEntity createFromParcel(Parcel in) {
            return new QDTopMessageEntity(in);
        }

        @Override
        public QDTopMessageEntity[] newArray(int size) {
            return new QDTopMessageEntity[size];
        }
    };
}
