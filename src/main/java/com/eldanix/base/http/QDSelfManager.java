/*
 * Wraps the user-account REST calls in one lazily built singleton. getInstance makes sure the
 * shared HTTP client is initialised and creates the Retrofit service, and every request method
 * then subscribes on the IO scheduler and delivers its result on the Android main thread. Most
 * methods read the current user id, session or domain from QDLoginInfo. Handlers that check a
 * status treat 1 as success and pass either a converted payload or the server message to a
 * QDResultCallBack. During login, getConversation leads into getResources, which stores
 * conversations, user fields and emoticon sets locally before reporting completion to
 * QDLoginCallBackManager.
 */
package com.eldanix.base.http;

import android.text.TextUtils;

import com.eldanix.base.bean.QDConversation;
import com.eldanix.base.bean.QDEmots;
import com.eldanix.base.bean.QDEmotsPath;
import com.eldanix.base.bean.QDSyncId;
import com.eldanix.base.callback.QDLoginCallBackManager;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.database.QDConversationDao;
import com.eldanix.base.database.QDEmotsDao;
import com.eldanix.base.database.QDEmotsPathDao;
import com.eldanix.base.database.QDSessionDao;
import com.eldanix.base.database.QDSyncIdDao;
import com.eldanix.base.http.service.QDSelfService;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.model.QDPortal;
import com.eldanix.base.util.QDLog;
import com.eldanix.base.util.encrypt.QDAES256;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class QDSelfManager {
    /**
     * Retrofit proxy used by every request method. It is static, built once by getInstance from
     * the Retrofit that exists at that moment, and set to null by reset, so requests must only be
     * made after getInstance has rebuilt it.
     */
    public static QDSelfService service;
    /**
     * Singleton slot, created on the first getInstance call and cleared by reset.
     */
    public static QDSelfManager manager;
    /**
     * Returns the shared manager. It creates the manager if needed, initialises QDHttpUtil when it
     * has no Retrofit, and creates the service only when the slot is empty, so repeated calls
     * reuse one proxy.
     */
    public static QDSelfManager getInstance(){
        if(manager == null) {
            manager = new QDSelfManager();
        }
        // This has to run before the service check: create is called on getRetrofit(), and a null
        // Retrofit there would throw instead of producing a service.
        if(QDHttpUtil.getInstance().getRetrofit() == null){
            QDHttpUtil.getInstance().init();
        }
        // Once created, the service stays tied to the Retrofit it came from, and later getInstance
        // calls do not replace it. Only reset forces it to be rebuilt.
        if(service == null){
            service = QDHttpUtil.getInstance().getRetrofit().create(QDSelfService.class);
        }
        return manager;
    }


    /**
     * Fetches the configs and emots resource groups and refreshes the stored user fields and
     * emoticon sets. Every path through both handlers ends in QDLoginCallBackManager.onComplete,
     * which makes this the last step of the getConversation chain.
     */
    public void getResources(){
        // The two group names are serialised by QDGson into one JSON array string before being
        // sent.
        List<String> groups = new ArrayList<>(2);
        groups.add("configs");
        groups.add("emots");

        // The locally stored emoticon version (group ID_FOR_EMOTS, type 1) is sent with the
        // request. It is later compared with the returned version to decide whether to overwrite
        // it.
        String emotsId = QDSyncIdDao.getInstance().getSyncIdByIdAndType("ID_FOR_EMOTS", 1);
        service.getResource(QDGson.getGson().toJson(groups), emotsId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new QDBaseObserver<QDBaseEntity>() {
                    @Override
                    public void onHandleSuccess(QDBaseEntity resultData) {
                        // A status other than 1 skips every local update below but still falls
                        // through to onComplete.
                        if(resultData.getStatus() == 1) {
                            JsonObject object = (JsonObject) resultData.getData();
                            // user_fields is kept as its raw JSON text. When the key is absent the
                            // value is reset to an empty string, so an earlier value is not
                            // carried over.
                            if(object.has("user_fields")){
                                QDLoginInfo.getInstance().setFields(object.get("user_fields").toString());
                            }else{
                                QDLoginInfo.getInstance().setFields("");
                            }
                            // Emoticons are processed only when emots is a JSON object. Any other
                            // shape leaves both emoticon tables and the stored version untouched.
                            if(object.has("emots") && object.get("emots").isJsonObject()) {
                                JsonObject emots = object.getAsJsonObject("emots");

                                // The list element is turned back into text and parsed into
                                // QDEmots objects, each of which holds its own list of QDEmotsPath
                                // children.
                                List<QDEmots> emotsList = QDGson.getGson().fromJson(emots.get("list").toString(),new TypeToken<List<QDEmots>>(){}.getType());
                                // An empty list keeps the existing rows. Only a non-empty list
                                // replaces them, and both tables are cleared first so sets missing
                                // from the response are removed.
                                if(emotsList.size() > 0){
                                    QDEmotsDao.getInstance().clearTable();
                                    QDEmotsPathDao.getInstance().clearTable();
                                    for(QDEmots emotsS: emotsList){
                                        List<QDEmotsPath> emotsPaths = emotsS.getEmots();
                                        // Each path is stamped with its set's id before insertion.
                                        // For example, a set with id 7 and three paths yields
                                        // three path rows whose parentId is 7.
                                        for(QDEmotsPath emotsPath: emotsPaths) {
                                            emotsPath.setParentId(emotsS.getId());
                                        }
                                        // Paths are inserted one set at a time, inside the loop,
                                        // while the sets themselves are inserted afterwards in a
                                        // single batch.
                                        QDEmotsPathDao.getInstance().insertEmotsPathList(emotsPaths);
                                    }
                                    QDEmotsDao.getInstance().insertEmotsList(emotsList);
                                }

                                // The version is written only when it differs from the local id.
                                // With no stored id (null), TextUtils.equals returns false, so the
                                // first response always saves its version.
                                if(!TextUtils.equals(emotsId, emots.get("version").getAsString())) {
                                    QDSyncId syncId = new QDSyncId();
                                    syncId.setGroupId("ID_FOR_EMOTS");
                                    syncId.setType(1);
                                    syncId.setSyncId(emots.get("version").getAsString());
                                    QDSyncIdDao.getInstance().insertSyncId(syncId);
                                }
                            }
                        }
                        // Reached for every successful HTTP response, whatever its status, so the
                        // login callbacks complete on this path as well.
                        QDLoginCallBackManager.getInstance().onComplete();
                    }

                    @Override
                    public void onHandleError(String msg) {
                        // On a transport error the user fields are cleared, and completion is
                        // still signalled, just as on the success path.
                        QDLoginInfo.getInstance().setFields("");
                        QDLoginCallBackManager.getInstance().onComplete();
                    }
                });
    }

    /**
     * Reports an app visit using the given browser and OS names plus a fixed 5. The outcome is
     * only written to the debug log, and the caller gets no callback.
     */
    public void reportAppVisit(String browserType, String OSName){
        service.reportAppVisit(browserType, OSName, 5)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new QDBaseObserver<QDBaseEntity>() {
                    @Override
                    public void onHandleSuccess(QDBaseEntity resultData) {
                       QDLog.d("QDSelfManager","上报成功");

                    }

                    @Override
                    public void onHandleError(String msg) {
                       QDLog.d("QDSelfManager","上报失败");
                    }
                });
    }

    /**
     * Searches by email. On success the callback receives the list element itself, a JsonArray,
     * rather than a string or a typed list.
     */
    public void searchEmail(String email, final QDResultCallBack callBack){
        service.searchEmail(email)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new QDBaseObserver<QDBaseEntity>() {
                    @Override
                    public void onHandleSuccess(QDBaseEntity resultData) {
                        if(resultData.getStatus() == 1) {
                            JsonObject object = (JsonObject) resultData.getData();
                            // A success status without a list array is reported as the error "no
                            // data", so callers must treat that message as an empty result.
                            if(object.has("list") && object.get("list").isJsonArray()) {
                                callBack.onSuccess(object.get("list"));
                            }else{
                                callBack.onError("no data");
                            }
                        }else {
                            // A non-success status forwards the server's message unchanged as the
                            // error text.
                            callBack.onError(resultData.getMsg());
                        }
                    }

                    @Override
                    public void onHandleError(String msg) {
                        callBack.onError(msg);
                    }
                });
    }

    /**
     * Requests upgrade information. Unlike most methods here, the callback receives the data
     * JsonObject itself, not its string form.
     */
    public void getUpgradeInfo(final QDResultCallBack callBack){
        service.getUpgradeInfo(5)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new QDBaseObserver<QDBaseEntity>() {
                    @Override
                    public void onHandleSuccess(QDBaseEntity resultData) {
                        if(resultData.getStatus() == 1) {
                            JsonObject object = (JsonObject) resultData.getData();
                            callBack.onSuccess(object);
                        }else {
                            callBack.onError(resultData.getMsg());
                        }
                    }

                    @Override
                    public void onHandleError(String msg) {
                        callBack.onError(msg);
                    }
                });
    }

    /**
     * 获取门户列表
     */
    public void getPortalList(final QDResultCallBack callBack) {
        // Loads the current user's portals. The data array is turned back into text and parsed
        // into a List<QDPortal> before onSuccess is called.
        service.getPortalList(QDLoginInfo.getInstance().getUserId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new QDBaseObserver<QDBaseEntity>() {
                    @Override
                    public void onHandleSuccess(QDBaseEntity resultData) {
                        if(resultData.getStatus() == 1) {
                            JsonArray array = (JsonArray) resultData.getData();
                            // The TypeToken keeps the generic element type, so Gson builds
                            // QDPortal instances rather than untyped maps.
                            List<QDPortal> userPortalList = QDGson.getGson().fromJson(array.toString(), new TypeToken<List<QDPortal>>(){}.getType());
                            callBack.onSuccess(userPortalList);
                        }else{
                            callBack.onError(resultData.getMsg());
                        }
                    }

                    @Override
                    public void onHandleError(String msg) {
                        callBack.onError(msg);
                    }
                });
    }

    /**
     * 获取门户详情
     */
    public void getPortalDetail(String portalId, String conversation, final QDResultCallBack callBack) {
        // Fetches one portal's detail for the given conversation and the current user. onSuccess
        // receives the whole data object as a JSON string.
        service.getPortalDetail(portalId, conversation, QDLoginInfo.getInstance().getUserId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new QDBaseObserver<QDBaseEntity>() {
                    @Override
                    public void onHandleSuccess(QDBaseEntity resultData) {
                        if(resultData.getStatus() == 1) {
                            JsonObject object = (JsonObject) resultData.getData();
                            callBack.onSuccess(object.toString());
                        }else{
                            callBack.onError(resultData.getMsg());
                        }
                    }

                    @Override
                    public void onHandleError(String msg) {
                        callBack.onError(msg);
                    }
                });
    }

    /**
     * Fetches meetings for the current user, passing the fixed 1 and the caller's current value.
     * Only the list member of the data comes back, as JSON text.
     */
    public void getMeetingList(final int current, final QDResultCallBack callBack) {
        service.getMeetingList(QDLoginInfo.getInstance().getUserId(), 1, current)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new QDBaseObserver<QDBaseEntity>() {
                    @Override
                    public void onHandleSuccess(QDBaseEntity resultData) {
                        if(resultData.getStatus() == 1) {
                            JsonObject object = (JsonObject) resultData.getData();
                            // The rest of the data object is dropped. If list is absent, get
                            // returns null and the toString call below it fails.
                            callBack.onSuccess(object.get("list").toString());
                        }else {
                            callBack.onError(resultData.getMsg());
                        }
                    }

                    @Override
                    public void onHandleError(String msg) {
                        callBack.onError(msg);
                    }
                });
    }

    /**
     * Fetches one meeting by id. onSuccess receives the full data object serialised as a JSON
     * string.
     */
    public void getMeetingDetail(String meetingId, final QDResultCallBack callBack) {
        service.getMeetingDetail(meetingId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new QDBaseObserver<QDBaseEntity>() {
                    @Override
                    public void onHandleSuccess(QDBaseEntity resultData) {
                        if(resultData.getStatus() == 1) {
                            JsonObject object = (JsonObject) resultData.getData();
                            callBack.onSuccess(object.toString());
                        }else {
                            callBack.onError(resultData.getMsg());
                        }
                    }

                    @Override
                    public void onHandleError(String msg) {
                        callBack.onError(msg);
                    }
                });

    }

    /**
     * Sends the caller's meeting fields unchanged. The created meeting's data object is passed
     * back as a JSON string.
     */
    public void createMeeting(Map<String, String> meetingMap, final QDResultCallBack callBack) {
        service.createMeeting(meetingMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new QDBaseObserver<QDBaseEntity>() {
                    @Override
                    public void onHandleSuccess(QDBaseEntity resultData) {
                        if(resultData.getStatus() == 1) {
                            JsonObject object = (JsonObject) resultData.getData();
                            callBack.onSuccess(object.toString());
                        }else {
                            callBack.onError(resultData.getMsg());
                        }
                    }

                    @Override
                    public void onHandleError(String msg) {
                        callBack.onError(msg);
                    }
                });

    }

    /**
     * Fetches the current user's records. Like getMeetingList, it forwards only the list member,
     * as JSON text.
     */
    public void getMineRecord(final QDResultCallBack callBack) {
        service.getMineRecord(QDLoginInfo.getInstance().getUserId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new QDBaseObserver<QDBaseEntity>() {
                    @Override
                    public void onHandleSuccess(QDBaseEntity resultData) {
                        if(resultData.getStatus() == 1) {
                            JsonObject object = (JsonObject) resultData.getData();
                            callBack.onSuccess(object.get("list").toString());
                        }else{
                            callBack.onError(resultData.getMsg());
                        }
                    }

                    @Override
                    public void onHandleError(String msg) {
                        callBack.onError(msg);
                    }
                });
    }

    /**
     * Calls the service's getReportRecord for the current user and returns only the list member,
     * as JSON text.
     */
    public void getRecordReport(final QDResultCallBack callBack) {
        service.getReportRecord(QDLoginInfo.getInstance().getUserId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new QDBaseObserver<QDBaseEntity>() {
                    @Override
                    public void onHandleSuccess(QDBaseEntity resultData) {
                        if(resultData.getStatus() == 1) {
                            JsonObject object = (JsonObject) resultData.getData();
                            callBack.onSuccess(object.get("list").toString());
                        }else{
                            callBack.onError(resultData.getMsg());
                        }
                    }

                    @Override
                    public void onHandleError(String msg) {
                        callBack.onError(msg);
                    }
                });
    }


    /**
     * Starts the login resource chain. It requests a fresh token without waiting for it, loads the
     * user's conversations, and then always moves on to getResources.
     */
    public void getConversation() {


        // createToken(null) runs at the same time as the conversation request below. Its result
        // only updates and saves QDLoginInfo, because no callback is attached.
        createToken(null);

        service.getConversation(QDLoginInfo.getInstance().getUserId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new QDBaseObserver<QDBaseEntity>() {
                    @Override
                    public void onHandleSuccess(QDBaseEntity resultData) {
                        if(resultData.getStatus() == 1) {
                            // The conversation table is emptied only after a success status and is
                            // then refilled from the response. A failed status or a transport
                            // error leaves the earlier rows in place.
                            QDConversationDao.getInstance().deleteTable();
                            JsonArray array = (JsonArray) resultData.getData();
                            List<QDConversation> conversationList = QDGson.getGson().fromJson(array.toString(), new TypeToken<List<QDConversation>>(){}.getType());
                            QDConversationDao.getInstance().insertConversationList(conversationList);
                        }
                        // Both branches report the onLoadingResources stage and continue to
                        // getResources, so the chain moves on even when conversations could not be
                        // loaded.
                        QDLoginCallBackManager.getInstance().onProcess("onLoadingResources");
                        getResources();
                    }

                    @Override
                    public void onHandleError(String msg) {
                        QDLoginCallBackManager.getInstance().onProcess("onLoadingResources");
                        getResources();
                    }
                });
    }


    /**
     * Changes the password for the current user. Both the old and the new value go through
     * QDAES256.encryptPwd before sending, together with a fixed 2. Success is reported as Boolean
     * true.
     */
    public void setUserPwd(String oldPwd, String pwd, final QDResultCallBack callBack) {
        service.setUserPwd(QDLoginInfo.getInstance().getUserId(), QDAES256.encryptPwd(oldPwd), QDAES256.encryptPwd(pwd), 2)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new QDBaseObserver<QDBaseEntity>() {
                    @Override
                    public void onHandleSuccess(QDBaseEntity resultData) {
                        if(resultData.getStatus() == 1) {
                            callBack.onSuccess(true);
                        }else {
                            callBack.onError(resultData.getMsg());
                        }
                    }

                    @Override
                    public void onHandleError(String msg) {
                        callBack.onError(msg);
                    }
                });
    }

    /**
     * Sends the option map for the current user. On success the callback gets true, and the
     * response data is never read.
     */
    public void setUserInfo(Map<String, String> options, final QDResultCallBack callBack) {
        service.setUserInfo(options, QDLoginInfo.getInstance().getUserId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new QDBaseObserver<QDBaseEntity>() {
                    @Override
                    public void onHandleSuccess(QDBaseEntity resultData) {
                        if(resultData.getStatus() == 1) {
                            callBack.onSuccess(true);
                        }else {
                            callBack.onError(resultData.getMsg());
                        }
                    }

                    @Override
                    public void onHandleError(String msg) {
                        callBack.onError(msg);
                    }
                });
    }

    /**
     * 设置免打扰
     */
    public void openDisturb(String start, String end, final QDResultCallBack callBack) {
        // Builds the no-disturbing settings: style "1" plus the caller's start and end strings,
        // passed through unchanged. The request is scoped by the logged-in domain and user id.
        Map<String, String> options = new HashMap<>();
        options.put("no_disturbing_style", "1");
        options.put("no_disturbing_start", start);
        options.put("no_disturbing_end", end);
        service.setDisturb(QDLoginInfo.getInstance().getDomain(), QDLoginInfo.getInstance().getUserId(), options)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new QDBaseObserver<QDBaseEntity>() {
                    @Override
                    public void onHandleSuccess(QDBaseEntity resultData) {
                        if(resultData.getStatus() == 1) {
                            callBack.onSuccess(true);
                        }else {
                            callBack.onError(resultData.getMsg());
                        }
                    }

                    @Override
                    public void onHandleError(String msg) {
                        callBack.onError(msg);
                    }
                });
    }

    /**
     * Uses the same setDisturb endpoint and scoping as openDisturb, but sends only style "0", with
     * no start or end keys.
     */
    public void closeDisturb(final QDResultCallBack callBack) {
        Map<String, String> options = new HashMap<>();
        options.put("no_disturbing_style", "0");
        service.setDisturb(QDLoginInfo.getInstance().getDomain(), QDLoginInfo.getInstance().getUserId(), options)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new QDBaseObserver<QDBaseEntity>() {
                    @Override
                    public void onHandleSuccess(QDBaseEntity resultData) {
                        if(resultData.getStatus() == 1) {
                            callBack.onSuccess(true);
                        }else {
                            callBack.onError(resultData.getMsg());
                        }
                    }

                    @Override
                    public void onHandleError(String msg) {
                        callBack.onError(msg);
                    }
                });
    }

    /**
     * 发送自定义
     */
    public void sendCustomMessage(Map<String, Object> options, final QDResultCallBack callBack) {
        // Posts the caller's option map as the current user. Success yields true, and the response
        // data is ignored.
        service.sendCustomMessage(QDLoginInfo.getInstance().getUserId(), options)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new QDBaseObserver<QDBaseEntity>() {
                    @Override
                    public void onHandleSuccess(QDBaseEntity resultData) {
                        if(resultData.getStatus() == 1) {
                            callBack.onSuccess(true);
                        }else {
                            callBack.onError(resultData.getMsg());
                        }
                    }

                    @Override
                    public void onHandleError(String msg) {
                        callBack.onError(msg);
                    }
                });
    }


    /**
     * Updates a conversation's settings. The conversation returned by the server is stored
     * locally, mirrored into the session rows, and then handed to the callback.
     */
    public void setConversation(final Map<String, Object> options, final QDResultCallBack callBack) {
        service.setConversation(QDLoginInfo.getInstance().getUserId(), options)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new QDBaseObserver<QDBaseEntity>() {
                    @Override
                    public void onHandleSuccess(QDBaseEntity resultData) {
                        if(resultData.getStatus() == 1) {
                            JsonObject object = (JsonObject) resultData.getData();
                            // The values saved locally and used for the session updates come from
                            // this parsed response, not from the request options.
                            QDConversation conversation = QDGson.getGson().fromJson(object.toString(), QDConversation.class);
                            QDConversationDao.getInstance().insertConversation(conversation);

                            // Session rows are updated only for the keys that were requested. For
                            // example, options containing just is_top update only the top flag,
                            // while no_disturbing_style updates the mute flag. Both use values
                            // from the response.
                            if(options.containsKey("is_top")){
                                QDSessionDao.getInstance().updateSessionIsTop(conversation.getConversionId(), conversation.getIsTop());
                            }
                            if(options.containsKey("no_disturbing_style")){
                                QDSessionDao.getInstance().updateSessionIsMute(conversation.getConversionId(), conversation.getNoDisturbingStyle());
                            }
                            // The callback receives the parsed QDConversation object, not a JSON
                            // string.
                            callBack.onSuccess(conversation);
                        }else {
                            callBack.onError(resultData.getMsg());
                        }
                    }

                    @Override
                    public void onHandleError(String msg) {
                        callBack.onError(msg);
                    }
                });
    }



    /**
     * Clears both static slots so that the next getInstance builds a new manager and a new
     * service. Until that happens the service is null, so no request method may run in between.
     */
    public void reset(){
        service = null;
        manager = null;
    }


    /**
     * Requests a token using the session id, the user id and a fixed 5. The token and its adjusted
     * expiry are stored in QDLoginInfo and saved. callBack may be null, as it is when
     * getConversation calls this.
     */
    public void createToken(final QDResultCallBack callBack) {
        service.createToken(QDLoginInfo.getInstance().getSessionId(),QDLoginInfo.getInstance().getUserId(), 5)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new QDBaseObserver<QDBaseEntity>() {
                    @Override
                    public void onHandleSuccess(QDBaseEntity resultData) {
                        if(resultData.getStatus() == 1) {
                            JsonObject object = (JsonObject) resultData.getData();
                            String token = object.get("token").getAsString();
                            // expire_time is multiplied by 1000 and then reduced by 60000, so the
                            // stored expiry falls one minute early on a millisecond scale. For
                            // example, 3600 becomes 3600000 - 60000 = 3540000.
                            long tokenExpireTime = object.get("expire_time").getAsLong() * 1000 - 60000;
                            QDLoginInfo.getInstance().setToken(token);
                            QDLoginInfo.getInstance().setTokenExpireTime(tokenExpireTime);
                            // save() runs after both setters, so the persisted state holds the new
                            // token and its expiry together.
                            QDLoginInfo.getInstance().save();
                            // Each use of the callback is null-checked, which lets callers fire
                            // this request without listening for the result.
                            if(callBack != null)
                                callBack.onSuccess(token);
                        }else {
                            if(callBack != null)
                                callBack.onError(resultData.getMsg());
                        }
                    }

                    @Override
                    public void onHandleError(String msg) {
                        if(callBack != null)
                            callBack.onError(msg);
                    }
                });
    }

    /**
     * Creates an AV room from the given name, type, attendee count and talk time. onSuccess
     * receives the data object as a JSON string.
     */
    public void createAVRoom(String name, int type, int attendeeNum, int talkTime, final QDResultCallBack callBack) {
        service.createAVRoom(name, type, attendeeNum, talkTime)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new QDBaseObserver<QDBaseEntity>() {
            @Override
            public void onHandleSuccess(QDBaseEntity resultData) {
                if(resultData.getStatus() == 1) {
                    JsonObject object = (JsonObject) resultData.getData();
                    callBack.onSuccess(object.toString());
                }else{
                    callBack.onError(resultData.getMsg());
                }
            }

            @Override
            public void onHandleError(String msg) {
                callBack.onError(msg);
            }
        });
    }

    /**
     * Fetches chat data for a message id and a members string. The data object is returned as a
     * JSON string.
     */
    public void getChat(String msgId, String members, final QDResultCallBack callBack) {
        service.getChat(msgId, members)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new QDBaseObserver<QDBaseEntity>() {
                    @Override
                    public void onHandleSuccess(QDBaseEntity resultData) {
                        if(resultData.getStatus() == 1) {
                            JsonObject object = (JsonObject) resultData.getData();
                            callBack.onSuccess(object.toString());
                        }else {
                            callBack.onError(resultData.getMsg());
                        }
                    }

                    @Override
                    public void onHandleError(String msg) {
                        callBack.onError(msg);
                    }
                });
    }

    /**
     * Joins the media session for msgId as the current user, sending the user's name, icon and a
     * fixed 5. Both handlers are empty, so success and failure are discarded alike.
     */
    public void joinMedia(String msgId) {
        service.joinMedia(msgId, QDLoginInfo.getInstance().getUserId(), QDLoginInfo.getInstance().getUserName(), QDLoginInfo.getInstance().getUserIcon(), 5)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new QDBaseObserver<QDBaseEntity>() {
                    @Override
                    public void onHandleSuccess(QDBaseEntity resultData) {

                    }

                    @Override
                    public void onHandleError(String msg) {

                    }
                });
    }

    /**
     * Accepts the media request for msgId as the current user. The response is ignored and no
     * callback exists.
     */
    public void agreeMedia(String msgId) {
        service.agreeMedia(msgId, QDLoginInfo.getInstance().getUserId(), 5)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new QDBaseObserver<QDBaseEntity>() {
                    @Override
                    public void onHandleSuccess(QDBaseEntity resultData) {

                    }

                    @Override
                    public void onHandleError(String msg) {

                    }
                });
    }

    /**
     * Leaves the media session for msgId as the current user. This is fire-and-forget, like the
     * other media calls here.
     */
    public void exitMedia(String msgId) {
        service.exitMedia(msgId, QDLoginInfo.getInstance().getUserId(), 5)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new QDBaseObserver<QDBaseEntity>() {
                    @Override
                    public void onHandleSuccess(QDBaseEntity resultData) {

                    }

                    @Override
                    public void onHandleError(String msg) {

                    }
                });

    }

    /**
     * Declines the media request, passing the caller's reason code through unchanged after the
     * fixed 5. No result is reported.
     */
    public void rejectMedia(String msgId, int reason) {
        service.rejectMedia(msgId, QDLoginInfo.getInstance().getUserId(), 5, reason)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new QDBaseObserver<QDBaseEntity>() {
                    @Override
                    public void onHandleSuccess(QDBaseEntity resultData) {

                    }

                    @Override
                    public void onHandleError(String msg) {

                    }
                });
    }

    /**
     * Sends the callId and members string to the service's inviteMedia call. The outcome is not
     * observed.
     */
    public void inviteMembers(String callId, String members) {

        service.inviteMedia(callId, members)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new QDBaseObserver<QDBaseEntity>() {
                    @Override
                    public void onHandleSuccess(QDBaseEntity resultData) {

                    }

                    @Override
                    public void onHandleError(String msg) {

                    }
                });
    }

    /**
     * Creates a media session from the caller's option map and returns the data object as a JSON
     * string.
     */
    public void createMedia(Map<String, Object> options, final QDResultCallBack callBack) {
        service.createMedia(options)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new QDBaseObserver<QDBaseEntity>() {
                    @Override
                    public void onHandleSuccess(QDBaseEntity resultData) {
                        if(resultData.getStatus() == 1) {
                            JsonObject object = (JsonObject) resultData.getData();
                            callBack.onSuccess(object.toString());
                        }else {
                            callBack.onError(resultData.getMsg());
                        }
                    }

                    @Override
                    public void onHandleError(String msg) {
                        callBack.onError(msg);
                    }
                });
    }

    /*
    ***********************************************************
    *********************** SipId ****************************
    ***********************************************************
    */
    public void unbindSipId(){
        // Unbinds the current user's SIP id. The response is ignored, so callers cannot tell
        // whether it succeeded.
        service.unbindSipId(QDLoginInfo.getInstance().getUserId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new QDBaseObserver<QDBaseEntity>() {
                    @Override
                    public void onHandleSuccess(QDBaseEntity resultData) {

                    }

                    @Override
                    public void onHandleError(String msg) {

                    }
                });
    }

    /**
     * Binds a SIP id for the current user. onSuccess receives the data object as a JSON string.
     */
    public void bindSipId(final QDResultCallBack callBack){
        service.bindSipId(QDLoginInfo.getInstance().getUserId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new QDBaseObserver<QDBaseEntity>() {
                    @Override
                    public void onHandleSuccess(QDBaseEntity resultData) {
                        if(resultData.getStatus() == 1) {
                            JsonObject object = (JsonObject) resultData.getData();
                            callBack.onSuccess(object.toString());
                        }else{
                            callBack.onError(resultData.getMsg());
                        }
                    }

                    @Override
                    public void onHandleError(String msg) {
                        callBack.onError(msg);
                    }
                });
    }

    /**
     * Registers the given SIP id, password and category for the current user, together with the
     * user's name and a constant "1". The data object comes back as a JSON string.
     */
    public void createSipId(String sipId, String sipPwd, int category, final QDResultCallBack callBack){
        service.createSipId(QDLoginInfo.getInstance().getUserId(), QDLoginInfo.getInstance().getUserName(), sipId, sipPwd, category, "1")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new QDBaseObserver<QDBaseEntity>() {
                    @Override
                    public void onHandleSuccess(QDBaseEntity resultData) {
                        if(resultData.getStatus() == 1) {
                            JsonObject object = (JsonObject) resultData.getData();
                            callBack.onSuccess(object.toString());
                        }else{
                            callBack.onError(resultData.getMsg());
                        }
                    }

                    @Override
                    public void onHandleError(String msg) {
                        callBack.onError(msg);
                    }
                });
    }

    /**
     * Posts the caller's option map unchanged. Success is reported as true, and the response data
     * is not read.
     */
    public void addSign(Map<String, String> options, final QDResultCallBack callBack){
        service.addSign(options)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new QDBaseObserver<QDBaseEntity>() {
                    @Override
                    public void onHandleSuccess(QDBaseEntity resultData) {
                        if(resultData.getStatus() == 1) {
                            callBack.onSuccess(true);
                        }else{
                            callBack.onError(resultData.getMsg());
                        }
                    }

                    @Override
                    public void onHandleError(String msg) {
                        callBack.onError(msg);
                    }
                });
    }

    /**
     * Sends the option map and discards the response. No callback is taken and nothing is logged.
     */
    public void sendBadWordNotice(Map<String, Object> options){
        service.sendBadWordNotice(options)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new QDBaseObserver<QDBaseEntity>() {
                    @Override
                    public void onHandleSuccess(QDBaseEntity resultData) {

                    }

                    @Override
                    public void onHandleError(String msg) {

                    }
                });
    }

}
