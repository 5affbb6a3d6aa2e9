/*
 * Gson target for one attendance group's month of attendance: the group's id and name, the
 * individual punches and the per-day state counts. @SerializedName maps the snake_case JSON keys
 * onto camelCase fields, so a field can be renamed freely, but changing an annotation value stops
 * that key from being read. Gson leaves a list null when its key is absent.
 */
package com.garvavan.teamwork.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The punches of one attendance group in a month (an entry of the "kq" array) with the per-day
 * state counts.
 */
public class QDPunchRecordEntity {
    /**
     * Null when the JSON lacks a "group" key; callers reading getGroup().getName() must allow for
     * that.
     */
    private Group group;
    private List<PunchBean> punch;
    private List<StateBean> state;

    public Group getGroup() {
        return group;
    }

    public List<PunchBean> getPunch() {
        return punch;
    }

    public List<StateBean> getState() {
        return state;
    }

    public static class Group {
        private String id;
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * kqDt is "yyyyMMdd"; kqType 1 clock-in, 2 clock-out; kqTime in seconds; punchType "gps" or
     * Wi-Fi, punchData the place or SSID; kqStatus 1 late, 2/4 missing, 3 early.
     */
    public static class PunchBean {
        @SerializedName("kq_dt")
        private String kqDt;
        @SerializedName("group_id")
        private String groupId;
        @SerializedName("rule_index")
        private int ruleIndex;
        @SerializedName("kq_type")
        private int kqType;
        /**
         * Seconds, so multiply by 1000L before passing the value to millisecond time APIs.
         */
        @SerializedName("kq_time")
        private long kqTime;
        @SerializedName("punch_type")
        private String punchType;
        @SerializedName("punch_data")
        private String punchData;
        /**
         * Both 2 and 4 mean missing, so a check for a missing punch has to test both values.
         */
        @SerializedName("kq_status")
        private int kqStatus;

        public String getKqDt() {
            return kqDt;
        }

        public String getGroupId() {
            return groupId;
        }

        public int getRuleIndex() {
            return ruleIndex;
        }

        public int getKqType() {
            return kqType;
        }

        public long getKqTime() {
            return kqTime;
        }

        public String getPunchType() {
            return punchType;
        }

        public String getPunchData() {
            return punchData;
        }

        public int getKqStatus() {
            return kqStatus;
        }
    }

    /**
     * One day's counts of normal, early, late and missing punches plus the day's total. It is
     * keyed by kq_dt, the same key name PunchBean uses.
     */
    public static class StateBean {
        @SerializedName("kq_dt")
        private String kqDt;
        @SerializedName("val_normal")
        private int valNormal;
        @SerializedName("total_punch_count")
        private int totalPunchCount;
        @SerializedName("val_early")
        private int valEarly;
        @SerializedName("val_late")
        private int valLate;
        @SerializedName("val_lack")
        private int valLack;

        public String getKqDt() {
            return kqDt;
        }

        public int getValNormal() {
            return valNormal;
        }

        public int getTotalPunchCount() {
            return totalPunchCount;
        }

        public int getValEarly() {
            return valEarly;
        }

        public int getValLate() {
            return valLate;
        }

        public int getValLack() {
            return valLack;
        }
    }
}
