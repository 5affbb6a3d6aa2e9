/*
 * Holds one picked place. The coordinates can be set but have no getters, while the short title
 * and the detailed address each have a getter and a setter.
 */
package com.garvavan.teamwork.entity;

/**
 * A place of the location picker: a POI's point, title and address.
 */
public class QDLocationBean {
    /**
     * Degrees as doubles, written only through setLatitude and setLongitude and never read back by
     * this class's public methods.
     */
    private double latitude;
    private double longitude;
    private String sampleLocationInfo;
    private String detailLocationInfo;

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getSampleLocationInfo() {
        return sampleLocationInfo;
    }

    public void setSampleLocationInfo(String sampleLocationInfo) {
        this.sampleLocationInfo = sampleLocationInfo;
    }

    public String getDetailLocationInfo() {
        return detailLocationInfo;
    }

    public void setDetailLocationInfo(String detailLocationInfo) {
        this.detailLocationInfo = detailLocationInfo;
    }
}
