/*
 * A user profile that Gson fills from JSON, with two fields under snake_case keys via
 * @SerializedName, and that Parcelable carries between Android components. Its field names also
 * match the qd_user columns that QDDBHelper copies by reflection. The Parcel constructor and
 * writeToParcel must handle the same eleven values in the same order, because a Parcel carries no
 * field names.
 */
package com.eldanix.base.bean;

import android.os.Parcel;
import android.os.Parcelable;
import com.google.gson.annotations.SerializedName;

/**
 * A user profile; status 0 means the user is unavailable.
 */
public class QDUser implements Parcelable {
    private String id;
    private String name;
    private String avatar;
    /**
     * The JSON key is dept_info, while the qd_user column and QDDBHelper use the Java name
     * deptInfo.
     */
    @SerializedName("dept_info")
    private String deptInfo;
    private String intro;
    private String email;
    private String sex;
    // Read by name from the user's JSON for the profile fields the server lists (QDBaseActivity.setUserDetailLayout).
    private String mobile;
    /**
     * mobile and title have no getters or setters here; they are filled by Gson, the parcel code
     * and QDDBHelper's reflection.
     */
    private String title;
    /**
     * Read from the JSON key seclevel_info.
     */
    @SerializedName("seclevel_info")
    private String secLevel;
    /**
     * Stays 0 when the JSON omits it, which under the class rule reads as unavailable.
     */
    private int status;

    /**
     * QDDBHelper.query builds instances through this no-argument constructor.
     */
    public QDUser() {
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

    public String getDeptInfo() {
        return deptInfo;
    }

    public void setDeptInfo(String deptInfo) {
        this.deptInfo = deptInfo;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getSecLevel() {
        return secLevel;
    }

    public void setSecLevel(String secLevel) {
        this.secLevel = secLevel;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Reads in exactly the order writeToParcel writes, so a new field must be added at the same
     * position in both methods.
     */
    protected QDUser(Parcel in) {
        id = in.readString();
        name = in.readString();
        avatar = in.readString();
        deptInfo = in.readString();
        intro = in.readString();
        email = in.readString();
        sex = in.readString();
        mobile = in.readString();
        title = in.readString();
        secLevel = in.readString();
        status = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(avatar);
        dest.writeString(deptInfo);
        dest.writeString(intro);
        dest.writeString(email);
        dest.writeString(sex);
        dest.writeString(mobile);
        dest.writeString(title);
        dest.writeString(secLevel);
        dest.writeInt(status);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written to the parcel.
        return 0;
    }

    /**
     * Android uses this to rebuild QDUser objects and arrays when unparceling.
     */
    public static final Creator<QDUser> CREATOR = new Creator<QDUser>() {
        @Override
        public QDUser createFromParcel(Parcel in) {
            return new QDUser(in);
        }

        @Override
        public QDUser[] newArray(int size) {
            return new QDUser[size];
        }
    };
}
