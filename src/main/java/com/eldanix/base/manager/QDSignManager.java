package com.eldanix.base.manager;

import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.http.QDBaseEntity;
import com.eldanix.base.http.QDHttpUtil;
import com.eldanix.base.http.service.QDSignService;
import com.eldanix.base.model.QDLoginInfo;

import java.util.Map;

import com.google.gson.JsonObject;

/**
 * Attendance (clock-in and sign) calls, built like QDSelfManager. isNew picks the reworked
 * attendance endpoints (addon_kqx) over the old ones.
 */
public class QDSignManager {
    public static QDSignService service;
    public static QDSignManager manager;

    public static QDSignManager getInstance() {
        if (manager == null) {
            manager = new QDSignManager();
        }
        if (QDHttpUtil.getInstance().getRetrofit() == null) {
            QDHttpUtil.getInstance().init();
        }
        if (service == null) {
            service = QDHttpUtil.getInstance().getRetrofit().create(QDSignService.class);
        }
        return manager;
    }

    public void reset() {
        service = null;
        manager = null;
    }

    /**
     * Hands over the whole answer, whatever its status: the caller compares its time with the
     * device clock before reading status and data.
     */
    public void getClockGroupList(QDResultCallBack callBack) {
        QDHttpUtil.request(service.getClockGroupList(QDLoginInfo.getInstance().getUserId()), QDBaseEntity.class, callBack);
    }

    public void getGroupRecordList(String groupId, String date, QDResultCallBack callBack) {
        QDHttpUtil.request(service.getGroupRecordList(groupId, date, QDLoginInfo.getInstance().getUserId()), String.class, callBack);
    }

    public void recordAdd(Map<String, Object> params, QDResultCallBack callBack) {
        QDHttpUtil.request(service.recordAdd(params), String.class, callBack);
    }

    public void getSignDetail(String id, boolean isNew, QDResultCallBack callBack) {
        QDHttpUtil.request(isNew ? service.getSignDetailNew(id) : service.getSignDetail(id), JsonObject.class, callBack);
    }

    /**
     * The signs of day dt in which the current user was the one scanned; as QDSelfManager.getMineRecord, only
     * "list" is handed on, as a JSON string.
     */
    public void getSignRecordList(String dt, boolean isNew, final QDResultCallBack callBack) {
        String userId = QDLoginInfo.getInstance().getUserId();
        QDHttpUtil.request(isNew ? service.getSignRecordNewList(userId, dt, null) : service.getSignRecordList(userId, dt, null), JsonObject.class,
                new QDResultCallBack<JsonObject>() {
                    @Override
                    public void onSuccess(JsonObject data) {
                        callBack.onSuccess(data.get("list").toString());
                    }

                    @Override
                    public void onError(String msg) {
                        callBack.onError(msg);
                    }
                });
    }

    public void getPunchDataByMonth(String month, QDResultCallBack callBack) {
        QDHttpUtil.request(service.getPunchDataByMonth(month), String.class, callBack);
    }
}
