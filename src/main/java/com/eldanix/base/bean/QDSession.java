/*
 * Holds one row of the qd_session table. QDDBHelper copies each field to and from the column of
 * the same name by reflection, so renaming a field stops it from being stored.
 */
package com.eldanix.base.bean;

/**
 * A conversation-list entry; type 0 single, 2 group, 3 app session; point is the unread count.
 */
public class QDSession {
    /**
     * Primary key of qd_session, so the table holds at most one entry per id.
     */
    private String id;
    private String name;
    private String icon;
    private int type;
    private String msgType;
    private String subject;
    private String extData;
    /**
     * Stored in an INTEGER column and read back with Cursor.getLong, so the full long range
     * survives the round trip.
     */
    private long createTime;
    private int point;
    /**
     * isTop and isMute are ints rather than booleans because QDDBHelper.query fills only String,
     * int and long fields; a boolean field would always read back as false.
     */
    private int isTop;
    private int isMute;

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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getExtData() {
        return extData;
    }

    public void setExtData(String extData) {
        this.extData = extData;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getPoint() {
        return point;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    public int getIsTop() {
        return isTop;
    }

    public void setIsTop(int isTop) {
        this.isTop = isTop;
    }

    public int getIsMute() {
        return isMute;
    }

    public void setIsMute(int isMute) {
        this.isMute = isMute;
    }
}
