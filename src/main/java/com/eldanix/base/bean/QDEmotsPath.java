package com.eldanix.base.bean;

/**
 * One sticker of a package; parentId is the package id, set locally.
 */
public class QDEmotsPath {
    private String parentId;
    private String icon;
    private String text;

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
