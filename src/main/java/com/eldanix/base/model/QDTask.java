/*
 * Data holder for a task with an overall status, a creator and assignees. The nested Bean, an id
 * with its own status, serves as both the creator and each assignee entry. Neither class is
 * Serializable or uses SerializedName, so the JSON keys must match the field names exactly.
 */
package com.eldanix.base.model;

import java.util.List;

/**
 * A task; status 1 done; each assignee has its own deal status.
 */
public class QDTask {
    private String id;
    private int status;
    private Bean creator;
    private List<Bean> assign;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Bean getCreator() {
        return creator;
    }

    public void setCreator(Bean creator) {
        this.creator = creator;
    }

    public List<Bean> getAssign() {
        return assign;
    }

    public void setAssign(List<Bean> assign) {
        this.assign = assign;
    }

    public static class Bean {
        private String id;
        private int status;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }
}
