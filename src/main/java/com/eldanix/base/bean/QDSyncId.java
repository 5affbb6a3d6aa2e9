/*
 * One row of qd_sync_id: a marker stored per (groupId, type) pair. That pair is the table's
 * primary key, and QDDBHelper copies the fields to columns by name.
 */
package com.eldanix.base.bean;

/**
 * A stored version marker.
 */
public class QDSyncId {
    private String groupId;
    private int type;
    private String syncId;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getSyncId() {
        return syncId;
    }

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }
}
