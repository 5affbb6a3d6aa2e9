/*
 * Gson maps one attendance group from JSON: @SerializedName ties each snake_case key to its
 * camelCase field, and id and name use their own field names as keys.
 */
package com.eldanix.base.bean;

import com.google.gson.annotations.SerializedName;

/**
 * An attendance group; gpsList and wifiList are the JSON arrays of allowed places.
 */
public class QDAttendance {
    private String id;
    private String name;
    @SerializedName("gps_status")
    private int gpsStatus;
    @SerializedName("wifi_status")
    private int wifiStatus;
    /**
     * Kept as raw JSON text, not as a parsed list. A reader must parse it again, and a writer must
     * store valid JSON for that parse to work.
     */
    @SerializedName("gps_list")
    private String gpsList;
    @SerializedName("wifi_list")
    private String wifiList;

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

    public int getGpsStatus() {
        return gpsStatus;
    }

    public void setGpsStatus(int gpsStatus) {
        this.gpsStatus = gpsStatus;
    }

    public int getWifiStatus() {
        return wifiStatus;
    }

    public void setWifiStatus(int wifiStatus) {
        this.wifiStatus = wifiStatus;
    }

    public String getGpsList() {
        return gpsList;
    }

    public void setGpsList(String gpsList) {
        this.gpsList = gpsList;
    }

    public String getWifiList() {
        return wifiList;
    }

    public void setWifiList(String wifiList) {
        this.wifiList = wifiList;
    }
}
