/*
 * Holds one file entry as parsed by Gson. The snake_case keys create_time, create_uaccount,
 * create_uname and group_id map onto camel-case fields through @SerializedName, while gid, name,
 * url and size match by their own names. There are only getters and setters, with no logic.
 */
package com.eldanix.base.model;

import com.google.gson.annotations.SerializedName;

/**
 * An uploaded file or a group file entry; createTime in seconds.
 */
public class QDFileModel {
    private String gid;
    private String name;
    private String url;
    /**
     * Declared long, so values beyond Integer.MAX_VALUE still fit.
     */
    private long size;
    /**
     * Seconds, not milliseconds: multiply by 1000 before building a java.util.Date; for example,
     * 60 becomes 60000.
     */
    @SerializedName("create_time")
    private long createTime;
    @SerializedName("create_uaccount")
    private String createUaccount;
    @SerializedName("create_uname")
    private String createUname;
    @SerializedName("group_id")
    private String groupId;

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getCreateUaccount() {
        return createUaccount;
    }

    public void setCreateUaccount(String createUaccount) {
        this.createUaccount = createUaccount;
    }

    public String getCreateUname() {
        return createUname;
    }

    public void setCreateUname(String createUname) {
        this.createUname = createUname;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
