/*
 * QDSignModel has no fields or methods of its own and only encloses ListBean. Gson fills ListBean
 * from a record's id, the snake_case user_name and create_time, and area and note.
 */
package com.garvavan.teamwork.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Field sign-in records; ListBean is one record (createTime in seconds).
 */
public class QDSignModel {

    public static class ListBean {
        private String id;
        @SerializedName("user_name")
        private String userName;
        /**
         * Seconds as a long; multiply by 1000L before using it with millisecond time APIs.
         */
        @SerializedName("create_time")
        private long createTime;
        private String area;
        private String note;

        public String getId() {
            return id;
        }

        public String getUserName() {
            return userName;
        }

        public long getCreateTime() {
            return createTime;
        }

        public String getArea() {
            return area;
        }

        public String getNote() {
            return note;
        }
    }
}
