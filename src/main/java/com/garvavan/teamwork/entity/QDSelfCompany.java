/*
 * Holds a company's id and name together with the current user's departments in it. The department
 * list is whatever was last set and stays null until setDeptList is called.
 */
package com.garvavan.teamwork.entity;

import java.util.List;

/**
 * A company of the current user with the user's departments in it.
 */
public class QDSelfCompany {
    private String id;
    private String name;
    private List<QDSelfDept> deptList;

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

    public List<QDSelfDept> getDeptList() {
        return deptList;
    }

    public void setDeptList(List<QDSelfDept> deptList) {
        this.deptList = deptList;
    }
}
