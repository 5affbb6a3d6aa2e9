/*
 * Gson maps the link between a punch configuration and its attendance group. The JSON key group_id
 * fills groupId, and id uses its own name as its key.
 */
package com.eldanix.base.bean;

import com.google.gson.annotations.SerializedName;

/**
 * The punch configuration of an attendance group.
 */
public class QDPunch {
    private String id;
    @SerializedName("group_id")
    private String groupId;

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
}
