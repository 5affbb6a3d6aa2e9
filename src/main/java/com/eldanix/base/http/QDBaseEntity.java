package com.eldanix.base.http;

import com.google.gson.JsonElement;

/**
 * The envelope of every web API answer: {"status":1,"msg":"","data":...,"time":ms}; status 1 is
 * success, msg the error text, data an object or an array, time the server time in ms.
 */
public class QDBaseEntity {
    public int status;
    public String msg;
    public JsonElement data;
    public long time;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public JsonElement getData() {
        return data;
    }

    public long getTime() {
        return time;
    }
}
