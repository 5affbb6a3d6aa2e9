package com.garvavan.teamwork.entity;

/**
 * A row of the search results. type: 0 spacer, 1 section title, 2 group, 3 user, 4 group chat with
 * message hits, 5 person chat with message hits, 6 more groups, 7 more users (server), 8 more group
 * messages, 9 more person messages. time is the message create time in microseconds.
 */
public class QDSearchEntity {
    private int type;
    private String id;
    private String name;
    private String icon;
    private String subject;
    private long time;
    private int count;
    private int grade;
    private String orgId;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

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

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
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
