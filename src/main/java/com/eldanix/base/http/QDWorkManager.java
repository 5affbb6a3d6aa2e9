package com.eldanix.base.http;

import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.http.service.QDScheduleService;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.model.QDSchedule;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Schedule, inbox and task calls, built like QDSelfManager.
 */
public class QDWorkManager {
    public static QDScheduleService service;
    public static QDWorkManager manager;

    public static QDWorkManager getInstance() {
        if (manager == null) {
            manager = new QDWorkManager();
        }
        if (QDHttpUtil.getInstance().getRetrofit() == null) {
            QDHttpUtil.getInstance().init();
        }
        if (service == null) {
            service = QDHttpUtil.getInstance().getRetrofit().create(QDScheduleService.class);
        }
        return manager;
    }

    public void reset() {
        service = null;
        manager = null;
    }

    public void createSchedule(Map<String, Object> params, QDResultCallBack callBack) {
        QDHttpUtil.request(service.createSchedule(params), QDSchedule.class, callBack);
    }

    public void updateSchedule(Map<String, Object> params, QDResultCallBack callBack) {
        QDHttpUtil.request(service.updateSchedule(params), QDSchedule.class, callBack);
    }

    /**
     * Hands over the logged-in user's schedules (created or received) of the view key (day, week, month, or
     * date_list for all) as a List of QDSchedule; status 0 for all, -1 for those the user created.
     */
    public void getScheduleList(String key, int status, QDResultCallBack callBack) {
        QDHttpUtil.request(service.getScheduleList(null, QDLoginInfo.getInstance().getUserId(), key, status),
                new TypeToken<List<QDSchedule>>(){}.getType(), callBack);
    }

    public void getScheduleDetail(String id, QDResultCallBack callBack) {
        QDHttpUtil.request(service.getScheduleDetail(id), QDSchedule.class, callBack);
    }

    /**
     * The logged-in user confirms the schedule; msgId and groupId name the chat message it came in, when one did.
     */
    public void confirmSchedule(String id, String msgId, String groupId, QDResultCallBack callBack) {
        QDHttpUtil.request(service.confirmSchedule(id, QDLoginInfo.getInstance().getUserId(), msgId, groupId), null, callBack);
    }

    /**
     * date (seconds) names the occurrence when isDate is 1 (an id made by a repeating schedule).
     */
    public void deleteSchedule(String id, int isDate, long date, QDResultCallBack callBack) {
        QDHttpUtil.request(service.deleteSchedule(id, isDate, date), null, callBack);
    }

    /**
     * Reminds the users who have not confirmed; json is {"id":scheduleId,"users":[...]}, posted as
     * the JSON body.
     */
    public void tipSchedule(String json, QDResultCallBack callBack) {
        QDHttpUtil.request(service.tipSchedule(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)), null, callBack);
    }

    /**
     * Hands the inbox entries over as JSON array text.
     */
    public void getInboxList(String key, int status, int all, int page, QDResultCallBack callBack) {
        QDHttpUtil.request(service.getInboxList(key, status, all, page), String.class, callBack);
    }

    public void setInboxStatus(String gid, int status, QDResultCallBack callBack) {
        QDHttpUtil.request(service.setInboxStatus(gid, status), null, callBack);
    }

    public void setTaskStatus(String id, int status, QDResultCallBack callBack) {
        QDHttpUtil.request(service.setTaskStatus(id, status), null, callBack);
    }

    public void setTaskDealStatus(String id, int status, QDResultCallBack callBack) {
        QDHttpUtil.request(service.setTaskDealStatus(id, status), null, callBack);
    }

    /**
     * Hands the apps of orgId's portal over as JSON array text.
     */
    public void getAppList(String orgId, QDResultCallBack callBack) {
        QDHttpUtil.request(service.getAppList(QDLoginInfo.getInstance().getUserId(), orgId), String.class, callBack);
    }

    /**
     * value is the JSON array of the app codes the showcase shows.
     */
    public void setCustomShowcase(String showcaseId, String value, QDResultCallBack callBack) {
        QDHttpUtil.request(service.setCustomShowcase(showcaseId, QDLoginInfo.getInstance().getUserId(), value), null, callBack);
    }

    /**
     * Hands the meeting rooms over as JSON array text, each with the meetings booked in it on the day of dt (ms).
     */
    public void getMeetingRoomList(String dt, QDResultCallBack callBack) {
        QDHttpUtil.request(service.getMeetingRoomList(dt), String.class, callBack);
    }

    /**
     * params: room_id, title, begin_time and end_time (seconds), members (JSON array of user ids); a time that
     * overlaps another booking of the room is refused.
     */
    public void bookMeetingRoom(Map<String, Object> params, QDResultCallBack callBack) {
        QDHttpUtil.request(service.bookMeetingRoom(params), String.class, callBack);
    }

    /**
     * Hands the meeting room bookings over as JSON array text.
     */
    public void getBookList(String type, int sort, int dt, QDResultCallBack callBack) {
        QDHttpUtil.request(service.getBookList(type, sort, dt), String.class, callBack);
    }

    public void removeBookRoom(String id, QDResultCallBack callBack) {
        QDHttpUtil.request(service.removeBookRoom(id), null, callBack);
    }
}
