/*
 * Holds one request as plain data, filled and read through its setters and getters with no checks.
 * Because every field is a String, an int or a long, Java serialization can write out the whole
 * object.
 */
package com.eldanix.base.bean;

import java.io.Serializable;

/**
 * A friend request or, with type 1, a group join request (targetId is the group); status 1 accepted.
 */
public class QDApply implements Serializable {
    private String id;
    private String targetId;
    private String name;
    private String validation;
    private String extData;
    /**
     * Any int is stored and a new object starts at 0, so a request whose type is never set reads
     * as a friend request under the class rule.
     */
    private int type;
    /**
     * Starts at 0, so a new request reads as not accepted until setStatus(1) is called.
     */
    private int status;
    private long createTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValidation() {
        return validation;
    }

    public void setValidation(String validation) {
        this.validation = validation;
    }

    public String getExtData() {
        return extData;
    }

    public void setExtData(String extData) {
        this.extData = extData;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
