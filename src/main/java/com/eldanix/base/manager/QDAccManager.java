package com.eldanix.base.manager;

import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.http.QDBaseEntity;
import com.eldanix.base.http.QDBaseObserver;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.http.QDHttpUtil;
import com.eldanix.base.http.service.QDAccService;

import java.lang.reflect.Type;

import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Official-account calls, built like QDSelfManager.
 */
public class QDAccManager {
    public static QDAccService service;
    public static QDAccManager manager;

    public static QDAccManager getInstance() {
        if (manager == null) {
            manager = new QDAccManager();
        }
        if (QDHttpUtil.getInstance().getRetrofit() == null) {
            QDHttpUtil.getInstance().init();
        }
        if (service == null) {
            service = QDHttpUtil.getInstance().getRetrofit().create(QDAccService.class);
        }
        return manager;
    }

    public void reset() {
        service = null;
        manager = null;
    }

    /**
     * data: the account with name, intro, avatar and followed (1 when the current user follows it).
     */
    public void getAccDetail(String accId, QDResultCallBack callBack) {
        request(service.getAccDetail(accId), JsonObject.class, callBack);
    }

    public void followAcc(String accId, QDResultCallBack callBack) {
        request(service.followAcc(accId), null, callBack);
    }

    public void cancelFollowAcc(String accId, QDResultCallBack callBack) {
        request(service.cancelFollowAcc(accId), null, callBack);
    }

    /**
     * Runs a call as QDSelfManager does. Status 1 hands the data to the callback: true when type is
     * null, else the data parsed into type. Any other status passes the server's msg.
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
