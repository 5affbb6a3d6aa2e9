/*
 * Data holder that Gson fills from a schedule's JSON, mapping the snake_case keys through
 * SerializedName onto camelCase fields. It and the nested Bean implement Serializable, so a whole
 * schedule, with its creator and receiver list, can travel through Java serialization such as an
 * Intent extra. The is_ properties stay ints as received, and nothing here converts them to
 * booleans.
 */
package com.eldanix.base.model;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;
import java.util.List;

/**
 * A calendar schedule; times in seconds, remindData in minutes before the start.
 */
public class QDSchedule implements Serializable {
    private String id;
    private String name;
    private String intro;
    /**
     * Seconds, not milliseconds: multiply by 1000 before handing it to java.util.Date or Calendar,
     * e.g. 1,000,000 s becomes 1,000,000,000 ms.
     */
    @SerializedName("begin_time")
    private long beginTime;
    @SerializedName("end_time")
    private long endTime;
    @SerializedName("is_fullday")
    private int isFullday;
    @SerializedName("is_public")
    private int isPublic;
    @SerializedName("is_remind")
    private int isRemind;
    @SerializedName("is_repeat")
    private int isRepeat;
    @SerializedName("is_confirm")
    private int isConfirm;
    @SerializedName("repeat_type")
    private String repeatType;
    /**
     * Each entry is minutes before beginTime: a reminder of 15 fires at beginTime - 15 * 60
     * seconds, so [0, 15] asks for one at the start and one a quarter hour earlier.
     */
    @SerializedName("remind_data")
    private List<Integer> remindData;
    /**
     * Receivers as Bean entries, each with its own isConfirm, next to the schedule-wide isConfirm
     * above.
     */
    private List<Bean> recv;
    private Bean creator;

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

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getIsFullday() {
        return isFullday;
    }

    public void setIsFullday(int isFullday) {
        this.isFullday = isFullday;
    }

    public int getIsPublic() {
        return isPublic;
    }

    public void setIsPublic(int isPublic) {
        this.isPublic = isPublic;
    }

    public int getIsRemind() {
        return isRemind;
    }

    public void setIsRemind(int isRemind) {
        this.isRemind = isRemind;
    }

    public int getIsRepeat() {
        return isRepeat;
    }

    public void setIsRepeat(int isRepeat) {
        this.isRepeat = isRepeat;
    }

    public int getIsConfirm() {
        return isConfirm;
    }

    public void setIsConfirm(int isConfirm) {
        this.isConfirm = isConfirm;
    }

    public String getRepeatType() {
        return repeatType;
    }

    public void setRepeatType(String repeatType) {
        this.repeatType = repeatType;
    }

    public List<Integer> getRemindData() {
        return remindData;
    }

    public void setRemindData(List<Integer> remindData) {
        this.remindData = remindData;
    }

    public List<Bean> getRecv() {
        return recv;
    }

    public void setRecv(List<Bean> recv) {
        this.recv = recv;
    }

    public Bean getCreator() {
        return creator;
    }

    public void setCreator(Bean creator) {
        this.creator = creator;
    }

    /**
     * Shared shape of the creator and the receivers. It must stay Serializable: serializing a
     * QDSchedule walks into these fields and would otherwise throw NotSerializableException.
     */
    public static class Bean implements Serializable {
        private String id;
        private String name;
        @SerializedName("is_confirm")
        private int isConfirm;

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

        public int getIsConfirm() {
            return isConfirm;
        }

        public void setIsConfirm(int isConfirm) {
            this.isConfirm = isConfirm;
        }
    }
}
