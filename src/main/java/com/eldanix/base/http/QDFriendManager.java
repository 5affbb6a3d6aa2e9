/*
 * Sends contact requests through QDFriendService: friend invites and answers, deletes, blacklist,
 * labels, user search and contact settings. Each answer goes to QDHttpUtil.request with the Gson
 * type its data is parsed into, or null where data is not used. Most calls add the logged-in
 * user's id from QDLoginInfo as the acting user. Only deleteFriend writes local storage, removing
 * the contact from QDFriendDao after the server agrees.
 */
package com.eldanix.base.http;

import com.eldanix.base.bean.QDFriend;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.database.QDFriendDao;
import com.eldanix.base.http.service.QDFriendService;
import com.eldanix.base.model.QDLabel;
import com.eldanix.base.model.QDLoginInfo;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import com.google.gson.reflect.TypeToken;

/**
 * Contact calls, built like QDSelfManager; the current user is user_id in every call.
 */
public class QDFriendManager {
    public static QDFriendService service;
    public static QDFriendManager manager;
    /**
     * The Gson type for data that is an array of QDFriend, shared by getBlack and searchInnerUser.
     */
    public static final Type FRIENDS = new TypeToken<List<QDFriend>>(){}.getType();

    /**
     * Creates the manager on the first call and initialises QDHttpUtil if needed. It builds
     * QDFriendService once for all the calls below.
     */
    public static QDFriendManager getInstance() {
        if (manager == null) {
            manager = new QDFriendManager();
        }
        if (QDHttpUtil.getInstance().getRetrofit() == null) {
            QDHttpUtil.getInstance().init();
        }
        if (service == null) {
            service = QDHttpUtil.getInstance().getRetrofit().create(QDFriendService.class);
        }
        return manager;
    }

    public void reset() {
        service = null;
        manager = null;
    }

    /**
     * Answers the friend request of applicantId.
     */
    public void dealInvite(String applicantId, int status, String reason, QDResultCallBack callBack) {
        // The logged-in user is sent first as the one answering. status and reason go to the
        // server unchanged, and data is not parsed.
        QDHttpUtil.request(service.dealInvite(QDLoginInfo.getInstance().getUserId(), applicantId, status, reason), null, callBack);
    }

    /**
     * The friend also leaves the local contact table.
     */
    public void deleteFriend(final String userId, final QDResultCallBack callBack) {
        QDHttpUtil.request(service.deleteFriend(QDLoginInfo.getInstance().getUserId(), userId), null, new QDResultCallBack() {
            @Override
            public void onSuccess(Object data) {
                // The local row is deleted only after the server succeeds, so a failed call leaves
                // the contact stored.
                QDFriendDao.getInstance().deleteFriendByAccount(userId);
                callBack.onSuccess(data);
            }

            @Override
            public void onError(String error) {
                callBack.onError(error);
            }
        });
    }

    public void getBlack(QDResultCallBack callBack) {
        // Returns the logged-in user's blacklist as a list of QDFriend.
        QDHttpUtil.request(service.getBlack(QDLoginInfo.getInstance().getUserId()), FRIENDS, callBack);
    }

    public void setBlack(String userId, QDResultCallBack callBack) {
        QDHttpUtil.request(service.setBlack(QDLoginInfo.getInstance().getUserId(), userId), null, callBack);
    }

    public void removeBlack(String userId, QDResultCallBack callBack) {
        QDHttpUtil.request(service.removeBlock(QDLoginInfo.getInstance().getUserId(), userId), null, callBack);
    }

    public void searchInnerUser(String key, int page, QDResultCallBack callBack) {
        // Unlike most calls here, this one does not send the current user, only the key and the
        // page.
        QDHttpUtil.request(service.searchInnerUser(key, page), FRIENDS, callBack);
    }

    public void setLabelName(String tagId, String title, QDResultCallBack callBack) {
        QDHttpUtil.request(service.setLabelName(tagId, title), null, callBack);
    }

    public void inviteFriend(String userId, String reason, String remark, QDResultCallBack callBack) {
        QDHttpUtil.request(service.inviteFriend(QDLoginInfo.getInstance().getUserId(), userId, reason, remark), null, callBack);
    }

    public void getLabelList(QDResultCallBack callBack) {
        // The type token is built on each call, and data is parsed into a list of QDLabel.
        QDHttpUtil.request(service.getLabelList(QDLoginInfo.getInstance().getUserId()), new TypeToken<List<QDLabel>>(){}.getType(), callBack);
    }

    /**
     * members is a JSON array of user ids; data is the new label.
     */
    public void addLabel(String title, String members, QDResultCallBack callBack) {
        // data is parsed straight into the new QDLabel. No local table is written here.
        QDHttpUtil.request(service.addLabel(QDLoginInfo.getInstance().getUserId(), title, members), QDLabel.class, callBack);
    }

    public void delLabel(String tagId, QDResultCallBack callBack) {
        QDHttpUtil.request(service.delLabel(tagId), null, callBack);
    }

    /**
     * Each entry of params (e.g. remark) is set on the contact userId.
     */
    public void updateFriendInfo(String userId, Map<String, String> params, QDResultCallBack callBack) {
        // The params map is passed to the service as given, with the current user and userId
        // beside it.
        QDHttpUtil.request(service.updateFriendInfo(QDLoginInfo.getInstance().getUserId(), userId, params), null, callBack);
    }
}
