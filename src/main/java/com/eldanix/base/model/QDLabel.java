/*
 * Holds a contact label's id and title, and is Parcelable so it can travel in an Intent or a
 * Bundle.
 */
package com.eldanix.base.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A contact label.
 */
public class QDLabel implements Parcelable {
    private String gid;
    private String title;

    /**
     * Leaves both fields null until they are set.
     */
    public QDLabel() {
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Reads fields in the same order writeToParcel writes them, gid then title; changing one order
     * without the other swaps the two fields.
     */
    protected QDLabel(Parcel in) {
        gid = in.readString();
        title = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(gid);
        dest.writeString(title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks this static field up by name to rebuild a QDLabel from a Parcel.
     */
    public static final Creator<QDLabel> CREATOR = new Creator<QDLabel>() {
        @Override
        public QDLabel createFromParcel(Parcel in) {
            return new QDLabel(in);
        }

        @Override
        public QDLabel[] newArray(int size) {
            return new QDLabel[size];
        }
    };
}
