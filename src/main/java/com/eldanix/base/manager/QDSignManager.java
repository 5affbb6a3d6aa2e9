package com.eldanix.base.manager;

import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.http.QDBaseEntity;
import com.eldanix.base.http.QDBaseObserver;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.http.QDHttpUtil;
import com.eldanix.base.http.service.QDSignService;
import com.eldanix.base.model.QDLoginInfo;

import java.lang.reflect.Type;
import java.util.Map;

import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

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
        request(service.getClockGroupList(QDLoginInfo.getInstance().getUserId()), QDBaseEntity.class, callBack);
    }

    public void getGroupRecordList(String groupId, String date, QDResultCallBack callBack) {
        request(service.getGroupRecordList(groupId, date, QDLoginInfo.getInstance().getUserId()), String.class, callBack);
    }

    public void recordAdd(Map<String, Object> params, QDResultCallBack callBack) {
        request(service.recordAdd(params), String.class, callBack);
    }

    public void getSignDetail(String id, boolean isNew, QDResultCallBack callBack) {
        request(isNew ? service.getSignDetailNew(id) : service.getSignDetail(id), JsonObject.class, callBack);
    }

    /**
     * The signs of day dt in which the current user was the one scanned.
     */
    public void getSignRecordList(String dt, boolean isNew, QDResultCallBack callBack) {
        String userId = QDLoginInfo.getInstance().getUserId();
        request(isNew ? service.getSignRecordNewList(userId, dt, null) : service.getSignRecordList(userId, dt, null), String.class, callBack);
    }

    public void getPunchDataByMonth(String month, QDResultCallBack callBack) {
        request(service.getPunchDataByMonth(month), String.class, callBack);
    }

    /**
     * Runs a call as QDSelfManager does. Type QDBaseEntity hands over the answer itself. Otherwise
     * status 1 hands the data to the callback: the JSON text when type is String, else the data
     * parsed into type; any other status passes the server's msg.
     */
    private void request(Observable<QDBaseEntity> call, final Type type, final QDResultCallBack callBack) {
        call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new QDBaseObserver<QDBaseEntity>() {
                    @Override
                    public void onHandleSuccess(QDBaseEntity resultData) {
                        if (type == QDBaseEntity.class) {
                            callBack.onSuccess(resultData);
                        } else if (resultData.getStatus() != 1) {
                            callBack.onError(resultData.getMsg());
                        } else if (type == String.class) {
                            callBack.onSuccess(resultData.getData().toString());
                        } else {
                            callBack.onSuccess(QDGson.getGson().fromJson(resultData.getData(), type));
                        }
                    }

                    @Override
                    public void onHandleError(String msg) {
                        callBack.onError(msg);
                    }
                });
    }
}
