/*
 * Holds one drive transfer as a mutable record with no logic of its own, and callers set every
 * field. md5 serves as the record's key. Nothing here ties direction, status and chunk to each
 * other, so keeping them consistent falls to the code that updates them. The class maps no JSON
 * keys.
 */
package com.eldanix.base.bean;

/**
 * A cloud-drive transfer record, keyed by md5; direction 0 download, 1 upload; chunk is the last chunk done.
 */
public class QDCloudFileTrans {
    /**
     * Key of the record. Two transfers given the same md5 collide, whatever their name, folder or
     * direction.
     */
    private String md5;
    private String name;
    /**
     * A long, so values beyond the int limit of 2,147,483,647 still fit.
     */
    private long size;
    private String filePath;
    private String rootId;
    private String folderId;
    private String createId;
    private String createName;
    private long createTime;
    /**
     * Any int is accepted, but only 0 and 1 have a meaning under the class comment. A new object
     * reads as 0.
     */
    private int direction;
    private int status;
    /**
     * An int that starts at 0 on a new object and changes only through setChunk.
     */
    private int chunk;

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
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

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getRootId() {
        return rootId;
    }

    public void setRootId(String rootId) {
        this.rootId = rootId;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public String getCreateId() {
        return createId;
    }

    public void setCreateId(String createId) {
        this.createId = createId;
    }

    public String getCreateName() {
        return createName;
    }

    public void setCreateName(String createName) {
        this.createName = createName;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getChunk() {
        return chunk;
    }

    public void setChunk(int chunk) {
        this.chunk = chunk;
    }
}
