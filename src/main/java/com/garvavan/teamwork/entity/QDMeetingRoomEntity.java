package com.garvavan.teamwork.entity;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A meeting room with its capacity and the meetings booked in it on the chosen day.
 */
public class QDMeetingRoomEntity {
    private String id;
    private String name;
    @SerializedName("max_num")
    private int maxNum;
    private List<Meeting> meetings = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getMaxNum() {
        return maxNum;
    }

    public List<Meeting> getMeetings() {
        return meetings;
    }

    public void setMeetings(List<Meeting> meetings) {
        this.meetings = meetings;
    }

    /**
     * A booking; begin and end are shown as the range "begin~end".
     */
    public static class Meeting {
        private String id;
        @SerializedName("begin_time")
        private String beginTime;
        @SerializedName("end_time")
        private String endTime;

        public String getId() {
            return id;
        }

        public String getBeginTime() {
            return beginTime;
        }

        public String getEndTime() {
            return endTime;
        }
    }
}
