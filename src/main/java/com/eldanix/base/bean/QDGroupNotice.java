/*
 * Holds one group announcement that Gson maps from JSON and Java serialization can write. id and
 * notice use their field names as keys, and the other fields use @SerializedName.
 */
package com.eldanix.base.bean;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/**
 * A group announcement; createTime in seconds.
 */
public class QDGroupNotice implements Serializable {
    private String id;
    @SerializedName("group_id")
    private String groupId;
    private String notice;
    /**
     * The key create_uname fills createrName, and the field and its accessors keep that spelling.
     */
    @SerializedName("create_uname")
    private String createrName;
    /**
     * In seconds, so multiply by 1000 before comparing with a millisecond clock; for example, 60
     * becomes 60,000.
     */
    @SerializedName("create_time")
    private long createTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public String getCreaterName() {
        return createrName;
    }

    public void setCreaterName(String createrName) {
        this.createrName = createrName;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
