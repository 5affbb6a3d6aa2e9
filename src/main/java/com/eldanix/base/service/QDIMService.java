/*
 * Bound Android service that keeps the IM session over a single TCP connection carrying one JSON
 * object per line in each direction. request queues each command on the single-threaded io
 * executor, which numbers it, opens the socket when needed and writes it. A daemon reader thread
 * per socket parses incoming lines and posts them to the main thread. There, onLine passes
 * numbered answers to the waiting Reply in replies and everything else to event and groupEvent,
 * which update the local DAOs before notifying the callback managers. A successful login stores
 * its data in QDLoginInfo and starts sync on the work thread; the create methods build QDMessage
 * objects, which save stores together with their conversation row.
 */
package com.eldanix.base.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDApply;
import com.eldanix.base.bean.QDCollectMessage;
import com.eldanix.base.bean.QDFileBody;
import com.eldanix.base.bean.QDFriend;
import com.eldanix.base.bean.QDGroup;
import com.eldanix.base.bean.QDGroupMember;
import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.bean.QDRelation;
import com.eldanix.base.bean.QDSession;
import com.eldanix.base.bean.QDUser;
import com.eldanix.base.callback.QDContactCallBackManager;
import com.eldanix.base.callback.QDGroupCallBackManager;
import com.eldanix.base.callback.QDLoginCallBack;
import com.eldanix.base.callback.QDLoginCallBackManager;
import com.eldanix.base.callback.QDMeetingCallBackManager;
import com.eldanix.base.callback.QDMessageCallBackManager;
import com.eldanix.base.callback.QDNoticeCallBackManager;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.callback.QDUserInfoCallBackManager;
import com.eldanix.base.command.response.QDResponseGMSG;
import com.eldanix.base.command.response.QDResponseMSG;
import com.eldanix.base.database.QDApplyDao;
import com.eldanix.base.database.QDFriendDao;
import com.eldanix.base.database.QDGroupDao;
import com.eldanix.base.database.QDGroupMemberDao;
import com.eldanix.base.database.QDMessageDao;
import com.eldanix.base.database.QDRelationDao;
import com.eldanix.base.database.QDSessionDao;
import com.eldanix.base.database.QDUserDao;
import com.eldanix.base.http.QDBaseEntity;
import com.eldanix.base.http.QDFriendManager;
import com.eldanix.base.http.QDGroupManager;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.http.QDHttpUtil;
import com.eldanix.base.http.QDSelfManager;
import com.eldanix.base.http.service.QDFriendService;
import com.eldanix.base.http.service.QDGroupService;
import com.eldanix.base.model.QDAVCmd;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.model.QDSystemOption;
import com.eldanix.base.util.QDAtClickSpan;
import com.eldanix.base.util.QDBadWordUtil;
import com.eldanix.base.util.QDLog;
import com.eldanix.base.util.QDUtil;
import com.eldanix.base.util.encrypt.QDAES256;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The IM connection: one TCP socket to the login server, one JSON object a line both ways (the format is
 * described at the top of the stand-in's ImServer). Requests carry a seq; replies and pushed events are handled
 * on the main thread, where results reach the callbacks and the listener managers. Connecting and writing run
 * on the io thread, the post-login sync on the work thread.
 */
public class QDIMService extends Service {
    public static final String TAG = "QDIMService";
    /** Error code of a request that could not reach the server. */
    public static final int ERROR_CONNECT = 1;
    /**
     * Gson type for a JSON array of strings, used to read the accounts lists of group events.
     */
    public static final Type STRINGS = new TypeToken<List<String>>(){}.getType();

    /**
     * Returned by onBind; MyBind.getService hands out this object itself, so clients must be in
     * the same process.
     */
    public MyBind bind = new MyBind();
    /**
     * Every Reply, event handler and listener call runs on this main-thread handler, which is why
     * userStatus can be a plain HashMap.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    public ExecutorService io = Executors.newSingleThreadExecutor();
    public ExecutorService work = Executors.newSingleThreadExecutor();
    /**
     * Written on the io thread and cleared on the main thread in onClosed, hence volatile; the
     * reader thread never reads this field, only its own captured socket.
     */
    public volatile Socket socket;
    public volatile Writer writer;
    /**
     * True only between a successful login reply and the next doLogin, signOut reply or lost
     * connection; isOnline also requires a live socket.
     */
    public boolean online;
    /**
     * Incremented only inside io tasks, which run one at a time, so the numbers are distinct and
     * start at 1.
     */
    public int seq;
    /**
     * Pending answers by seq: the io thread puts and removes entries while the main thread removes
     * them in onLine and onClosed, so it must be a concurrent map.
     */
    public Map<Integer, Reply> replies = new ConcurrentHashMap<>();
    public Map<String, Integer> userStatus = new HashMap<>();
    public long lastWritingTime;

    /**
     * The answer to one request, on the main thread: code 0 with data, or an error code with info.
     */
    public interface Reply {
        void onReply(int code, JsonElement data, String info);
    }

    public class MyBind extends Binder {
        public QDIMService getService() {
            return QDIMService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return bind;
    }

    // ---- connection ----

    public void connect() throws IOException {
        // Blocks for up to 15 s, so it is only called from request's io task. The host comes from
        // the option when its server is non-empty, else from the saved login server. The port
        // comes from a non-zero option port, else the saved port, else 5771; for example, no
        // option and a saved port of 0 dials 5771.
        QDSystemOption option = QDClient.getInstance().getOption();
        String host = option != null && !TextUtils.isEmpty(option.getServer()) ? option.getServer() : QDLoginInfo.getInstance().getLoginServer();
        int port = option != null && option.getPort() != 0 ? option.getPort() : QDLoginInfo.getInstance().getLoginPort();
        final Socket newSocket = new Socket();
        newSocket.connect(new InetSocketAddress(host, port == 0 ? 5771 : port), 15000);
        writer = new OutputStreamWriter(newSocket.getOutputStream(), StandardCharsets.UTF_8);
        socket = newSocket;
        // Each connection gets its own reader that captures newSocket, so when an old connection
        // ends after a reconnect, onClosed can tell it apart from the current one.
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader input = new BufferedReader(new InputStreamReader(newSocket.getInputStream(), StandardCharsets.UTF_8));
                    for (String line; (line = input.readLine()) != null; ) {
                        // Blank lines are skipped; a line that is not a JSON object throws out of
                        // the loop, which stops reading and goes on to onClosed just like a closed
                        // stream.
                        if (line.trim().isEmpty()) {
                            continue;
                        }
                        final JsonObject json = JsonParser.parseString(line).getAsJsonObject();
                        // Parsing happens on this thread, but handling is posted to the main
                        // thread, so replies, DAO writes and listeners all run there in the order
                        // the lines arrived.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onLine(json);
                            }
                        });
                    }
                } catch (Exception e) {
                    QDLog.e(TAG, "connection closed", e);
                }
                // Runs after both a normal end of stream and an exception.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onClosed(newSocket);
                    }
                });
            }
        }, "qd-im-reader");
        // Daemon, so a blocked read never keeps the process from exiting.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Drops the current socket without reporting a lost connection (its reader's end is ignored).
     */
    public void close() {
        // Because the fields are cleared before closing, requests still waiting in replies are not
        // failed by this call; only onClosed for the current socket fails them.
        Socket current = socket;
        socket = null;
        writer = null;
        if (current != null) {
            try {
                current.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * A dropped connection fails the requests still waiting and, when logged in, reports onLostConnect.
     */
    public void onClosed(Socket closed) {
        // Ends of sockets already closed by close() or replaced by a newer connect are ignored, so
        // the old reader ending during doLogin cannot fail the new login request or report a lost
        // connection.
        if (closed != socket) {
            return;
        }
        socket = null;
        writer = null;
        // Iterates over a copy of the keys because entries are removed along the way; a null from
        // remove covers an entry the io thread already dropped.
        for (Integer sequence : new ArrayList<>(replies.keySet())) {
            Reply reply = replies.remove(sequence);
            if (reply != null) {
                reply.onReply(ERROR_CONNECT, null, "connection closed");
            }
        }
        if (online) {
            online = false;
            QDLoginCallBackManager.getInstance().onLostConnect();
        }
    }

    /**
     * Sends {"cmd", "seq", ...args}; reply (may be null) gets the answer. Only login and getMobileCode open
     * a connection.
     */
    public void request(final String cmd, final JsonObject args, final Reply reply) {
        // Everything, including the seq increment, connecting and the blocking write, runs on the
        // single io thread, so writes never interleave and the main thread never waits on the
        // socket.
        io.execute(new Runnable() {
            @Override
            public void run() {
                final int sequence = ++seq;
                // The caller's args object is modified in place when cmd and seq are added, so one
                // JsonObject must not be reused for two requests; sendDataToServer passes a deep
                // copy for this reason.
                JsonObject outgoing = args == null ? new JsonObject() : args;
                outgoing.addProperty("cmd", cmd);
                outgoing.addProperty("seq", sequence);
                try {
                    // Any other command made while there is no connection fails at once with
                    // ERROR_CONNECT and the text of the "not connected" exception.
                    if (writer == null && (cmd.equals("login") || cmd.equals("getMobileCode"))) {
                        connect();
                    }
                    Writer output = writer;
                    if (output == null) {
                        throw new IOException("not connected");
                    }
                    // Registered before the write, so an answer arriving right after flush always
                    // finds its entry.
                    if (reply != null) {
                        replies.put(sequence, reply);
                    }
                    output.write(outgoing.toString() + "\n");
                    output.flush();
                } catch (final IOException e) {
                    // On failure the entry is dropped and the Reply is posted to the main thread,
                    // keeping every Reply call there.
                    replies.remove(sequence);
                    if (reply != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                reply.onReply(ERROR_CONNECT, null, e.toString());
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * A line with seq is an answer: its code must be present, data may be missing and then arrives
     * as null, and info defaults to "". Answers whose seq has no entry, because none was
     * registered or it was already failed, are dropped.
     */
    public void onLine(JsonObject json) {
        if (json.has("seq")) {
            Reply reply = replies.remove(json.get("seq").getAsInt());
            if (reply != null) {
                reply.onReply(json.get("code").getAsInt(), json.get("data"), str(json, "info"));
            }
        } else {
            event(str(json, "cmd"), json);
        }
    }

    /**
     * Hands data (parsed into type when given) to onSuccess, or the numeric code as text to onError.
     */
    public Reply result(final QDResultCallBack callBack, final Type type) {
        // A null callBack drops the answer. Errors pass only the code, so code 7 reaches onError
        // as "7" and the server's info text is not passed on; with a null type, onSuccess gets the
        // raw JsonElement.
        return new Reply() {
            @Override
            public void onReply(int code, JsonElement data, String info) {
                if (callBack == null) {
                    return;
                }
                if (code == 0) {
                    callBack.onSuccess(type == null ? data : QDGson.getGson().fromJson(data, type));
                } else {
                    callBack.onError(String.valueOf(code));
                }
            }
        };
    }

    /**
     * Takes alternating keys and values: args("id", "g1", "count", 3) gives {"id":"g1","count":3}.
     * Values go through QDGson's toJsonTree, so lists, JsonElements and beans such as QDMessage
     * are embedded as JSON, and a null value becomes JSON null. An odd number of arguments throws
     * ArrayIndexOutOfBoundsException.
     */
    public static JsonObject args(Object... kv) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            json.add((String) kv[i], QDGson.getGson().toJsonTree(kv[i + 1]));
        }
        return json;
    }

    /**
     * Gives "" for a missing key or JSON null; getAsString throws for an object or array value.
     */
    public static String str(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
    }

    // ---- login ----

    public void login(String account, String pwdOrToken, QDLoginCallBack callBack) {
        // The callback is registered with QDLoginCallBackManager, which reports success or
        // failure; doLogin itself gets no callback here.
        QDLoginCallBackManager.getInstance().addCallBack(callBack);
        QDSystemOption option = QDClient.getInstance().getOption();
        // reload() without an option passes the login token.
        doLogin(account, pwdOrToken, option != null ? option.getLoginFlag() : 4, null);
    }

    public void autoLogin(String token, QDResultCallBack callBack) {
        // Uses the saved account with loginFlag 4, so token is sent as given; callBack gets the
        // login data, or the error code as text.
        doLogin(QDLoginInfo.getInstance().getAccount(), token, 4, callBack);
    }

    /**
     * loginFlag 0 password (sent encrypted), 2 SMS code (account is the mobile), 4 login token. The options that
     * the screens set (domain, entry, push type and id, web token) go with it.
     */
    public void doLogin(String account, String password, int loginFlag, final QDResultCallBack callBack) {
        // online drops at once, and the close task is queued on io before request's task. The old
        // socket is therefore gone when the login command runs, and since writer is null, connect
        // opens a fresh one.
        online = false;
        io.execute(new Runnable() {
            @Override
            public void run() {
                close();
            }
        });
        QDSystemOption option = QDClient.getInstance().getOption();
        if (option == null) {
            option = new QDSystemOption();
        }
        // Only flag 0 encrypts the secret through QDAES256; time is local milliseconds, and option
        // fields left null go out as JSON null.
        request("login", args("account", account, "password", loginFlag == 0 ? QDAES256.encryptPwd(password) : password,
                "loginFlag", loginFlag, "time", System.currentTimeMillis(), "domain", option.getDomain(),
                "entry", option.isEntry(), "pushType", option.getPushType(), "pushId", option.getPushId(),
                "webToken", option.isWebToken()), new Reply() {
            @Override
            public void onReply(int code, JsonElement data, String info) {
                // Failure reaches both the optional callBack, as the code text, and the login
                // managers with code and info; nothing in QDLoginInfo changes.
                if (code != 0) {
                    if (callBack != null) {
                        callBack.onError(String.valueOf(code));
                    }
                    QDLoginCallBackManager.getInstance().onLoginFailed(code, info);
                    return;
                }
                // The reply must carry sex and offsetTime, which are read without a default; every
                // other field falls back to "" through str.
                JsonObject loginData = data.getAsJsonObject();
                QDLoginInfo loginInfo = QDLoginInfo.getInstance();
                loginInfo.setAccount(str(loginData, "account"));
                loginInfo.setUserId(str(loginData, "userId"));
                loginInfo.setUserName(str(loginData, "userName"));
                loginInfo.setUserIcon(str(loginData, "userIcon"));
                loginInfo.setIntro(str(loginData, "intro"));
                loginInfo.setSex(loginData.get("sex").getAsInt());
                loginInfo.setOwnDeptInfo(str(loginData, "ownDeptInfo"));
                loginInfo.setLevelInfo(str(loginData, "levelInfo"));
                loginInfo.setScname(str(loginData, "scname"));
                loginInfo.setLoginToken(str(loginData, "loginToken"));
                loginInfo.setSessionId(str(loginData, "sessionId"));
                loginInfo.setSsid(str(loginData, "ssid"));
                loginInfo.setVerifyToken(str(loginData, "verifyToken"));
                loginInfo.setOffsetTime(loginData.get("offsetTime").getAsLong());
                loginInfo.setWebApiServer(str(loginData, "webApiServer"));
                loginInfo.setWebFileServer(str(loginData, "webFileServer"));
                loginInfo.setMediaServer(str(loginData, "mediaServer"));
                loginInfo.setExtServer(str(loginData, "extServer"));
                loginInfo.setConfig(str(loginData, "config"));
                loginInfo.setLogin(true);
                // Everything is saved and online is set before any listener hears of success, so
                // listeners already see the new user and servers.
                loginInfo.save();
                online = true;
                // The web API server may have changed: rebuild Retrofit and the managers' services.
                QDHttpUtil.getInstance().reset();
                if (callBack != null) {
                    callBack.onSuccess(loginData);
                }
                QDLoginCallBackManager.getInstance().onLoginSuccess();
                // sync makes blocking HTTP calls, so it runs on the work executor rather than the
                // main thread.
                work.execute(new Runnable() {
                    @Override
                    public void run() {
                        sync();
                    }
                });
            }
        });
    }

    /**
     * After login: friends, groups, then conversations through QDSelfManager, which goes on to the
     * resources and onComplete.
     */
    public void sync() {
        // Each step logs and swallows its own failure, so conversations are still loaded when
        // friends or groups fail; a status other than 1 leaves the stored groups as they were.
        process("onLoadingFriend");
        loadFriends();
        process("onLoadingGroup");
        try {
            Gson gson = QDGson.getGson();
            QDBaseEntity entity = QDHttpUtil.getInstance().getRetrofit().create(QDGroupService.class)
                    .loadAllGroup(QDLoginInfo.getInstance().getUserId()).blockingFirst();
            if (entity.getStatus() == 1) {
                List<QDGroup> groups = new ArrayList<>();
                for (JsonElement element : entity.getData().getAsJsonArray()) {
                    QDGroup group = gson.fromJson(element, QDGroup.class);
                    // Members come from each group's members array and get the group's id before
                    // that group's stored members are replaced.
                    List<QDGroupMember> members = gson.fromJson(element.getAsJsonObject().get("members"), QDGroupManager.MEMBERS);
                    for (QDGroupMember member : members) {
                        member.setGroupId(group.getId());
                    }
                    QDGroupMemberDao.getInstance().deleteMembersByGroupId(group.getId());
                    QDGroupMemberDao.getInstance().insertMemberList(members);
                    groups.add(group);
                }
                // The group table is cleared only after every element has parsed, so a parse error
                // leaves the old groups in place.
                QDGroupDao.getInstance().deleteTable();
                QDGroupDao.getInstance().insertGroupList(groups);
            }
        } catch (Exception e) {
            QDLog.e(TAG, "load groups", e);
        }
        // Posted to the main thread, so the conversation step starts there.
        handler.post(new Runnable() {
            @Override
            public void run() {
                QDLoginCallBackManager.getInstance().onProcess("onLoadingConversation");
                QDSelfManager.getInstance().getConversation();
            }
        });
    }

    /**
     * Replaces the stored friends with the server's list (work thread).
     */
    public void loadFriends() {
        // Blocks on Retrofit's blockingFirst, so callers run it on the work thread; a status other
        // than 1, or any exception, keeps the stored friends unchanged.
        try {
            QDBaseEntity entity = QDHttpUtil.getInstance().getRetrofit().create(QDFriendService.class)
                    .loadAllFriend(QDLoginInfo.getInstance().getUserId()).blockingFirst();
            if (entity.getStatus() == 1) {
                List<QDFriend> friends = QDGson.getGson().fromJson(entity.getData(), QDFriendManager.FRIENDS);
                QDFriendDao.getInstance().deleteTable();
                QDFriendDao.getInstance().insertFriendList(friends);
            }
        } catch (Exception e) {
            QDLog.e(TAG, "load friends", e);
        }
    }

    /**
     * Posts, so onProcess reaches listeners on the main thread even when called from sync.
     */
    public void process(final String flag) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                QDLoginCallBackManager.getInstance().onProcess(flag);
            }
        });
    }

    public boolean isOnline() {
        // Needs both: after close() the socket is null and this returns false even if online is
        // still true.
        return online && socket != null;
    }

    /**
     * Logs out on the server (or just locally when offline), then broadcasts QDClient.RECEIVER_LOGIN_OUT.
     */
    public void signOut() {
        // The reply also runs on any error code, including ERROR_CONNECT, so the local sign-out
        // happens even when the request cannot be sent. Only the login flag is cleared and saved,
        // while the account and tokens stay stored, and setPackage keeps the broadcast inside this
        // app.
        request("signOut", null, new Reply() {
            @Override
            public void onReply(int code, JsonElement data, String info) {
                online = false;
                io.execute(new Runnable() {
                    @Override
                    public void run() {
                        close();
                    }
                });
                QDLoginInfo.getInstance().setLogin(false);
                QDLoginInfo.getInstance().save();
                android.content.Context context = QDClient.getInstance().getContext();
                context.sendBroadcast(new Intent(QDClient.RECEIVER_LOGIN_OUT).setPackage(context.getPackageName()));
            }
        });
    }

    public void fetchOfflineMessage() {
        // No Reply is registered, so the answer to this seq is dropped in onLine.
        request("fetchOfflineMessage", null, null);
    }

    public void sendDataToServer(JsonObject data, QDResultCallBack callBack) {
        // The command name is taken from data's own cmd key, and a deep copy is sent because
        // request writes cmd and seq into its args.
        request(str(data, "cmd"), data.deepCopy(), result(callBack, null));
    }

    public void scanCodeSuccess(String uuid) {
        request("scanCodeSuccess", args("uuid", uuid), null);
    }

    public void getAccountDevice(QDResultCallBack callBack) {
        request("getAccountDevice", null, result(callBack, null));
    }

    public void getMobileCode(String mobile, QDResultCallBack callBack) {
        // One of the two commands that open a connection when none exists, so it works before
        // login.
        request("getMobileCode", args("mobile", mobile), result(callBack, null));
    }

    public void setBadge(int badge) {
        request("setBadge", args("count", badge), null);
    }

    public void getBadWord() {
        request("getBadWord", null, new Reply() {
            @Override
            public void onReply(int code, JsonElement data, String info) {
                if (code == 0) {
                    // Each word is added with the value 1 to QDBadWordUtil.badWords; nothing is
                    // cleared first, so earlier words stay, and a failed answer changes nothing.
                    for (JsonElement word : data.getAsJsonArray()) {
                        QDBadWordUtil.badWords.put(word.getAsString(), 1);
                    }
                }
            }
        });
    }

    // ---- users, presence, org ----

    public void getUserInfo(String uid) {
        getUserInfo(Collections.singletonList(uid));
    }

    /**
     * Each returned user is stored and reported on its own; an error code is ignored without
     * notifying anyone.
     */
    public void getUserInfo(List<String> uids) {
        request("getUserInfo", args("ids", uids), new Reply() {
            @Override
            public void onReply(int code, JsonElement data, String info) {
                if (code != 0) {
                    return;
                }
                for (JsonElement element : data.getAsJsonArray()) {
                    QDUser user = QDGson.getGson().fromJson(element, QDUser.class);
                    QDUserDao.getInstance().insertUser(user);
                    QDUserInfoCallBackManager.getInstance().onGetUserInfo(user);
                }
            }
        });
    }

    public void subscribeUserStatus(String uid) {
        subscribeUserStatus(Collections.singletonList(uid));
    }

    public void subscribeUserStatus(List<String> uids) {
        request("subscribeUserStatus", args("ids", uids), new Reply() {
            @Override
            public void onReply(int code, JsonElement data, String info) {
                if (code != 0) {
                    return;
                }
                // data maps each account to its status number, and each entry goes through
                // setUserStatus, so listeners hear of every one.
                for (Map.Entry<String, JsonElement> entry : data.getAsJsonObject().entrySet()) {
                    setUserStatus(entry.getKey(), entry.getValue().getAsInt());
                }
            }
        });
    }

    public void cancelSubscribeStatus(String uid) {
        // Leaves the last status in userStatus, so getUserStatus keeps returning it after the
        // unsubscribe.
        request("cancelSubscribeStatus", args("ids", Collections.singletonList(uid)), null);
    }

    /**
     * The last known presence: 1 online, 0 offline or unknown.
     */
    public int getUserStatus(String userId) {
        Integer status = userStatus.get(userId);
        return status == null ? 0 : status;
    }

    /**
     * Shared by the subscribe answer and the userStatusChange event; it stores before notifying,
     * so listeners calling getUserStatus see the new value.
     */
    public void setUserStatus(String account, int status) {
        userStatus.put(account, status);
        QDUserInfoCallBackManager.getInstance().onUserStatusChange(account, status);
    }

    public void getCompanyInfo(String cid, QDResultCallBack callBack) {
        getRelations("getCompanyInfo", cid, callBack);
    }

    public void getDeptInfo(String did, QDResultCallBack callBack) {
        getRelations("getDeptInfo", did, callBack);
    }

    /**
     * The children of a company or department, stored in QDRelationDao and handed on as List<QDRelation>.
     */
    public void getRelations(String cmd, final String id, final QDResultCallBack callBack) {
        // callBack must be non-null here, unlike with result(). The list is stored under the
        // parent id before onSuccess, so a listener reading QDRelationDao already sees it.
        request(cmd, args("id", id), new Reply() {
            @Override
            public void onReply(int code, JsonElement data, String info) {
                if (code != 0) {
                    callBack.onError(String.valueOf(code));
                    return;
                }
                List<QDRelation> relations = QDGson.getGson().fromJson(data, new TypeToken<List<QDRelation>>(){}.getType());
                QDRelationDao.getInstance().insertRelationList(id, relations);
                callBack.onSuccess(relations);
            }
        });
    }

    // ---- message construction ----

    /**
     * A new outgoing message to a person (ctype 0, 3, 4) or a group (ctype 1), time in µs with the server
     * offset; not stored.
     */
    public QDMessage message(String id, String name, int ctype, String type, String subject) {
        // createTime is in microseconds on the server's clock, computed as
        // (System.currentTimeMillis() + offsetTime) * 1000; a local 5,000 ms with an offset of 200
        // ms gives 5,200,000. The text fields start as "" rather than null.
        QDLoginInfo info = QDLoginInfo.getInstance();
        QDMessage message = new QDMessage();
        message.setMsgId(QDUtil.newGuid());
        message.setType(type);
        message.setCtype(ctype);
        message.setSubject(subject);
        message.setText("");
        message.setContent("");
        message.setExtData("");
        message.setFileInfo("");
        message.setIsRead(1);
        message.setFileStatus(1);
        message.setCreateTime((System.currentTimeMillis() + info.getOffsetTime()) * 1000L);
        message.setSenderAccount(info.getUserId());
        message.setSenderName(info.getUserName());
        message.setGroupId(ctype == 1 ? id : "");
        message.setGroupName(ctype == 1 ? name : "");
        message.setReceiverAccount(ctype == 1 ? "" : id);
        message.setReceiverName(ctype == 1 ? "" : name);
        return message;
    }

    /**
     * For a group it is the group id; otherwise direction 0 gives the receiver and any other
     * direction the sender, so a message from A to me yields A.
     */
    public static String chatId(QDMessage message) {
        return message.getCtype() == 1 ? message.getGroupId() : message.getDirection() == 0 ? message.getReceiverAccount() : message.getSenderAccount();
    }

    public static String chatName(QDMessage message) {
        return message.getCtype() == 1 ? message.getGroupName() : message.getDirection() == 0 ? message.getReceiverName() : message.getSenderName();
    }

    /**
     * Stores the message and puts it at the head of its conversation.
     */
    public QDMessage save(QDMessage message) {
        QDMessageDao.getInstance().insertMessage(message);
        replaceSession(message, chatId(message), chatName(message));
        return message;
    }

    public QDMessage text(String id, String name, int ctype, String text) {
        QDMessage message = message(id, name, ctype, "text", text);
        message.setText(text);
        return message;
    }

    /**
     * A local file to upload (fileStatus 0); its name, size and duration go into fileInfo.
     */
    public QDMessage file(QDMessage message, String path, long duration) {
        // File.length() is 0 for a missing path, so a wrong path gives size 0 rather than an
        // error; duration is cut to int.
        File file = new File(path);
        QDFileBody body = new QDFileBody();
        body.setName(file.getName());
        body.setSize(file.length());
        body.setDuration((int) duration);
        message.setFilePath(path);
        message.setFileInfo(body.toString());
        message.setFileStatus(0);
        return message;
    }

    public QDMessage location(String id, String name, int ctype, double latitude, double longitude, String title, String address, String subject) {
        QDMessage message = message(id, name, ctype, "location", subject);
        // The content keys are title, addr, latitude and longitude, and the message is stored at
        // once.
        message.setContent(args("title", title, "addr", address, "latitude", latitude, "longitude", longitude).toString());
        return save(message);
    }

    /**
     * A sticker as the emoji panel hands it (its picture's url, then its text): content {url, text}, which the
     * bubble and the saved stickers read.
     */
    public QDMessage emots(String id, String name, int ctype, String url, String text) {
        QDMessage message = message(id, name, ctype, "emots", text);
        message.setText(text);
        message.setContent(args("url", url, "text", text).toString());
        return save(message);
    }

    public QDMessage custom(String id, String name, int ctype, String json, String subject) {
        QDMessage message = message(id, name, ctype, "custom", subject);
        // subject serves as both text and subject, and json goes into extData as given.
        message.setText(subject);
        message.setExtData(json);
        return save(message);
    }

    public QDMessage video(String id, String name, int ctype, String subject, String path, String thumb, long duration) {
        QDMessage message = file(message(id, name, ctype, "video", subject), path, duration);
        message.setThumbPath(thumb);
        return save(message);
    }

    /**
     * No recipient and not stored: only the text and the default fields are set.
     */
    public QDMessage createTextMessage(String content) {
        return text("", "", 0, content);
    }

    public QDMessage createTextMessage(String id, String name, String text) {
        return save(text(id, name, 0, text));
    }

    public QDMessage createGTextMessage(String id, String name, String text) {
        return save(text(id, name, 1, text));
    }

    public QDMessage createSecretTextMessage(String id, String name, String text) {
        return save(text(id, name, 4, text));
    }

    /**
     * A text the receiver must confirm (flag 4).
     */
    public QDMessage createSignMessage(String id, String name, String text) {
        QDMessage message = text(id, name, 0, text);
        message.setFlag(4);
        return save(message);
    }

    /**
     * The confirmation of a sign message, sent to its sender with {type: msg_confirmed, data: {msgid}} in
     * extData; not stored.
     */
    public QDMessage createConfirmedMessage(String id, String name, String json) {
        QDMessage message = message(id, name, 0, "confirmed", "");
        message.setExtData(json);
        return message;
    }

    public QDMessage createLocationMessage(String id, String name, double latitude, double longitude, String title, String address, String subject) {
        return location(id, name, 0, latitude, longitude, title, address, subject);
    }

    public QDMessage createGLocationMessage(String id, String name, double latitude, double longitude, String title, String address, String subject) {
        return location(id, name, 1, latitude, longitude, title, address, subject);
    }

    /**
     * type "image" or "file".
     */
    public QDMessage createFileMessage(String id, String name, String type, String subject, String path) {
        return save(file(message(id, name, 0, type, subject), path, 0));
    }

    public QDMessage createGFileMessage(String id, String name, String type, String subject, String path) {
        return save(file(message(id, name, 1, type, subject), path, 0));
    }

    public QDMessage createSecretFileMessage(String id, String name, String type, String subject, String path) {
        return save(file(message(id, name, 4, type, subject), path, 0));
    }

    /**
     * A file already uploaded (body from the server).
     */
    public QDMessage createFileMessage(String id, String name, String type, String localFile, QDFileBody body) {
        // The server's file body is used as given; fileStatus stays at the 1 that message() sets.
        QDMessage message = message(id, name, 0, type, "");
        message.setFilePath(localFile);
        message.setFileInfo(body.toString());
        return save(message);
    }

    public QDMessage createGFileMessage(String id, String name, String type, String localFile, QDFileBody body) {
        QDMessage message = message(id, name, 1, type, "");
        message.setFilePath(localFile);
        message.setFileInfo(body.toString());
        return save(message);
    }

    public QDMessage createAudioMessage(String id, String name, String subject, String path, long duration) {
        return save(file(message(id, name, 0, "audio", subject), path, duration));
    }

    public QDMessage createGAudioMessage(String id, String name, String subject, String path, long duration) {
        return save(file(message(id, name, 1, "audio", subject), path, duration));
    }

    public QDMessage createSecretAudioMessage(String id, String name, String subject, String path, long duration) {
        return save(file(message(id, name, 4, "audio", subject), path, duration));
    }

    public QDMessage createVideoMessage(String id, String name, String subject, String path, String thumb, long duration) {
        return video(id, name, 0, subject, path, thumb, duration);
    }

    public QDMessage createGVideoMessage(String id, String name, String subject, String path, String thumb, long duration) {
        return video(id, name, 1, subject, path, thumb, duration);
    }

    public QDMessage createSecretVideoMessage(String id, String name, String subject, String path, String thumb, long duration) {
        return video(id, name, 4, subject, path, thumb, duration);
    }

    /**
     * The third argument becomes the sticker's url and the fourth its text, in emots' order,
     * whatever the parameter names say.
     */
    public QDMessage createEmotsMessage(String id, String name, String text, String path) {
        return emots(id, name, 0, text, path);
    }

    public QDMessage createGEmotsMessage(String id, String name, String text, String path) {
        return emots(id, name, 1, text, path);
    }

    public QDMessage createCustomMessage(String id, String name, String json, String subject) {
        return custom(id, name, 0, json, subject);
    }

    public QDMessage createGCustomMessage(String id, String name, String json, String subject) {
        return custom(id, name, 1, json, subject);
    }

    /**
     * A group text mentioning people: extData {"at":[{userid, username, start_position, length}]}.
     */
    public QDMessage createGAtMessage(String id, String name, String text, QDAtClickSpan[] spans) {
        QDMessage message = text(id, name, 1, text);
        JsonArray at = new JsonArray();
        // Each span adds {userid, username, start_position, length}; receive later finds me in
        // this compact JSON by searching for "userid":"<my id>".
        for (QDAtClickSpan span : spans) {
            at.add(args("userid", span.getUserId(), "username", span.getUserName(), "start_position", span.getStartIndex(), "length", span.getLength()));
        }
        message.setExtData(args("at", at).toString());
        return save(message);
    }

    /**
     * A merged forward of records: content is the JSON list of them (type, text, content, file, senderid,
     * sendername, avatar, senddate), text the title (the group's name or the senders') and one line per
     * record. Not stored: forwardMessage addresses it.
     */
    public QDMessage createMergeMessage(List<QDMessage> records, boolean isGroup) {
        // names is a LinkedHashSet, so each sender appears once in first-seen order: records from
        // A, B, A give "A, B" followed by three lines. For a group the first record's group name
        // is used instead, and an empty list yields an empty title. A non-empty fileInfo must be
        // valid JSON or parsing throws.
        QDMessage merged = message("", "", 0, "mergeforward", "");
        JsonArray list = new JsonArray();
        Set<String> names = new LinkedHashSet<>();
        StringBuilder lines = new StringBuilder();
        for (QDMessage record : records) {
            list.add(args("type", record.getType(), "text", record.getText(), "content", record.getContent(),
                    "file", TextUtils.isEmpty(record.getFileInfo()) ? new JsonObject() : JsonParser.parseString(record.getFileInfo()),
                    "senderid", record.getSenderAccount(), "sendername", record.getSenderName(), "avatar", "", "senddate", record.getCreateTime()));
            names.add(record.getSenderName());
            lines.append("\n").append(record.getSenderName()).append(": ").append("text".equals(record.getType()) ? record.getText() : record.getSubject());
        }
        merged.setContent(list.toString());
        merged.setText((isGroup && !records.isEmpty() ? records.get(0).getGroupName() : TextUtils.join(", ", names)) + lines);
        return merged;
    }

    /**
     * A local notify row of a command sent by me, e.g. "shake"; content {"optype": cmd}.
     */
    public QDMessage createCmdMessage(String id, String name, String cmd, int ctype) {
        // Stored with insertMessage only, not save, so the conversation row is neither created nor
        // moved.
        QDMessage message = message(id, name, ctype, "notify", "");
        message.setContent(args("optype", cmd).toString());
        message.setStatus(1);
        QDMessageDao.getInstance().insertMessage(message);
        return message;
    }

    /**
     * The local record of a finished call with peer ("netvideo" or "netaudio", content the duration text);
     * outgoing false makes the peer its sender.
     */
    public QDMessage createAvMessage(String peerId, String peerName, String peerAvatar, String content, boolean isVideo, boolean outgoing) {
        // For an incoming call, sender and receiver are swapped and direction is set to 1 before
        // save, so chatId still resolves to the peer and that conversation gets the peer's avatar.
        QDMessage message = message(peerId, peerName, 0, isVideo ? "netvideo" : "netaudio", content);
        message.setText(content);
        message.setContent(content);
        message.setStatus(1);
        if (!outgoing) {
            message.setDirection(1);
            message.setSenderAccount(peerId);
            message.setSenderName(peerName);
            message.setReceiverAccount(QDLoginInfo.getInstance().getUserId());
            message.setReceiverName(QDLoginInfo.getInstance().getUserName());
        }
        save(message);
        QDSessionDao.getInstance().updateSessionIcon(peerId, peerAvatar);
        return message;
    }

    /**
     * A copy of msg, from me to the target, stored there.
     */
    public QDMessage forwardMessage(String id, String name, boolean isGroup, QDMessage msg) {
        // Gets a new msgId and time from message(). ctype is only 0 or 1, so a secret original is
        // forwarded as a normal message, and the copied paths point at the same local files.
        QDMessage message = message(id, name, isGroup ? 1 : 0, msg.getType(), msg.getSubject());
        message.setText(msg.getText());
        message.setContent(msg.getContent());
        message.setExtData(msg.getExtData());
        message.setFileInfo(msg.getFileInfo());
        message.setFilePath(msg.getFilePath());
        message.setThumbPath(msg.getThumbPath());
        return save(message);
    }

    /**
     * Stores id sid with uid as its name and the current local time in microseconds, without the
     * server offset that message() applies.
     */
    public QDSession createSession(String uid, String sid, int type) {
        QDSession session = new QDSession();
        session.setId(sid);
        session.setName(uid);
        session.setType(type);
        session.setCreateTime(System.currentTimeMillis() * 1000L);
        QDSessionDao.getInstance().insertSession(session);
        return session;
    }

    /**
     * Puts an outgoing message at the head of its conversation.
     */
    public void replaceSession(QDMessage message, String id, String name) {
        // incoming is false, so the conversation name is always overwritten and no unread count is
        // added.
        session(message, id, name, false);
    }

    /**
     * Conversation types: 0 single, 1 secret ("secret_" + account), 2 group, 3 app, 4 official account (an app
     * message whose card, the Base64 extData, names its account as acc_id). An incoming message
     * counts as unread unless its chat is the one open (QDClient.getDoNotRemindId); it keeps the name of an
     * existing conversation.
     */
    public void session(QDMessage message, String chatId, String name, boolean incoming) {
        // Maps ctype to conversation type: 1 gives 2, 4 gives 1 under the secret_ id, and any
        // other ctype is copied. A ctype of 3 then becomes 4 when the decoded extData contains
        // "acc_id". For example, an incoming secret message from A is stored under secret_A as
        // type 1, and its point rises by 1 unless A is the open chat.
        String id = message.getCtype() == 4 ? "secret_" + chatId : chatId;
        QDSession session = QDSessionDao.getInstance().getSessionById(id);
        if (session == null) {
            session = new QDSession();
            session.setId(id);
        }
        if (session.getName() == null || !incoming) {
            session.setName(name);
        }
        session.setType(message.getCtype() == 1 ? 2 : message.getCtype() == 4 ? 1 : message.getCtype());
        if (message.getCtype() == 3 && message.getExtData() != null && QDUtil.decodeString(message.getExtData()).contains("\"acc_id\"")) {
            session.setType(4);
        }
        // Text messages show their text as the preview and everything else its subject; createTime
        // moves the conversation to the message's time.
        session.setSubject("text".equals(message.getType()) ? message.getText() : message.getSubject());
        session.setCreateTime(message.getCreateTime());
        if (incoming && !chatId.equals(QDClient.getInstance().getDoNotRemindId())) {
            session.setPoint(session.getPoint() + 1);
        }
        QDSessionDao.getInstance().insertSession(session);
    }

    /**
     * Deletes locally first and tells the server without waiting, so the row is gone even if the
     * request fails.
     */
    public void deleteConversation(String id) {
        QDSessionDao.getInstance().deleteSessionById(id);
        request("deleteConversation", args("id", id), null);
    }

    // ---- sending and message operations ----

    public void sendMessage(QDMessage message, QDResultCallBack callBack) {
        send("sendMessage", message, QDResponseMSG.class, callBack);
    }

    public void sendGMessage(QDMessage message, QDResultCallBack callBack) {
        send("sendGMessage", message, QDResponseGMSG.class, callBack);
    }

    public void sendSecretMessage(QDMessage message, QDResultCallBack callBack) {
        send("sendSecretMessage", message, QDResponseMSG.class, callBack);
    }

    /**
     * Status goes back to 0 first; ctype 1 resends as a group message, 4 as a secret message, and
     * every other ctype through sendMessage.
     */
    public void resendMessage(QDMessage message, QDResultCallBack callBack) {
        message.setStatus(0);
        if (message.getCtype() == 1) {
            sendGMessage(message, callBack);
        } else if (message.getCtype() == 4) {
            sendSecretMessage(message, callBack);
        } else {
            sendMessage(message, callBack);
        }
    }

    /**
     * On the ack the message gets status 1, the server's time, msgNum and cid (status 2 on failure) and its
     * stored row, if any, is updated; the callback then gets QDResponseMSG / QDResponseGMSG.
     */
    public void send(String cmd, final QDMessage message, final Class<?> ack, final QDResultCallBack callBack) {
        // The whole QDMessage is sent under msg, and callBack must be non-null. The stored check
        // decides whether the row is updated, so an unsaved message such as
        // createTextMessage(content) changes only in memory. The receipt must carry msgNum and
        // either sendDate or createDate, and sendDate wins when both exist.
        request(cmd, args("msg", message), new Reply() {
            @Override
            public void onReply(int code, JsonElement data, String info) {
                boolean stored = QDMessageDao.getInstance().getMessageByMsgId(message.getMsgId()) != null;
                if (code != 0) {
                    message.setStatus(2);
                    if (stored) {
                        QDMessageDao.getInstance().updateMessage(message);
                    }
                    callBack.onError(String.valueOf(code));
                    return;
                }
                JsonObject receipt = data.getAsJsonObject();
                message.setStatus(1);
                message.setMsgNum(receipt.get("msgNum").getAsLong());
                message.setCreateTime(receipt.has("sendDate") ? receipt.get("sendDate").getAsLong() : receipt.get("createDate").getAsLong());
                if (receipt.has("cid")) {
                    message.setCid(str(receipt, "cid"));
                }
                if (stored) {
                    QDMessageDao.getInstance().updateMessage(message);
                }
                callBack.onSuccess(QDGson.getGson().fromJson(receipt, ack));
            }
        });
    }

    /**
     * Revokes my message; it stays as a "cancel" row.
     */
    public void revokeMessage(final QDMessage message, final QDResultCallBack callBack) {
        // The local row becomes a cancel row only after the server accepts; the callback gets the
        // answer in either case through result().
        request("revokeMessage", args("msg", message), new Reply() {
            @Override
            public void onReply(int code, JsonElement data, String info) {
                if (code == 0) {
                    cancel(message.getMsgId());
                }
                result(callBack, null).onReply(code, data, info);
            }
        });
    }

    /**
     * cancelTime is local milliseconds, unlike createTime's microseconds; an unknown msgId does
     * nothing.
     */
    public void cancel(String msgId) {
        QDMessage message = QDMessageDao.getInstance().getMessageByMsgId(msgId);
        if (message != null) {
            message.setType("cancel");
            message.setCancelTime(System.currentTimeMillis());
            QDMessageDao.getInstance().updateMessage(message);
        }
    }

    /**
     * The local row is deleted only on success; the callback hears of the answer either way.
     */
    public void dropGroupMessage(final QDMessage message, final QDResultCallBack callBack) {
        request("dropGroupMessage", args("msg", message), new Reply() {
            @Override
            public void onReply(int code, JsonElement data, String info) {
                if (code == 0) {
                    QDMessageDao.getInstance().deleteMessageByMsgId(message.getMsgId());
                }
                result(callBack, null).onReply(code, data, info);
            }
        });
    }

    /**
     * Tells the sender that I read up to this message (its msgNum).
     */
    public void setMsgRead(QDMessage message) {
        request("setMsgRead", args("msg", message), null);
    }

    public void setGMsgRead(QDMessage message) {
        request("setGMsgRead", args("msg", message), null);
    }

    public void getMsgReadStatus(QDMessage message, QDResultCallBack callBack) {
        request("getMsgReadStatus", args("msg", message), result(callBack, null));
    }

    /**
     * "Typing" to the chat, at most once in 3 s.
     */
    public void sendWritingCmd(String chatId, String chatName) {
        // One timer covers all chats: a call at 0 ms sends, one at 2,500 ms is dropped and one at
        // 3,100 ms sends again, even if the later call is for another chat.
        long now = System.currentTimeMillis();
        if (now - lastWritingTime < 3000) {
            return;
        }
        lastWritingTime = now;
        request("sendWritingCmd", args("to", chatId), null);
    }

    public void sendCmdMessage(String chatId, String chatName, String cmd) {
        request("sendCmdMessage", args("to", chatId, "type", cmd), null);
    }

    /**
     * json: {to, type, subject, format, text, avatar, extdata (encoded), file}; extdata goes on as plain JSON
     * like every message's extData.
     */
    public void sendMuserMsg(String json) {
        // extdata arrives encoded and is replaced by QDUtil.decodeString's result before sending;
        // the rest of json goes on unchanged, and no reply is awaited.
        JsonObject msg = JsonParser.parseString(json).getAsJsonObject();
        if (msg.has("extdata")) {
            msg.addProperty("extdata", QDUtil.decodeString(msg.get("extdata").getAsString()));
        }
        request("sendMuserMsg", args("msg", msg), null);
    }

    public void collectMessage(String record, QDResultCallBack callBack) {
        // record is parsed so the server gets a JSON value, not a quoted string; invalid JSON
        // throws here.
        request("collectMessage", args("record", JsonParser.parseString(record)), result(callBack, null));
    }

    public void deleteCollection(String ids, QDResultCallBack callBack) {
        request("deleteCollection", args("ids", ids), result(callBack, null));
    }

    public void getCollections(QDResultCallBack callBack) {
        // The answer is parsed into List<QDCollectMessage> before onSuccess.
        request("getCollections", null, result(callBack, new TypeToken<List<QDCollectMessage>>(){}.getType()));
    }

    // ---- audio / video ----

    public void avCmd(String to, String cmdName, String body) {
        request("avCmd", args("to", to, "cmdName", cmdName, "body", body), null);
    }

    /**
     * A single call goes to the user's id, otherwise to session; the returned command is built
     * locally and is not stored.
     */
    public QDAVCmd doAVCall(QDUser user, boolean isSingle, String session, String content) {
        QDAVCmd cmd = new QDAVCmd();
        cmd.setCmdName("MeetReq");
        cmd.setBody(content);
        avCmd(isSingle ? user.getId() : session, cmd.getCmdName(), content);
        return cmd;
    }

    public void doAVHangUp(String cmdCode, QDUser user, boolean isSingle, String session) {
        avCmd(isSingle ? user.getId() : session, cmdCode, "");
    }

    public void replyAVCall(QDAVCmd avCmd, String cmdCode, boolean isSingle, String session, int way) {
        // Answers go to session with the original body under cmdCode.
        avCmd(session, cmdCode, avCmd.getBody());
    }

    public void getAVStatus(String chatId, QDResultCallBack callBack) {
        request("getAVStatus", args("chatId", chatId), result(callBack, null));
    }

    // ---- pushed events ----

    /**
     * Stores an incoming message (direction 1, unread, file not downloaded), counts it in its conversation and
     * hands it to the message listeners with its chat id (group id, or the sender's account). A confirmation
     * of my sign message only marks that message confirmed.
     */
    public void receive(QDMessage message) {
        // The confirmation's extData must be JSON of the form {data:{msgid}}. The confirmation
        // itself is not stored, and listeners hear of it even when no local row matches.
        if ("confirmed".equals(message.getType())) {
            String msgId = QDGson.getGson().fromJson(message.getExtData(), JsonObject.class).getAsJsonObject("data").get("msgid").getAsString();
            QDMessage signed = QDMessageDao.getInstance().getMessageByMsgId(msgId);
            if (signed != null) {
                signed.setType("confirmed");
                signed.setFlag(0);
                QDMessageDao.getInstance().updateMessage(signed);
            }
            QDMessageCallBackManager.getInstance().onMessageConfirmed(msgId);
            return;
        }
        // A message of mine made elsewhere (the server's card for a list I started) is one I sent.
        boolean mine = QDLoginInfo.getInstance().getUserId().equals(message.getSenderAccount());
        // My own messages are stored as outgoing and already read.
        message.setDirection(mine ? 0 : 1);
        message.setIsRead(mine ? 1 : 0);
        // An incoming copy starts with fileStatus 3 and no local file or thumbnail path.
        message.setFileStatus(3);
        message.setFilePath(null);
        message.setThumbPath(null);
        if (message.getCtype() == 1) {
            // The substring match relies on the compact JSON that createGAtMessage writes: for my
            // id u1 it looks for "userid":"u1" anywhere in extData.
            message.setIsAtSelf(message.getExtData() != null && message.getExtData().contains("\"userid\":\"" + QDLoginInfo.getInstance().getUserId() + "\"") ? 1 : 0);
        }
        QDMessageDao.getInstance().insertMessage(message);
        if ("notify".equals(message.getType()) && !TextUtils.isEmpty(message.getSourceMsgId())) {
            // A notify naming a source message (a post on a sign-up list) gives that message its new extData.
            QDMessage source = QDMessageDao.getInstance().getMessageByMsgId(message.getSourceMsgId());
            if (source != null) {
                source.setExtData(message.getExtData());
                QDMessageDao.getInstance().updateMessage(source);
            }
        }
        // incoming is !mine, so my own messages made elsewhere neither keep the old conversation
        // name nor raise the unread count.
        session(message, chatId(message), chatName(message), !mine);
        List<QDMessage> list = new ArrayList<>();
        list.add(message);
        QDMessageCallBackManager.getInstance().onReceiveMsg(list, chatId(message));
    }

    /**
     * My sent messages to reader up to msgNum become read (status 3; a secret one also starts its countdown).
     */
    public void markRead(String reader, long msgNum, int ctype) {
        // Selects my sent messages (direction 0, status 1) of this ctype to reader with msgNum up
        // to the given one. With msgNum 7, messages 5, 6 and 7 become status 3 while 8 stays 1,
        // and a secret message's extData1 gets the current time in microseconds.
        List<QDMessage> list = QDMessageDao.getInstance().before("ctype=? AND direction=0 AND status=1 AND receiverAccount=? AND msgNum<=?",
                Long.MAX_VALUE, -1, String.valueOf(ctype), reader, String.valueOf(msgNum));
        for (QDMessage message : list) {
            message.setStatus(3);
            if (ctype == 4) {
                message.setExtData1(String.valueOf(System.currentTimeMillis() * 1000));
            }
            QDMessageDao.getInstance().updateMessage(message);
        }
    }

    /**
     * Dispatches pushed events by cmd; any cmd not listed here falls through to groupEvent with
     * the event's groupId, or "" when it is absent.
     */
    public void event(String cmd, JsonObject event) {
        Gson gson = QDGson.getGson();
        QDMessageCallBackManager messages = QDMessageCallBackManager.getInstance();
        switch (cmd) {
            case "receiveMsg":
                receive(gson.fromJson(event.get("msg"), QDMessage.class));
                break;
            case "notice":
                QDNoticeCallBackManager.getInstance().onNotice(gson.fromJson(event.get("msg"), QDMessage.class));
                break;
            case "messageRead":
                // Plain read receipts only mark ctype 0 messages, so group messages are not
                // touched here.
                markRead(str(event, "id"), event.get("msgNum").getAsLong(), 0);
                messages.onMessageRead(str(event, "id"), event.get("msgNum").getAsLong());
                break;
            case "secretMessageRead":
                markRead(str(event, "id"), event.get("msgNum").getAsLong(), 4);
                messages.onSecretMessageRead(str(event, "id"), event.get("msgNum").getAsLong());
                break;
            case "messageCanceled":
                cancel(str(event, "msgId"));
                messages.onMessageCanceled(str(event, "chatId"), str(event, "msgId"));
                break;
            case "deleteMessage":
                QDMessageDao.getInstance().deleteMessageByMsgId(str(event, "msgId"));
                messages.onDeleteMessage(str(event, "chatId"), str(event, "msgId"));
                break;
            case "cmdMessageRead":
                // A command other than typing (e.g. shake) also shows as a notify row from its sender.
                if (!"writing".equals(str(event, "type"))) {
                    // The notify is built as a message to me and then given the sender's account,
                    // so receive stores it as incoming, counts it in the sender's conversation and
                    // reports it under the sender's id.
                    QDMessage message = message(QDLoginInfo.getInstance().getUserId(), QDLoginInfo.getInstance().getUserName(), 0, "notify", "");
                    message.setSenderAccount(str(event, "from"));
                    message.setSenderName(str(event, "fromName"));
                    message.setContent(args("optype", str(event, "type")).toString());
                    message.setStatus(1);
                    receive(message);
                }
                messages.onCmdMessageRead(str(event, "type"), str(event, "from"));
                break;
            case "messageSetTopOrUnTop":
                messages.onMessageSetTopOrUnTop(str(event, "chatId"));
                break;
            case "userStatusChange":
                setUserStatus(str(event, "account"), event.get("status").getAsInt());
                break;
            case "userInfoChange":
                QDUserInfoCallBackManager.getInstance().onUserInfoChange(str(event, "account"));
                break;
            case "contactRefresh":
                // Friends reload on the work thread, and onRefresh is posted only after the store
                // has been replaced, or left as it was on failure.
                work.execute(new Runnable() {
                    @Override
                    public void run() {
                        loadFriends();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                QDContactCallBackManager.getInstance().onRefresh();
                            }
                        });
                    }
                });
                break;
            case "apply": {
                // The answer to my own request comes back too; only others' requests are listed.
                QDApply apply = gson.fromJson(event.get("apply"), QDApply.class);
                // apply.getId() is compared with my user id; a match is not stored, but onRefresh
                // fires in both cases.
                if (!apply.getId().equals(QDLoginInfo.getInstance().getUserId())) {
                    QDApplyDao.getInstance().insertApply(apply);
                }
                QDContactCallBackManager.getInstance().onRefresh();
                break;
            }
            case "meetingReceive": {
                QDAVCmd avCmd = new QDAVCmd();
                avCmd.setCmdName(str(event, "cmdName"));
                avCmd.setBody(str(event, "body"));
                QDMeetingCallBackManager.getInstance().onMeetingReceive(avCmd);
                break;
            }
            default:
                groupEvent(cmd, str(event, "groupId"), event);
                break;
        }
    }

    /**
     * Group events: the stored group and members are brought up to date before the listeners hear of it.
     */
    public void groupEvent(String cmd, final String gid, JsonObject event) {
        // The group is looked up once before the switch and is null when the group is not stored;
        // gid is "" for events without a groupId.
        Gson gson = QDGson.getGson();
        final QDGroupCallBackManager listeners = QDGroupCallBackManager.getInstance();
        QDGroupMemberDao memberDao = QDGroupMemberDao.getInstance();
        QDGroup group = QDGroupDao.getInstance().getGroupById(gid);
        String me = QDLoginInfo.getInstance().getUserId();
        switch (cmd) {
            case "memberJoined": {
                // Members are stored before the group is checked, so they exist locally even for a
                // group not yet fetched; if getGroupInfo fails, listeners never hear of the join.
                final List<QDGroupMember> members = gson.fromJson(event.get("members"), QDGroupManager.MEMBERS);
                for (QDGroupMember member : members) {
                    member.setGroupId(gid);
                }
                memberDao.insertMemberList(members);
                if (group != null) {
                    listeners.memberJoined(gid, members);
                    break;
                }
                // Added to a group I did not have: fetch it first.
                QDGroupManager.getInstance().getGroupInfo(gid, new QDResultCallBack() {
                    @Override
                    public void onSuccess(Object data) {
                        listeners.memberJoined(gid, members);
                    }

                    @Override
                    public void onError(String error) {
                    }
                });
                break;
            }
            case "memberRemoved": {
                // When my account is among those removed, the group and all its stored members are
                // also deleted.
                List<String> accounts = gson.fromJson(event.get("accounts"), STRINGS);
                for (String account : accounts) {
                    memberDao.deleteMember(gid, account);
                }
                if (accounts.contains(me)) {
                    QDGroupDao.getInstance().deleteGroupById(gid);
                    memberDao.deleteMembersByGroupId(gid);
                }
                listeners.memberRemoved(gid, accounts);
                break;
            }
            case "memberMuteChange": {
                List<String> accounts = gson.fromJson(event.get("accounts"), STRINGS);
                int mute = event.get("mute").getAsInt();
                for (String account : accounts) {
                    // Only members already stored are updated; listeners get the full account list
                    // anyway.
                    QDGroupMember member = memberDao.getMemberByGroupIdAndAccount(gid, account);
                    if (member != null) {
                        member.setIsMute(mute);
                        memberDao.insertMemberList(Collections.singletonList(member));
                    }
                }
                listeners.memberMuteChange(gid, accounts, mute);
                break;
            }
            case "muteChange":
                // Listeners hear of the change even when the group is not stored.
                if (group != null) {
                    group.setIsMute(event.get("mute").getAsInt());
                    QDGroupDao.getInstance().insertGroup(group);
                }
                listeners.muteChange(gid, event.get("mute").getAsInt());
                break;
            case "managerChange":
                setRole(gid, str(event, "account"), event.get("role").getAsInt());
                listeners.managerChange(gid, str(event, "account"), event.get("role").getAsInt());
                break;
            // The old owner is set to 0 before the new one gets 1, so if the owner stays the same
            // the final role is still 1; without a stored group, only the new owner is updated.
            case "ownerChange":
                if (group != null) {
                    setRole(gid, group.getOwner(), 0);
                    group.setOwner(str(event, "ownerId"));
                    QDGroupDao.getInstance().insertGroup(group);
                }
                setRole(gid, str(event, "ownerId"), 1);
                listeners.ownerChange(gid, str(event, "ownerId"));
                break;
            case "updateGroupInfo": {
                // The event's group replaces the stored row as sent, and the conversation with id
                // gid takes its name.
                QDGroup info = gson.fromJson(event.get("group"), QDGroup.class);
                QDGroupDao.getInstance().insertGroup(info);
                QDSessionDao.getInstance().updateSessionNameById(gid, info.getName());
                listeners.updateGroupInfo(gid, info);
                break;
            }
            case "updateNickName": {
                // Missing members are skipped; listeners still get the account and the new
                // nickname.
                QDGroupMember member = memberDao.getMemberByGroupIdAndAccount(gid, str(event, "account"));
                if (member != null) {
                    member.setNickName(str(event, "nickName"));
                    memberDao.insertMemberList(Collections.singletonList(member));
                }
                listeners.updateNickName(gid, str(event, "account"), str(event, "nickName"));
                break;
            }
            default:
                QDLog.d(TAG, "unhandled event " + cmd);
                break;
        }
    }

    /**
     * Writes the role to a stored member only; an unknown member is ignored.
     */
    public void setRole(String gid, String account, int role) {
        QDGroupMember member = QDGroupMemberDao.getInstance().getMemberByGroupIdAndAccount(gid, account);
        if (member != null) {
            member.setRole(role);
            QDGroupMemberDao.getInstance().insertMemberList(Collections.singletonList(member));
        }
    }
}
