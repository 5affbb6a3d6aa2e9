/*
 * Gson maps one contact record. @SerializedName binds the server's snake_case keys to the fields,
 * while name, icon, email and grade use their field names as keys.
 */
package com.eldanix.base.bean;

import com.google.gson.annotations.SerializedName;

/**
 * A contact or friend entry.
 */
public class QDFriend {
    /**
     * The JSON key is user_id, while the field and its accessors say account.
     */
    @SerializedName("user_id")
    private String account;
    private String name;
    /**
     * Filled from its own key, separate from name. Neither field falls back to the other when one
     * is empty.
     */
    @SerializedName("nickname")
    private String nickName;
    @SerializedName("name_sp")
    private String nameSp;
    private String icon;
    private String email;
    @SerializedName("dep_info")
    private String depInfo;
    /**
     * An int that stays 0 when the JSON omits it, so an absent grade reads as 0.
     */
    private int grade;
    @SerializedName("org_id")
    private String orgId;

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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDepInfo() {
        return depInfo;
    }

    public void setDepInfo(String depInfo) {
        this.depInfo = depInfo;
    }

    public int getGrade() {
        return grade;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }
}
