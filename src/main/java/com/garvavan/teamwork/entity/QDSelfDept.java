package com.garvavan.teamwork.entity;

/**
 * A department of the current user; path is "id,name;id,name" from the company down.
 */
public class QDSelfDept {
    private String deptId;
    private String deptName;
    private String path;

    public String getDeptId() {
        return deptId;
    }

    public void setDeptId(String deptId) {
        this.deptId = deptId;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
