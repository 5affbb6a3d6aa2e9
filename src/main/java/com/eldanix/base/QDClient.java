/*
 * Serves as a process-wide front end for an instant-messaging client. One lazily created instance
 * holds the application Context and a bound QDIMService, and nearly every public method passes its
 * arguments unchanged to that service. init must run first: it sets up QDLoginInfo, stores the
 * context and starts binding, and the service field is filled in later by the ServiceConnection
 * callback, so forwarding calls work only after that callback has run. Create methods return
 * QDMessage objects built by the service, which callers then hand to the send methods, and
 * asynchronous results come back through QDResultCallBack or QDLoginCallBack.
 */
package com.eldanix.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.eldanix.base.bean.QDFileBody;
import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.bean.QDSession;
import com.eldanix.base.bean.QDUser;
import com.eldanix.base.callback.QDLoginCallBack;
import com.eldanix.base.callback.QDLoginCallBackManager;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.http.QDFileManager;
import com.eldanix.base.http.QDFriendManager;
import com.eldanix.base.http.QDGroupManager;
import com.eldanix.base.http.QDSelfManager;
import com.eldanix.base.http.QDWorkManager;
import com.eldanix.base.manager.QDAccManager;
import com.eldanix.base.manager.QDCloudManager;
import com.eldanix.base.manager.QDSignManager;
import com.eldanix.base.model.QDAVCmd;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.model.QDSystemOption;
import com.eldanix.base.service.QDIMService;
import com.eldanix.base.util.QDAtClickSpan;

import java.util.List;
import java.util.Locale;

import com.google.gson.JsonObject;

/**
 * Main Entry
 */
public class QDClient {
    /**
     * Shared instance, created on the first getInstance call and reused for every later call.
     */
    public static QDClient instance;
    /**
     * Context given to init; it stays null before init, and getLanguage checks for that.
     */
    public Context context;
    /**
     * Bound service that does the actual work; it is assigned only in onServiceConnected, so it is
     * null before init and between init and the connection callback.
     */
    public QDIMService service;
    public boolean isLogOut;
    /**
     * Set by init so that later init calls return at once and do not bind the service a second
     * time.
     */
    public boolean isInit;
    public int refCount;
    public QDSystemOption option;
    /**
     * Stored and returned only through its setter and getter; no other code in this class reads
     * it.
     */
    public String doNotRemindId;

    public int encryptType;

    public final static String RECEIVER_LOGIN_OUT = "com.qtc.loginOut";

    public final static String EXTRA_PLATFORM = "extra_platform";

    public void setDoNotRemindId(String id) {
        this.doNotRemindId = id;
    }

    public String getDoNotRemindId() {
        return doNotRemindId;
    }

    /**
     * Lazy creation with a plain null check and no locking, so each call after the first returns
     * the same object.
     */
    public static QDClient getInstance() {
        if (instance == null)
            instance = new QDClient();
        return instance;
    }

    /**
     * get an Context
     *
     * @return
     */
    public Context getContext() {
        return this.context;
    }

    /**
     * get language, "zh-cn" when not initialized
     *
     * @return
     */
    public String getLanguage() {
        // With no Context there is no configuration to read, so a fixed default is returned
        // instead.
        if (context == null)
            return "zh-cn";
        // Joins the configuration locale as lowercase "language-country", for example en_US gives
        // "en-us"; a locale with an empty country, such as plain "fr", gives "fr-" because the
        // hyphen is always appended.
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();
        return language.toLowerCase() + "-" + country.toLowerCase();
    }

    /**
     * set system option
     *
     * @param option option
     */
    public void setOption(QDSystemOption option) {
        this.option = option;
    }

    /**
     * get system option
     *
     * @return
     */
    public QDSystemOption getOption() {
        return option;
    }

