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

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Contact calls, built like QDSelfManager; the current user is user_id in every call.
 */
public class QDFriendManager {
    public static QDFriendService service;
    public static QDFriendManager manager;
    public static final Type FRIENDS = new TypeToken<List<QDFriend>>(){}.getType();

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
        request(service.dealInvite(QDLoginInfo.getInstance().getUserId(), applicantId, status, reason), null, callBack);
    }

    /**
     * The friend also leaves the local contact table.
     */
    public void deleteFriend(final String userId, final QDResultCallBack callBack) {
        request(service.deleteFriend(QDLoginInfo.getInstance().getUserId(), userId), null, new QDResultCallBack() {
            @Override
            public void onSuccess(Object data) {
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
        request(service.getBlack(QDLoginInfo.getInstance().getUserId()), FRIENDS, callBack);
    }

    public void setBlack(String userId, QDResultCallBack callBack) {
        request(service.setBlack(QDLoginInfo.getInstance().getUserId(), userId), null, callBack);
    }

    public void removeBlack(String userId, QDResultCallBack callBack) {
        request(service.removeBlock(QDLoginInfo.getInstance().getUserId(), userId), null, callBack);
    }

    public void searchInnerUser(String key, int page, QDResultCallBack callBack) {
        request(service.searchInnerUser(key, page), FRIENDS, callBack);
    }

    public void setLabelName(String tagId, String title, QDResultCallBack callBack) {
        request(service.setLabelName(tagId, title), null, callBack);
    }

    public void inviteFriend(String userId, String reason, String remark, QDResultCallBack callBack) {
        request(service.inviteFriend(QDLoginInfo.getInstance().getUserId(), userId, reason, remark), null, callBack);
    }

    public void getLabelList(QDResultCallBack callBack) {
        request(service.getLabelList(QDLoginInfo.getInstance().getUserId()), new TypeToken<List<QDLabel>>(){}.getType(), callBack);
    }

    /**
     * members is a JSON array of user ids; data is the new label.
     */
    public void addLabel(String title, String members, QDResultCallBack callBack) {
        request(service.addLabel(QDLoginInfo.getInstance().getUserId(), title, members), QDLabel.class, callBack);
    }

    public void delLabel(String tagId, QDResultCallBack callBack) {
        request(service.delLabel(tagId), null, callBack);
    }

    /**
     * Each entry of params (e.g. remark) is set on the contact userId.
     */
    public void updateFriendInfo(String userId, Map<String, String> params, QDResultCallBack callBack) {
        request(service.updateFriendInfo(QDLoginInfo.getInstance().getUserId(), userId, params), null, callBack);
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
