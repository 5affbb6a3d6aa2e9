/*
 * Holds one row of the contact lists and pickers as a mutable bean, and implements Parcelable so
 * rows can be handed between screens. CREATOR calls the protected Parcel constructor, which reads
 * id, name, icon, type, count, deptInfo, secLevelInfo, email, path and nickName in the same order
 * writeToParcel writes them. nickName has a setter but no getter, yet it is parceled like the
 * other fields. Fields not set stay null or 0.
 */
package com.garvavan.teamwork.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of the contact lists and pickers: company, department, user, section header or entry.
 * type: 0/8 company, 2 department with path, 4 letter header, 5/10/12 user, 6 function entry,
 * 7 department, 9 friends, 11 groups, 13 group members. path is "id,name;id,name".
 */
public class QDContact implements Parcelable {
    private String id;
    private String name;
    private String icon;
    /**
     * Several values denote the same kind of row: 0 and 8 are both companies, and 5, 10 and 12 are
     * all users, so code checking for a user must accept each of them.
     */
    private int type;
    private int count;
    private String deptInfo;
    private String secLevelInfo;
    private String email;
    /**
     * Each level is an id and a name joined by ',', and levels are joined by ';'. For example
     * "10,Head office;27,Sales" splits into two levels, whose ids are 10 and 27.
     */
    private String path;
    private String nickName;

    public QDContact() {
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

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getDeptInfo() {
        return deptInfo;
    }

    public void setDeptInfo(String deptInfo) {
        this.deptInfo = deptInfo;
    }

    public String getSecLevelInfo() {
        return secLevelInfo;
    }

    public void setSecLevelInfo(String secLevelInfo) {
        this.secLevelInfo = secLevelInfo;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    /**
     * Ten reads in the write order of writeToParcel; type and count are the only ints and sit
     * third and fourth after the first three strings.
     */
    protected QDContact(Parcel in) {
        id = in.readString();
        name = in.readString();
        icon = in.readString();
        type = in.readInt();
        count = in.readInt();
        deptInfo = in.readString();
        secLevelInfo = in.readString();
        email = in.readString();
        path = in.readString();
        nickName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(icon);
        dest.writeInt(type);
        dest.writeInt(count);
        dest.writeString(deptInfo);
        dest.writeString(secLevelInfo);
        dest.writeString(email);
        dest.writeString(path);
        dest.writeString(nickName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<QDContact> CREATOR = new Creator<QDContact>() {
        @Override
        public QDContact createFromParcel(Parcel in) {
            return new QDContact(in);
        }

        @Override
        public QDContact[] newArray(int size) {
            return new QDContact[size];
        }
    };
}
