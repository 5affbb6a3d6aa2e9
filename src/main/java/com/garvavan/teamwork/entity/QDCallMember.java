/*
 * Carries one call participant's id, name, avatar and status as a mutable bean that can be passed
 * between Android components as a Parcelable. CREATOR calls the protected Parcel constructor,
 * which reads the four fields in exactly the order writeToParcel writes them: id, name, avatar,
 * then status. A new field must be written and read at the same position in both methods.
 */
package com.garvavan.teamwork.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A member of a multi-party call, as sent in "members" and read from the "users" of the call media.
 * Only status 0 and 1 are shown.
 */
public class QDCallMember implements Parcelable {
    private String id;
    private String name;
    private String avatar;
    private int status;

    public QDCallMember() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Reads must mirror writeToParcel one for one; reading status before a string would misread
     * every value after it.
     */
    protected QDCallMember(Parcel in) {
        id = in.readString();
        name = in.readString();
        avatar = in.readString();
        status = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(avatar);
        dest.writeInt(status);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    public static final Creator<QDCallMember> CREATOR = new Creator<QDCallMember>() {
        @Override
        public QDCallMember createFromParcel(Parcel in) {
            return new QDCallMember(in);
        }

        @Override
        public QDCallMember[] newArray(int size) {
            return new QDCallMember[size];
        }
    };
}
