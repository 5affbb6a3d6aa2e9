/*
 * Holds one child entry under a parent in the org chart, filled through setters. parentId and
 * childId link the entry to its parent and child, and each child* field describes the child. The
 * class maps no JSON keys and checks nothing.
 */
package com.eldanix.base.bean;

/**
 * An org-chart child of a company or department; type 0/1 department, 2/3 user.
 */
public class QDRelation {
    private String parentId;
    /**
     * Any int is stored. A new object starts at 0, which the class rule counts as a department, so
     * a relation whose type is never set reads as a department.
     */
    private int type;
    private String childId;
    private String childName;
    private String childIcon;
    private String childEmail;
    /**
     * childDeptInfo and childSecLevelInfo are raw strings that this class neither parses nor
     * formats.
     */
    private String childDeptInfo;
    private String childSecLevelInfo;
    /**
     * Stored as given, not counted here; it is 0 on a new object.
     */
    private int childCount;

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getChildId() {
        return childId;
    }

    public void setChildId(String childId) {
        this.childId = childId;
    }

    public String getChildName() {
        return childName;
    }

    public void setChildName(String childName) {
        this.childName = childName;
    }

    public String getChildIcon() {
        return childIcon;
    }

    public void setChildIcon(String childIcon) {
        this.childIcon = childIcon;
    }

    public String getChildEmail() {
        return childEmail;
    }

    public void setChildEmail(String childEmail) {
        this.childEmail = childEmail;
    }

    public String getChildDeptInfo() {
        return childDeptInfo;
    }

    public void setChildDeptInfo(String childDeptInfo) {
        this.childDeptInfo = childDeptInfo;
    }

    public String getChildSecLevelInfo() {
        return childSecLevelInfo;
    }

    public void setChildSecLevelInfo(String childSecLevelInfo) {
        this.childSecLevelInfo = childSecLevelInfo;
    }

    public int getChildCount() {
        return childCount;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }
}
