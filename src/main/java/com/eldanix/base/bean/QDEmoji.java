/*
 * Holds one custom sticker as plain data for callers to set and read. It maps no JSON keys and
 * holds no logic.
 */
package com.eldanix.base.bean;

/**
 * A custom sticker; extData holds the file JSON when there is no path.
 */
public class QDEmoji {
    private String name;
    private String path;
    /**
     * Nothing here keeps path and extData in step, so the caller chooses which of the two to read.
     */
    private String extData;
    private int type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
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
}
