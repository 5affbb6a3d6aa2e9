package com.eldanix.base.manager;

import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.http.QDHttpUtil;
import com.eldanix.base.http.service.QDAccService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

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
        QDHttpUtil.request(service.getAccDetail(accId), JsonObject.class, callBack);
    }

    /**
     * data: the account's menus, [{name, url}].
     */
    public void getAccMenus(String accId, QDResultCallBack callBack) {
        QDHttpUtil.request(service.getAccMenus(accId), JsonArray.class, callBack);
    }

    /**
     * data: a page of the account's articles, [{title, intro, image, mobile_url, create_time}].
     */
    public void getAccHistory(String accId, int page, int pageSize, QDResultCallBack callBack) {
        QDHttpUtil.request(service.getAccHistory(accId, page, pageSize), JsonArray.class, callBack);
    }

    public void followAcc(String accId, QDResultCallBack callBack) {
        QDHttpUtil.request(service.followAcc(accId), null, callBack);
    }

    public void cancelFollowAcc(String accId, QDResultCallBack callBack) {
        QDHttpUtil.request(service.cancelFollowAcc(accId), null, callBack);
    }
}
