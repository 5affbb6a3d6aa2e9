/*
 * Gson maps one punch rule, with @SerializedName on every field, so each snake_case key fills its
 * camelCase field.
 */
package com.eldanix.base.bean;

import com.google.gson.annotations.SerializedName;

/**
 * One on/off rule of a punch; times are HH:mm, onPunch/offPunch 0 while not punched.
 */
public class QDPunchRule {
    @SerializedName("punch_id")
    private String punchId;
    @SerializedName("rule_index")
    private int ruleIndex;
    /**
     * Kept as text, not parsed, so "08:30" stays a string. With zero-padded HH:mm, plain string
     * order matches time order; for example, "08:30" sorts before "17:00".
     */
    @SerializedName("on_time")
    private String onTime;
    @SerializedName("off_time")
    private String offTime;
    /**
     * An int that stays 0 when its key is absent from the JSON, the same value as not punched.
     */
    @SerializedName("on_punch")
    private int onPunch;
    @SerializedName("off_punch")
    private int offPunch;

    public String getPunchId() {
        return punchId;
    }

    public void setPunchId(String punchId) {
        this.punchId = punchId;
    }

    public int getRuleIndex() {
        return ruleIndex;
    }

    public void setRuleIndex(int ruleIndex) {
        this.ruleIndex = ruleIndex;
    }

    public String getOnTime() {
        return onTime;
    }

    public String getOffTime() {
        return offTime;
    }

    public void setOffTime(String offTime) {
        this.offTime = offTime;
    }

    public int getOnPunch() {
        return onPunch;
    }

    public int getOffPunch() {
        return offPunch;
    }

    public void setOffPunch(int offPunch) {
        this.offPunch = offPunch;
    }
}
