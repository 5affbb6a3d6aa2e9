package com.eldanix.base.model;

/**
 * An audio/video meeting command (MeetReq, MeetClose, JoinedNotify, LeavedNotify, RejectNotify); body is JSON.
 */
public class QDAVCmd {
    private String cmdName;
    private String body;

    public String getCmdName() {
        return cmdName;
    }

    public void setCmdName(String cmdName) {
        this.cmdName = cmdName;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
