/*
 * Holds one group member as Gson maps it and as a Parcelable carries it across Android components.
 * The Parcel constructor reads the eight fields in the order writeToParcel writes them, and
 * CREATOR calls that constructor to rebuild instances, so both methods must change together.
 */
package com.eldanix.base.bean;

import android.os.Parcel;
import android.os.Parcelable;
import com.google.gson.annotations.SerializedName;

/**
 * A member of a group; role 0 member, 1 owner, 2 manager, 3 robot.
 */
public class QDGroupMember implements Parcelable {
    @SerializedName("group_id")
    private String groupId;
    /**
     * The JSON key user_id fills account, the same key QDFriend uses, so a member and a friend
     * entry carry the user id in the same field.
     */
    @SerializedName("user_id")
    private String account;
    private String name;
    @SerializedName("nickname")
    private String nickName;
    @SerializedName("name_sp")
    private String nameSp;
    private String icon;
    /**
     * Any int is stored. A member parsed from JSON without a role key reads as 0, a plain member
     * under the class rule.
     */
    private int role;
    @SerializedName("is_mute")
    private int isMute;

    /**
     * Declaring the Parcel constructor removes Java's default constructor, so this keeps a public
     * no-argument way to create a member.
     */
    public QDGroupMember() {
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getNameSp() {
        return nameSp;
    }

    public void setNameSp(String nameSp) {
        this.nameSp = nameSp;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public int getIsMute() {
        return isMute;
    }

    public void setIsMute(int isMute) {
        this.isMute = isMute;
    }

    /**
     * Reads groupId, account, name, nickName, nameSp and icon as strings, then role and isMute as
     * ints. A mismatch with writeToParcel's order silently puts wrong values into fields.
     */
    protected QDGroupMember(Parcel in) {
        groupId = in.readString();
        account = in.readString();
        name = in.readString();
        nickName = in.readString();
        nameSp = in.readString();
        icon = in.readString();
        role = in.readInt();
        isMute = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(groupId);
        dest.writeString(account);
        dest.writeString(name);
        dest.writeString(nickName);
        dest.writeString(nameSp);
        dest.writeString(icon);
        dest.writeInt(role);
        dest.writeInt(isMute);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild members from a parcel and to allocate
     * arrays of them.
     */
    public static final Creator<QDGroupMember> CREATOR = new Creator<QDGroupMember>() {
        @Override
        public QDGroupMember createFromParcel(Parcel in) {
            return new QDGroupMember(in);
        }

        @Override
        public QDGroupMember[] newArray(int size) {
            return new QDGroupMember[size];
        }
    };
}
