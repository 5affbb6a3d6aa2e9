/*
 * Holds the metadata of one gallery item and defines identity by file path alone, ignoring letter
 * case. equals compares paths with equalsIgnoreCase and hashCode hashes the lower-cased path, so a
 * HashSet or HashMap treats two paths that differ only in case as one entry.
 */
package com.garvavan.teamwork.entity;

import android.net.Uri;

/**
 * A picture or video of the phone's gallery. Two photos with the same path are equal.
 */
public class Photo {
    private String id;
    private String name;
    private String type;
    private double size;
    private long dateModified;
    private String path;
    private Uri uri;
    private long duration;
    private int width;
    private int height;

    public Photo(String id, String name, String type, double size, long dateModified, String path, Uri uri, long duration, int width, int height) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.size = size;
        this.dateModified = dateModified;
        this.path = path;
        this.uri = uri;
        this.duration = duration;
        this.width = width;
        this.height = height;
    }

    public String getPath() {
        return path;
    }

    /**
     * The mime type, e.g. "image/jpeg" or "video/mp4".
     */
    public String getType() {
        return type;
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public boolean equals(Object o) {
        // A null path on this object throws NullPointerException; a null path on o makes
        // equalsIgnoreCase return false.
        return o instanceof Photo && path.equalsIgnoreCase(((Photo) o).path);
    }

    @Override
    public int hashCode() {
        // Lower-cased so that paths equal under equalsIgnoreCase also share a hash code.
        return path.toLowerCase().hashCode();
    }
}
