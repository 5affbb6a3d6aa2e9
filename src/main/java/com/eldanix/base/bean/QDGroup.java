/*
 * Holds the profile of one group, as Gson maps it from the server's JSON and as Java serialization
 * can write it, since every field is a String or an int. @SerializedName gives the key where it
 * differs from the field name; id, name, owner, description, type and flag use their own names.
 */
package com.eldanix.base.bean;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/**
 * A group chat's profile.
 */
public class QDGroup implements Serializable {
    private String id;
    private String name;
    /**
     * The JSON key is avatar, while the field and its accessors say icon.
     */
    @SerializedName("avatar")
    private String icon;
    private String owner;
    private String description;
    /**
     * Stored as the raw target_info string; this class does not parse it.
     */
    @SerializedName("target_info")
    private String targetInfo;
    private int type;
    /**
     * type, flag and inviteType are plain ints that this class gives no meaning and never checks,
     * so any value is stored as given.
     */
    private int flag;
    @SerializedName("invite_type")
    private int inviteType;
    /**
     * The is_* keys and enable_imrobot arrive as ints, not booleans. A key absent from the JSON
     * leaves its field at 0.
     */
    @SerializedName("is_mute")
    private int isMute;
    @SerializedName("is_public")
    private int isPublic;
    @SerializedName("is_request")
    private int isRequest;
    /**
     * The key enable_imrobot fills isRobot, so searching for the accessor name will not find the
     * key.
     */
    @SerializedName("enable_imrobot")
    private int isRobot;
    /**
     * Taken from the JSON as given. Nothing here recounts members, so it can differ from a member
     * list loaded separately.
     */
    @SerializedName("user_count")
    private int userCount;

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

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTargetInfo() {
        return targetInfo;
    }

    public void setTargetInfo(String targetInfo) {
        this.targetInfo = targetInfo;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getInviteType() {
        return inviteType;
    }

    public void setInviteType(int inviteType) {
        this.inviteType = inviteType;
    }

    public int getIsMute() {
        return isMute;
    }

    public void setIsMute(int isMute) {
        this.isMute = isMute;
    }

    public int getIsPublic() {
        return isPublic;
    }

    public void setIsPublic(int isPublic) {
        this.isPublic = isPublic;
    }

    public int getIsRequest() {
        return isRequest;
    }

    public void setIsRequest(int isRequest) {
        this.isRequest = isRequest;
    }

    public int getIsRobot() {
        return isRobot;
    }

    public void setIsRobot(int isRobot) {
        this.isRobot = isRobot;
    }

    public int getUserCount() {
        return userCount;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }
}
