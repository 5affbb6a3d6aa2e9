/*
 * Describes the file attached to a message and turns itself into JSON. toString() runs the shared
 * Gson from QDGson over the fields. Each key comes from @SerializedName where present and from the
 * field name otherwise, so the id appears under both fileid and gid.
 */
package com.eldanix.base.bean;

import com.eldanix.base.http.QDGson;
import com.google.gson.annotations.SerializedName;

/**
 * The file inside a message; toString() gives the JSON kept in QDMessage.fileInfo.
 */
public class QDFileBody {
    @SerializedName("fileid")
    private String id;
    /**
     * Gson sets fields directly and does not call setId. After parsing JSON that has fileid but no
     * gid key, this field stays null. Calling setGid changes only this key, not id.
     */
    private String gid;
    private String name;
    private long size;
    private String url;
    @SerializedName("thumb_url")
    private String thumbUrl;
    private int duration;
    @SerializedName("is_folder")
    private int isFolder;
    @SerializedName("play_time")
    private long playTime;
    @SerializedName("org_id")
    private String orgId;

    public String getId() {
        return id;
    }

    /**
     * The file id is kept under both "fileid" and "gid", the two keys that readers of the JSON use.
     */
    public void setId(String id) {
        this.id = id;
        this.gid = id;
    }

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

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getIsFolder() {
        return isFolder;
    }

    public void setIsFolder(int isFolder) {
        this.isFolder = isFolder;
    }

    public long getPlayTime() {
        return playTime;
    }

    public void setPlayTime(long playTime) {
        this.playTime = playTime;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    /**
     * Because toString() returns the JSON, string concatenation or logging of this object also
     * produces the full JSON text.
     */
    @Override
    public String toString() {
        return QDGson.getGson().toJson(this);
    }
}
