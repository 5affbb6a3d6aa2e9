package com.eldanix.base.http;

import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.http.service.QDScheduleService;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.model.QDSchedule;

import java.lang.reflect.Type;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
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
        request(service.createSchedule(params), QDSchedule.class, callBack);
    }

    public void updateSchedule(Map<String, Object> params, QDResultCallBack callBack) {
        request(service.updateSchedule(params), QDSchedule.class, callBack);
    }

    /**
     * Reminds the users who have not confirmed; json is {"id":scheduleId,"users":[...]}, posted as
     * the JSON body.
     */
    public void tipSchedule(String json, QDResultCallBack callBack) {
        request(service.tipSchedule(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)), null, callBack);
    }

    /**
     * Hands the inbox entries over as JSON array text.
     */
    public void getInboxList(String key, int status, int all, int page, QDResultCallBack callBack) {
        request(service.getInboxList(key, status, all, page), String.class, callBack);
    }

    public void setInboxStatus(String gid, int status, QDResultCallBack callBack) {
        request(service.setInboxStatus(gid, status), null, callBack);
    }

    public void setTaskStatus(String id, int status, QDResultCallBack callBack) {
        request(service.setTaskStatus(id, status), null, callBack);
    }

    public void setTaskDealStatus(String id, int status, QDResultCallBack callBack) {
        request(service.setTaskDealStatus(id, status), null, callBack);
    }

    /**
     * Hands the apps of orgId's portal over as JSON array text.
     */
    public void getAppList(String orgId, QDResultCallBack callBack) {
        request(service.getAppList(QDLoginInfo.getInstance().getUserId(), orgId), String.class, callBack);
    }

    /**
     * value is the JSON array of the app codes the showcase shows.
     */
    public void setCustomShowcase(String showcaseId, String value, QDResultCallBack callBack) {
        request(service.setCustomShowcase(showcaseId, QDLoginInfo.getInstance().getUserId(), value), null, callBack);
    }

    /**
     * Hands the meeting room bookings over as JSON array text.
     */
    public void getBookList(String type, int sort, int dt, QDResultCallBack callBack) {
        request(service.getBookList(type, sort, dt), String.class, callBack);
    }

    public void removeBookRoom(String id, QDResultCallBack callBack) {
        request(service.removeBookRoom(id), null, callBack);
    }

    /**
     * Runs a call as QDSelfManager does. Status 1 hands the data to the callback: true when type is
     * null, the JSON text when type is String, else the data parsed into type. Any other status
     * passes the server's msg.
     */
    private void request(Observable<QDBaseEntity> call, final Type type, final QDResultCallBack callBack) {
        call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new QDBaseObserver<QDBaseEntity>() {
                    @Override
                    public void onHandleSuccess(QDBaseEntity resultData) {
                        if (resultData.getStatus() != 1) {
                            callBack.onError(resultData.getMsg());
                        } else if (type == null) {
                            callBack.onSuccess(true);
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
