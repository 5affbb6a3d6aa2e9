/*
 * Gson fills a meeting's title, its creator object and the snake_case keys start_time and end_time
 * into these fields. The nested Creator carries only the creator's name.
 */
package com.garvavan.teamwork.entity;

import com.google.gson.annotations.SerializedName;

/**
 * A meeting of the meeting list; times in seconds.
 */
public class QDMeetingModel {
    private String title;
    /**
     * This is the nested Creator class below, not Parcelable.Creator.
     */
    private Creator creator;
    @SerializedName("start_time")
    private long startTime;
    @SerializedName("end_time")
    private long endTime;

    public String getTitle() {
        return title;
    }

    public Creator getCreator() {
        return creator;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public static class Creator {
        private String name;

        public String getName() {
            return name;
        }
    }
}