    /**
     * The IBinder is cast to QDIMService.MyBind, so the bound service must return that binder
     * type; the unwrapped service then receives all forwarded calls.
     */
    public ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            QDClient.this.service = ((QDIMService.MyBind) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * init QDClient, usually Application onCreate
     *
     * @param context context
     */
    public void init(Context context) {
        // Makes init idempotent; a second call with a different context is ignored and the first
        // context is kept.
        if (isInit)
            return;
        // QDLoginInfo gets the context before binding; reload later reads the stored account,
        // token and login flag from it.
        QDLoginInfo.getInstance().init(context);
        this.context = context;
        isInit = true;
        // BIND_AUTO_CREATE starts the service if it is not already running; binding completes
        // asynchronously, so service is still null when init returns.
        Intent intent = new Intent(context,
                QDIMService.class);
        context.bindService(intent, connection,
                Context.BIND_AUTO_CREATE);
    }


    /**
     * login request
     *
     * @param account  account
     * @param pass     pass
     * @param callBack result
     */
    public void login(String account, String pass, QDLoginCallBack callBack) {
        // The login outcome is reported only through callBack, and the call needs the service to
        // be connected already.
        service.login(account, pass, callBack);
    }


    /**
     * auto login ,if we saved token.
     *
     * @param token    saved token
     * @param callBack result
     */
    public void autoLogin(String token, QDResultCallBack callBack) {
        // Logs in with a previously saved token instead of a password; the result arrives on
        // callBack.
        service.autoLogin(token, callBack);
    }

    /**
     * QDClient isOnline
     *
     * @return
     */
    public boolean isOnline() {
        // Together with reload, this is one of only two methods that test service for null, so it
        // returns false before binding rather than calling into a missing service.
        return service != null && service.isOnline();
    }

    /**
     * Client make an internal post
     *
     * @param data data
     */
    public void sendDataToServer(JsonObject data, QDResultCallBack callBack) {
        // The JSON object is handed over as is; the service decides how it is posted and reports
        // the reply through callBack.
        service.sendDataToServer(data, callBack);
    }

    public void fetchOfflineMessage() {
        service.fetchOfflineMessage();
    }


    /**
     * sign out request
     */

    public void loginOut() {
        // The public name loginOut maps to the service's signOut.
        service.signOut();
    }


    /**
     * Requests info for one user; the list overload below does the same for several ids in one
     * call.
     */
    public void getUserInfo(String uid) {
        service.getUserInfo(uid);
    }

    public void getUserInfo(List<String> uids) {
        service.getUserInfo(uids);
    }

    /**
     * Forwards to subscribeUserStatus; cancelSubscribeStatus undoes a single subscription.
     */
    public void subscribeStatus(String uid) {
        service.subscribeUserStatus(uid);
    }

    public void subscribeStatus(List<String> uids) {
        service.subscribeUserStatus(uids);
    }

    public void cancelSubscribeStatus(String uid) {
        service.cancelSubscribeStatus(uid);
    }


    /**
     * create none user data message
     *
     * @param content content
     * @return
     */
    public QDMessage createTextMessage(String content) {
        // Takes only the content, while the three-argument overload below also passes sender and
        // receiver ids.
        return service.createTextMessage(content);
    }

    /**
     * create text message
     *
     * @param from    user id
     * @param to      to id
     * @param content content
     * @return QDMessage
     */
    public QDMessage createTextMessage(String from, String to, String content) {
        return service.createTextMessage(from, to, content);
    }

    /**
     * create signMessage
     *
     * @param from    from
     * @param to      to
     * @param content content
     * @return
     */
    public QDMessage createSignMessage(String from, String to, String content) {
        // Same argument shape as the text variant, but built by the service's sign-message
        // factory.
        return service.createSignMessage(from, to, content);
    }

    /**
     * create createLocationMessage
     *
     * @param from from
     * @param to   to
     * @return
     */
    public QDMessage createLocationMessage(String from, String to, double longitude, double latitude, String pic, String address, String bind) {
        // Coordinates, picture, address and bind string go to the service in the same order they
        // are received here.
        return service.createLocationMessage(from, to, longitude, latitude, pic, address, bind);
    }

    /**
     * send none user data message
     *
     * @param message  message
     * @param callBack callback
     */
    public void sendMessage(QDMessage message, QDResultCallBack callBack) {
        // Send step for a message from a create method; group messages use sendGMessage and secret
        // messages use sendSecretMessage.
        service.sendMessage(message, callBack);
    }

    public void replaceSession(QDMessage message, String id, String sessionName) {
        service.replaceSession(message, id, sessionName);
    }

    /**
     * forward message
     */
    public QDMessage forwardMessage(String session, String name, boolean isGroup, QDMessage msg) {
        // Returns the message that the service builds for the target session; isGroup tells the
        // service which kind of session it is.
        return service.forwardMessage(session, name, isGroup, msg);
    }

    /**
     * send message to group
     */
    public void sendGMessage(QDMessage message, QDResultCallBack callBack) {
        // Group counterpart of sendMessage, meant for messages from the createG... factories.
        service.sendGMessage(message, callBack);
    }

    /**
     * collect message
     *
     * @param mid      message id
     * @param callBack result
     */
    public void collectMessage(String mid, QDResultCallBack callBack) {
        service.collectMessage(mid, callBack);
    }

    /**
     * delete collection
     *
     * @param rid      rid
     * @param callBack result
     */
    public void deleteCollection(String rid, QDResultCallBack callBack) {
        service.deleteCollection(rid, callBack);
    }

    /**
     * get collections
     *
     * @param callBack result
     */
    public void getCollections(QDResultCallBack callBack) {
        service.getCollections(callBack);
    }

    /**
     * get CompanyInfo
     *
     * @param cid      cid
     * @param callBack result
     */
    public void getCompanyInfo(String cid, QDResultCallBack callBack) {
        service.getCompanyInfo(cid, callBack);
    }

    /**
     * get DeptInfo
     *
     * @param did      did
     * @param callBack result
     */
    public void getDeptInfo(String did, QDResultCallBack callBack) {
        service.getDeptInfo(did, callBack);
    }

    /**
     * drop Group Message
     *
     * @param message  message
     * @param callBack result
     */
    public void dropGroupMessage(QDMessage message, QDResultCallBack callBack) {
        // Acts on a message object rather than an id, and reports through callBack.
        service.dropGroupMessage(message, callBack);
    }

    /**
     * get msg read status
     *
     * @param message
     * @param callBack
     */
    public void getMsgReadStatus(QDMessage message, QDResultCallBack callBack) {
        // The read status is delivered asynchronously through callBack, not returned.
        service.getMsgReadStatus(message, callBack);
    }

    /**
     * set message read
     *
     * @param message message
     */
    public void setMsgRead(QDMessage message) {
        // Fire-and-forget: there is no callback, so the caller gets no confirmation.
        service.setMsgRead(message);
    }

    /**
     * get account device
     *
     * @param callBack callback
     */
    public void getAccountDevice(QDResultCallBack callBack) {
        service.getAccountDevice(callBack);
    }

    /**
     * set group message read
     *
     * @param message message
     */
    public void setGMsgRead(QDMessage message) {
        service.setGMsgRead(message);
    }

    public void getBadWord() {
        service.getBadWord();
    }

    public void sendMuserMsg(String mmsg) {
        service.sendMuserMsg(mmsg);
    }

    /**
     * Returns an int status synchronously from the service's current state instead of through a
     * callback.
     */
    public int getUserStatus(String userId) {
        return service.getUserStatus(userId);
    }

    public void sendWritingCmd(String noAtTid, String userId) {
        service.sendWritingCmd(noAtTid, userId);
    }

    public void setCmdMessage(String noAtTid, String userId, String userName) {
        // Although named setCmdMessage, this forwards to the service's sendCmdMessage.
        service.sendCmdMessage(noAtTid, userId, userName);
    }

    /**
     * Re-login is attempted only when the service is bound, the client is offline and QDLoginInfo
     * reports a stored login.
     */
    public int reload() {
        if (service != null && !isOnline() && QDLoginInfo.getInstance().isLogin()) {
            // The stored login token goes into the password position of service.login, and the
            // result goes to whatever callback QDLoginCallBackManager currently holds.
            service.login(QDLoginInfo.getInstance().getAccount(),
                    QDLoginInfo.getInstance().getLoginToken(), QDLoginCallBackManager.getInstance().getLoginCallBack());
            // A return of 0 means a login was started, not that it succeeded; -1 covers an unbound
            // service, an online client or no stored login.
            return 0;
        }
        return -1;
    }

    public void scanCodeSuccess(String uuid) {
        service.scanCodeSuccess(uuid);
    }


    /**
     * These manager getters return other singletons directly and never touch service, so they do
     * not depend on the binding state here.
     */
    public QDAccManager getAccManager() {
        return QDAccManager.getInstance();
    }

    public QDWorkManager getWorkManager() {
        return QDWorkManager.getInstance();
    }

    public QDGroupManager getGroupManager() {
        return QDGroupManager.getInstance();
    }

    public QDSignManager getSignManager() {
        return QDSignManager.getInstance();
    }

    public QDSelfManager getSelfManager() {
        return QDSelfManager.getInstance();
    }

    public QDFriendManager getFriendManager() {
        return QDFriendManager.getInstance();
    }

    public QDCloudManager getCloudManager() {
        return QDCloudManager.getInstance();
    }

    public QDFileManager getFileManager() {
        return QDFileManager.getInstance();
    }

    /**
     * The badge count is passed straight to the service; this class keeps no copy of it.
     */
    public void setBadge(int badge) {
        service.setBadge(badge);
    }


    public void deleteConversation(String id) {
        service.deleteConversation(id);
    }

    /**
     * The session is built by the service from a user id, a session id and an int type.
     */
    public QDSession createSession(String uid, String sid, int type) {
        return service.createSession(uid, sid, type);
    }

    /**
     * Overload taking a picture URL and path; the overload below takes a local file plus a
     * prepared QDFileBody.
     */
    public QDMessage createFileMessage(String from, String to, String session, String picUrl, String path) {
        return service.createFileMessage(from, to, session, picUrl, path);
    }

    public QDMessage createFileMessage(String from, String to, String session, String localFile, QDFileBody body) {
        return service.createFileMessage(from, to, session, localFile, body);
    }

    /**
     * Group file message; the fifth argument here is named pack, unlike the path argument of the
     * single-chat overload.
     */
    public QDMessage createGFileMessage(String from, String to, String session, String picUrl, String pack) {
        return service.createGFileMessage(from, to, session, picUrl, pack);
    }

    public QDMessage createGLocationMessage(String from, String to, double longitude, double latitude, String pic, String address, String bind) {
        return service.createGLocationMessage(from, to, longitude, latitude, pic, address, bind);
    }

    public QDMessage createGTextMessage(String from, String to, String content) {
        return service.createGTextMessage(from, to, content);
    }

    public QDMessage createGFileMessage(String from, String to, String session, String localFile, QDFileBody body) {
        return service.createGFileMessage(from, to, session, localFile, body);
    }

    /**
     * Duration is a long passed through untouched, so the caller chooses its unit.
     */
    public QDMessage createAudioMessage(String from, String to, String session, String path, long duration) {
        return service.createAudioMessage(from, to, session, path, duration);
    }

    public QDMessage createGAudioMessage(String from, String to, String session, String path, long duration) {
        return service.createGAudioMessage(from, to, session, path, duration);
    }

    public QDMessage createVideoMessage(String from, String to, String session, String thumb, String path, long duration) {
        return service.createVideoMessage(from, to, session, thumb, path, duration);
    }

    public QDMessage createGVideoMessage(String from, String to, String session, String thumb, String path, long duration) {
        return service.createGVideoMessage(from, to, session, thumb, path, duration);
    }

    /**
     * Secret variants use their own factories; their messages are sent through sendSecretMessage.
     */
    public QDMessage createSecretTextMessage(String from, String to, String content) {
        return service.createSecretTextMessage(from, to, content);
    }

    public QDMessage createSecretFileMessage(String from, String to, String session, String picUrl, String path) {
        return service.createSecretFileMessage(from, to, session, picUrl, path);
    }

    public QDMessage createSecretAudioMessage(String from, String to, String session, String path, long duration) {
        return service.createSecretAudioMessage(from, to, session, path, duration);
    }

    public QDMessage createSecretVideoMessage(String from, String to, String session, String thumb, String path, long duration) {
        return service.createSecretVideoMessage(from, to, session, thumb, path, duration);
    }

    /**
     * Combines the given records into one message; isSingle tells the service whether the merge is
     * for a single chat.
     */
    public QDMessage createMergeMessage(List<QDMessage> records, boolean isSingle) {
        return service.createMergeMessage(records, isSingle);
    }

    public QDMessage createCustomMessage(String from, String to, String session, String content) {
        return service.createCustomMessage(from, to, session, content);
    }

    public QDMessage createGCustomMessage(String from, String to, String session, String content) {
        return service.createGCustomMessage(from, to, session, content);
    }

    public QDMessage createEmotsMessage(String from, String to, String session, String content) {
        return service.createEmotsMessage(from, to, session, content);
    }

    public QDMessage createGEmotsMessage(String from, String to, String session, String content) {
        return service.createGEmotsMessage(from, to, session, content);
    }

    /**
     * Builds a group message from QDAtClickSpan mentions rather than plain content.
     */
    public QDMessage createGAtMessage(String from, String to, String session, QDAtClickSpan[] spans) {
        return service.createGAtMessage(from, to, session, spans);
    }

    public QDMessage createConfirmedMessage(String from, String to, String content) {
        return service.createConfirmedMessage(from, to, content);
    }


    /**
     * Forwards to createAvMessage; isSingle and isSecret select the chat kind and the secret mode.
     */
    public QDMessage createAVMessage(String from, String to, String session, String content, boolean isSingle, boolean isSecret) {
        return service.createAvMessage(from, to, session, content, isSingle, isSecret);
    }

    /**
     * Returns the QDAVCmd built for the call; replyAVCall takes such a command, while doAVHangUp
     * takes only a command code string.
     */
    public QDAVCmd doAVCall(QDUser user, boolean isSingle, String session, String content) {
        return service.doAVCall(user, isSingle, session, content);
    }

    public void doAVHangUp(String cmdCode, QDUser user, boolean isSingle, String session) {
        service.doAVHangUp(cmdCode, user, isSingle, session);
    }

    public void replyAVCall(QDAVCmd avCmd, String cmdCode, boolean isSingle, String session, int way) {
        service.replyAVCall(avCmd, cmdCode, isSingle, session, way);
    }

    /**
     * Status for the given chat id is delivered through callback.
     */
    public void getAVStatus(String chatId, QDResultCallBack callback) {
        service.getAVStatus(chatId, callback);
    }

    /**
     * create cmd message with type 0
     */
    public QDMessage createCmdMessage(String from, String to, String pack) {
        // Convenience overload that always uses type 0.
        return createCmdMessage(from, to, pack, 0);
    }

    public QDMessage createCmdMessage(String from, String to, String pack, int type) {
        return service.createCmdMessage(from, to, pack, type);
    }



    public void revokeMessage(QDMessage message, QDResultCallBack callBack) {
        service.revokeMessage(message, callBack);
    }

    public void resendMessage(QDMessage message, QDResultCallBack callBack) {
        service.resendMessage(message, callBack);
    }

    /**
     * May return null when called before the binding callback has run.
     */
    public QDIMService getService() {
        return service;
    }

    /**
     * Only stored and returned here; no other code in this class reads refCount.
     */
    public void setRefCount(int refCount) {
        this.refCount = refCount;
    }

    public int getRefCount() {
        return refCount;
    }


    public void sendSecretMessage(QDMessage message, QDResultCallBack callBack) {
        service.sendSecretMessage(message, callBack);
    }

    public void getMessageCode(String mobile, QDResultCallBack callBack) {
        // Forwards to the service's getMobileCode, which reports through callBack.
        service.getMobileCode(mobile, callBack);


    }

}
