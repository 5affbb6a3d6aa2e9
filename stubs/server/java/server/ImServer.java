package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import server.Store.Bad;

import static server.Store.obj;
import static server.Store.s;

/*
 * IM server of the stand-in (not the product's server). The wire format, which QDIMService follows:
 *
 * TCP, UTF-8, one JSON object per line ("\n"), both ways.
 *   request  client -> server  {"cmd":"<command>","seq":<int>, ...arguments}
 *   reply    server -> client  {"cmd":"<command>","seq":<same>,"code":0,"data":<result>}
 *            failure           {"cmd":"<command>","seq":<same>,"code":<error code>,"info":"<text or JSON text>"}
 *   event    server -> client  {"cmd":"<event>", ...fields}                                   (no seq)
 * Before a successful login only login, getMobileCode and ping are answered; others fail with code 301.
 * Messages travel as QDMessage objects (its field names: msgId, type, ctype, senderAccount, senderName,
 * receiverAccount, receiverName, groupId, groupName, subject, text, content, extData, fileInfo, sourceMsgId, flag...);
 * the server sets senderAccount/senderName, senderInfo (JSON text {name,avatar}), msgNum (sequence), cid, createTime
 * (microseconds, rising) and status 1.
 * Events for an offline user (messages, receipts, revokes, deletes, group and contact events) are kept and sent
 * right after the reply to the next login. Times: ms unless named otherwise; create_date/create_time in seconds.
 *
 * Commands (arguments -> data):
 *   ping                                       -> {time}
 *   login {account,password,loginFlag,time?,domain?,entry?,pushType?,pushId?,webToken?}
 *                                              loginFlag 0 password (plain or QDAES256), 4 login token in password,
 *                                              2 SMS code in password with the mobile as account; webToken true: the
 *                                              password is a web token of the sign-in service (GET /stub/sso_token?
 *                                              account=..., stand-in only) issued for the account; the other options
 *                                              are kept with the session (getLoginOptions)
 *                                              -> {userId,userName,userIcon,intro,sex,account,ownDeptInfo,levelInfo,
 *                                                  scname,loginToken,sessionId,ssid,verifyToken,serverTime,offsetTime,
 *                                                  webApiServer,webFileServer,mediaServer,extServer,config (JSON text),user}
 *                                              errors 208 wrong password, info {locked_pwd_curcount,locked_pwd_limitcount};
 *                                              271 locked, info {locked_pwd_unlockrtime} (s); 202 no account; 209 bad
 *                                              token or web token; 210 bad SMS code
 *   getMobileCode {mobile}                     -> {}  (the code is printed to the server log and served by
 *                                                      GET /stub/sms_code?mobile=..., stand-in only)
 *   signOut                                    -> {}
 *   fetchOfflineMessage                        -> {count}, then the kept events
 *   getUserInfo {ids:[..]}                     -> [QDUser]
 *   subscribeUserStatus {ids:[..]}             -> {id:status} (1 online, 0 offline); later userStatusChange events
 *   cancelSubscribeStatus {ids:[..]}           -> {}
 *   getCompanyInfo {id} / getDeptInfo {id}     -> [QDRelation] (type 1 department, 2 user)
 *   sendMessage / sendSecretMessage {msg}      -> {cid,sendDate,msgNum}           (error 230: receiver blocks sender)
 *   sendGMessage {msg}                         -> {createDate,msgNum}             (403 not a member, 240/241 muted)
 *   sendMuserMsg {msg:{to:[ids or {id}],type,subject,format,text,avatar,extdata,file}} -> {count}
 *   setMsgRead {msg}                           -> {}  sender gets messageRead / secretMessageRead {id:reader,msgNum}
 *   setGMsgRead {msg}                          -> {}  (group read list)
 *   getMsgReadStatus {msg}                     -> {read:[{id,name}],unread:[{id,name}]}
 *   revokeMessage {msg}                        -> {}  others get messageCanceled {chatId,msgId,from}
 *   dropGroupMessage {msg}                     -> {}  (owner/manager) members get deleteMessage {chatId,msgId}
 *   sendWritingCmd {to} / sendCmdMessage {to,type} (type e.g. "shake") -> {}  peer gets cmdMessageRead {type,from,fromName}
 *   collectMessage {record} / getCollections / deleteCollection {ids} -> {gid} / [QDCollectMessage] / {}
 *   getAccountDevice -> [{platform,address,login_time}]   getBadWord -> [word]   scanCodeSuccess {uuid} -> {}
 *   setBadge {count} -> {}   deleteConversation {id} -> {}
 *   avCmd {to,cmdName,body} -> {} (to: user or group gets meetingReceive)   getAVStatus {chatId} -> media room or {}
 * Events: receiveMsg {msg}, messageRead, secretMessageRead, messageCanceled, deleteMessage, cmdMessageRead,
 *   messageSetTopOrUnTop {chatId}, userStatusChange {account,status}, userInfoChange {account}, contactRefresh {},
 *   apply {QDApply}, notice {msg}, meetingReceive {cmdName,body}, and the group events named as QDGroupCallBack:
 *   memberJoined {groupId,members:[QDGroupMember]}, memberRemoved {groupId,accounts}, memberMuteChange
 *   {groupId,accounts,mute}, muteChange {groupId,mute}, managerChange {groupId,account,role}, ownerChange
 *   {groupId,ownerId}, updateGroupInfo {groupId,group}, updateNickName {groupId,account,nickName}.
 */
class ImServer {
    final Store st;
    int httpPort;
    ServerSocket ss;
    Thread acceptor;
    final Map<String, List<Conn>> online = new HashMap<>();
    final Map<String, List<JsonObject>> offline = new HashMap<>();
    final Map<String, Set<String>> watchers = new HashMap<>();
    final Map<String, Set<String>> reads = new HashMap<>();
    final Map<String, Integer> fails = new HashMap<>();
    final Map<String, Long> lockedUntil = new HashMap<>();
    long lastTime;

    ImServer(Store st) {
        this.st = st;
        st.im = this;
    }

    void start(int port) throws IOException {
        ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        acceptor = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Conn c = new Conn(ss.accept());
                    Thread r = new Thread(c, "im-conn");
                    r.setDaemon(true);
                    r.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "im-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    void stop() throws IOException {
        ss.close();
        try {
            // The port is free only once the blocked accept has returned, so a restart on it can bind.
            acceptor.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (st) {
            for (List<Conn> l : new ArrayList<>(online.values())) {
                for (Conn c : new ArrayList<>(l)) {
                    c.close();
                }
            }
        }
    }

    class Conn implements Runnable {
        final Socket sock;
        final Writer w;
        String uid;
        long loginTime;
        JsonObject options;

        Conn(Socket sock) throws IOException {
            this.sock = sock;
            w = new OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8);
        }

        public void run() {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    if (line.trim().isEmpty()) {
                        continue;
                    }
                    JsonObject q = JsonParser.parseString(line).getAsJsonObject();
                    JsonObject rep = obj("cmd", s(q, "cmd"));
                    if (q.has("seq")) {
                        rep.add("seq", q.get("seq"));
                    }
                    synchronized (st) {
                        try {
                            rep.addProperty("code", 0);
                            rep.add("data", handle(this, s(q, "cmd"), q));
                            send(rep);
                            if (uid != null && (s(q, "cmd").equals("login") || s(q, "cmd").equals("fetchOfflineMessage"))) {
                                flush(this);
                            }
                        } catch (Bad b) {
                            rep.addProperty("code", b.code);
                            rep.addProperty("info", b.getMessage());
                            rep.remove("data");
                            send(rep);
                        }
                    }
                }
            } catch (Exception e) {
                System.out.println("[im] connection closed: " + e);
            } finally {
                synchronized (st) {
                    logout(this);
                }
                close();
            }
        }

        synchronized void send(JsonObject o) {
            try {
                w.write(o.toString());
                w.write("\n");
                w.flush();
            } catch (IOException ignored) {
            }
        }

        void close() {
            try {
                sock.close();
            } catch (IOException ignored) {
            }
        }
    }

    // ---- delivery ----
    static JsonObject ev(String name, Object... kv) {
        JsonObject o = obj(kv);
        o.addProperty("cmd", name);
        return o;
    }

    /** Sends an event to every connection of uid; keeps it for later when uid is offline and keep is set. */
    void push(String uid, JsonObject ev, boolean keep) {
        List<Conn> l = online.get(uid);
        if (l != null && !l.isEmpty()) {
            for (Conn c : l) {
                c.send(ev);
            }
        } else if (keep) {
            List<JsonObject> q = offline.get(uid);
            if (q == null) {
                offline.put(uid, q = new ArrayList<>());
            }
            q.add(ev);
        }
    }

    void pushAll(Iterable<String> uids, String except, JsonObject ev) {
        for (String u : uids) {
            if (!u.equals(except)) {
                push(u, ev, true);
            }
        }
    }

    void flush(Conn c) {
        List<JsonObject> q = offline.remove(c.uid);
        if (q != null) {
            for (JsonObject e : q) {
                c.send(e);
            }
        }
    }

    boolean isOnline(String uid) {
        List<Conn> l = online.get(uid);
        return l != null && !l.isEmpty();
    }

    void logout(Conn c) {
        if (c.uid == null) {
            return;
        }
        List<Conn> l = online.get(c.uid);
        if (l != null) {
            l.remove(c);
        }
        if (!isOnline(c.uid)) {
            presence(c.uid, 0);
        }
        c.uid = null;
    }

    void presence(String uid, int status) {
        Set<String> w = watchers.get(uid);
        if (w != null) {
            for (String x : w) {
                push(x, ev("userStatusChange", "account", uid, "status", status), false);
            }
        }
    }

    /** Stamps, stores and relays a message from uid; returns the stored message. */
    JsonObject deliver(String uid, String name, JsonObject m, Iterable<String> to) {
        st.msgNum++;
        m.addProperty("senderAccount", uid);
        m.addProperty("senderName", name);
        m.addProperty("msgNum", st.msgNum);
        m.addProperty("cid", "c" + st.msgNum);
        // Strictly rising, so that two messages of one millisecond do not tie.
        lastTime = Math.max(Store.now() * 1000, lastTime + 1);
        m.addProperty("createTime", lastTime);
        m.addProperty("senderInfo", obj("name", name, "avatar", s(st.user(uid), "avatar")).toString());
        m.addProperty("status", 1);
        st.add("messages", "msgId", m);
        pushAll(to, uid, ev("receiveMsg", "msg", m));
        return m;
    }

    /**
     * A server-made message (app session, notify) from "from" to the given users, "from" too when listed (a group notify's
     * operator); fields are more of the message's fields (such as groupName, sourceMsgId).
     */
    JsonObject system(String from, String fromName, int ctype, String groupId, String type, String subject, String content,
                      String extData, Iterable<String> to, Object... fields) {
        JsonObject m = obj("msgId", UUID.randomUUID().toString(), "type", type, "ctype", ctype, "groupId", groupId,
                "subject", subject, "text", subject, "content", content, "extData", extData);
        for (int k = 0; k < fields.length; k += 2) {
            m.addProperty((String) fields[k], String.valueOf(fields[k + 1]));
        }
        deliver(from, fromName, m, new ArrayList<String>());
        pushAll(to, "", ev("receiveMsg", "msg", m));
        return m;
    }

    // ---- commands ----
    JsonElement handle(Conn c, String cmd, JsonObject q) {
        if (c.uid == null && !cmd.equals("login") && !cmd.equals("getMobileCode") && !cmd.equals("ping")) {
            throw new Bad(301, "not logged in");
        }
        JsonObject m = q.has("msg") && q.get("msg").isJsonObject() ? q.getAsJsonObject("msg").deepCopy() : new JsonObject();
        String me = c.uid;
        switch (cmd) {
            case "ping":
                return obj("time", Store.now());
            case "login":
                return login(c, q);
            case "getMobileCode": {
                String mobile = s(q, "mobile");
                if (st.userByLogin(mobile) == null) {
                    throw new Bad(202, "no account with mobile " + mobile);
                }
                String code = String.format("%06d", new Random().nextInt(1000000));
                st.smsCodes.put(mobile, code);
                System.out.println("[stub] SMS code for " + mobile + ": " + code);
                return new JsonObject();
            }
            case "signOut":
                logout(c);
                return new JsonObject();
            case "fetchOfflineMessage": {
                List<JsonObject> l = offline.get(me);
                return obj("count", l == null ? 0 : l.size());
            }
            case "getUserInfo": {
                JsonArray a = new JsonArray();
                for (String id : list(q, "ids")) {
                    JsonObject u = st.user(id);
                    if (u != null) {
                        a.add(st.userJson(u));
                    }
                }
                return a;
            }
            case "subscribeUserStatus": {
                JsonObject r = new JsonObject();
                for (String id : list(q, "ids")) {
                    Set<String> w = watchers.get(id);
                    if (w == null) {
                        watchers.put(id, w = new HashSet<>());
                    }
                    w.add(me);
                    r.addProperty(id, isOnline(id) ? 1 : 0);
                }
                return r;
            }
            case "cancelSubscribeStatus":
                for (String id : list(q, "ids")) {
                    if (watchers.containsKey(id)) {
                        watchers.get(id).remove(me);
                    }
                }
                return new JsonObject();
            case "getCompanyInfo":
            case "getDeptInfo":
                return relations(s(q, "id"), cmd.equals("getCompanyInfo"));
            case "sendMessage":
            case "sendSecretMessage": {
                String to = s(m, "receiverAccount");
                JsonObject ru = st.need("users", to);
                if (ru.has("blocks") && ru.getAsJsonArray("blocks").contains(new com.google.gson.JsonPrimitive(me))) {
                    throw new Bad(230, "the receiver blocks you");
                }
                if (cmd.equals("sendSecretMessage")) {
                    m.addProperty("ctype", 4);
                }
                List<String> t = new ArrayList<>();
                t.add(to);
                deliver(me, st.name(me), m, t);
                return obj("cid", s(m, "cid"), "sendDate", m.get("createTime").getAsLong(), "msgNum", st.msgNum);
            }
            case "sendGMessage": {
                JsonObject g = st.need("groups", s(m, "groupId"));
                if (!st.isMember(g, me)) {
                    throw new Bad(403, "not a member of the group");
                }
                if (Store.i(g, "is_mute") == 1 && !st.isAdmin(g, me)) {
                    throw new Bad(240, "the group is muted");
                }
                if (Store.i(st.members(g).getAsJsonObject(me), "is_mute") == 1) {
                    throw new Bad(241, "you are muted");
                }
                m.addProperty("ctype", 1);
                m.addProperty("groupName", s(g, "name"));
                deliver(me, st.name(me), m, st.memberIds(g));
                if (s(m, "type").equals("file")) {
                    groupFileOf(g, m);
                }
                return obj("createDate", m.get("createTime").getAsLong(), "msgNum", st.msgNum);
            }
            case "sendMuserMsg": {
                JsonObject x = q.get("msg").isJsonObject() ? q.getAsJsonObject("msg") : JsonParser.parseString(s(q, "msg")).getAsJsonObject();
                List<String> to = Store.ids(s(x, "to"));
                for (String id : to) {
                    JsonObject one = obj("msgId", UUID.randomUUID().toString(), "type", s(x, "type"), "ctype", 0,
                            "receiverAccount", id, "receiverName", st.name(id), "subject", s(x, "subject"), "text", s(x, "text"),
                            "extData", s(x, "extdata"), "fileInfo", s(x, "file"));
                    List<String> t = new ArrayList<>();
                    t.add(id);
                    deliver(me, st.name(me), one, t);
                }
                return obj("count", to.size());
            }
            case "setMsgRead": {
                String sender = s(m, "senderAccount");
                long n = m.has("msgNum") ? m.get("msgNum").getAsLong() : 0;
                for (JsonObject x : st.t("messages").values()) {
                    if (sender.equals(s(x, "senderAccount")) && me.equals(s(x, "receiverAccount")) && x.get("msgNum").getAsLong() <= n) {
                        x.addProperty("status", 3);
                    }
                }
                push(sender, ev(Store.i(m, "ctype") == 4 ? "secretMessageRead" : "messageRead", "id", me, "msgNum", n), true);
                return new JsonObject();
            }
            case "setGMsgRead": {
                long n = m.has("msgNum") ? m.get("msgNum").getAsLong() : 0;
                for (JsonObject x : st.t("messages").values()) {
                    if (s(x, "groupId").equals(s(m, "groupId")) && (s(x, "msgId").equals(s(m, "msgId")) || x.get("msgNum").getAsLong() <= n)) {
                        readers(s(x, "msgId")).add(me);
                    }
                }
                return new JsonObject();
            }
            case "getMsgReadStatus": {
                JsonObject x = st.need("messages", s(m, "msgId"));
                JsonObject g = st.need("groups", s(x, "groupId"));
                JsonArray read = new JsonArray(), unread = new JsonArray();
                for (String u : st.memberIds(g)) {
                    if (!u.equals(s(x, "senderAccount"))) {
                        (readers(s(x, "msgId")).contains(u) ? read : unread).add(obj("id", u, "name", st.name(u)));
                    }
                }
                return obj("read", read, "unread", unread);
            }
            case "revokeMessage": {
                JsonObject x = st.need("messages", s(m, "msgId"));
                if (!me.equals(s(x, "senderAccount"))) {
                    throw new Bad(403, "only the sender may revoke");
                }
                x.addProperty("type", "cancel");
                x.addProperty("cancelTime", Store.now());
                JsonObject g = st.get("groups", s(x, "groupId"));
                JsonObject e = ev("messageCanceled", "chatId", g != null ? s(g, "id") : me, "msgId", s(x, "msgId"), "from", me);
                if (g != null) {
                    pushAll(st.memberIds(g), me, e);
                } else {
                    push(s(x, "receiverAccount"), e, true);
                }
                return new JsonObject();
            }
            case "dropGroupMessage": {
                JsonObject x = st.need("messages", s(m, "msgId"));
                JsonObject g = st.need("groups", s(x, "groupId"));
                if (!st.isAdmin(g, me)) {
                    throw new Bad(403, "only the owner or a manager may delete");
                }
                st.t("messages").remove(s(x, "msgId"));
                pushAll(st.memberIds(g), me, ev("deleteMessage", "chatId", s(g, "id"), "msgId", s(x, "msgId")));
                return new JsonObject();
            }
            case "sendWritingCmd":
            case "sendCmdMessage": {
                String kind = cmd.equals("sendWritingCmd") ? "writing" : s(q, "type");
                JsonObject e = ev("cmdMessageRead", "type", kind, "from", me, "fromName", st.name(me));
                JsonObject g = st.get("groups", s(q, "to"));
                if (g != null) {
                    for (String u : st.memberIds(g)) {
                        if (!u.equals(me)) {
                            push(u, e, !kind.equals("writing"));
                        }
                    }
                } else {
                    push(s(q, "to"), e, !kind.equals("writing"));
                }
                return new JsonObject();
            }
            case "collectMessage": {
                JsonElement r = q.get("record");
                JsonObject rec = r.isJsonObject() ? r.getAsJsonObject().deepCopy() : JsonParser.parseString(r.getAsString()).getAsJsonObject();
                rec.remove("gid");
                rec.addProperty("user_id", me);
                rec.addProperty("create_date", Store.secs());
                return obj("gid", s(st.add("collections", "gid", rec), "gid"));
            }
            case "getCollections": {
                JsonArray a = new JsonArray();
                for (JsonObject x : st.all("collections")) {
                    if (me.equals(s(x, "user_id"))) {
                        a.add(x);
                    }
                }
                JsonArray r = new JsonArray();
                for (int k = a.size() - 1; k >= 0; k--) {
                    r.add(a.get(k));
                }
                return r;
            }
            case "deleteCollection":
                for (String id : Store.ids(s(q, "ids"))) {
                    if (me.equals(s(st.get("collections", id), "user_id"))) {
                        st.t("collections").remove(id);
                    }
                }
                return new JsonObject();
            case "getAccountDevice": {
                JsonArray a = new JsonArray();
                for (Conn x : online.get(me)) {
                    a.add(obj("platform", 5, "address", x.sock.getRemoteSocketAddress().toString(), "login_time", x.loginTime));
                }
                return a;
            }
            case "getBadWord":
                return st.seed.get("bad_words");
            case "scanCodeSuccess":
                st.add("qr_logins", obj("id", s(q, "uuid"), "user_id", me, "time", Store.secs()));
                return new JsonObject();
            case "setBadge":
                st.user(me).addProperty("badge", Store.i(q, "count"));
                return new JsonObject();
            case "deleteConversation":
                st.t("conversations").remove(me + "/" + s(q, "id"));
                return new JsonObject();
            case "avCmd": {
                JsonObject e = ev("meetingReceive", "cmdName", s(q, "cmdName"), "body", s(q, "body"));
                JsonObject g = st.get("groups", s(q, "to"));
                if (g != null) {
                    pushAll(st.memberIds(g), me, e);
                } else {
                    push(s(q, "to"), e, false);
                }
                return new JsonObject();
            }
            case "getAVStatus": {
                for (JsonObject r : st.all("media")) {
                    if (s(r, "target_id").equals(s(q, "chatId")) && Store.i(r, "closed") == 0) {
                        return r;
                    }
                }
                return new JsonObject();
            }
            default:
                throw new Bad(400, "unknown command " + cmd);
        }
    }

    Set<String> readers(String msgId) {
        Set<String> r = reads.get(msgId);
        if (r == null) {
            reads.put(msgId, r = new HashSet<>());
        }
        return r;
    }

    static List<String> list(JsonObject q, String k) {
        return Store.ids(s(q, k));
    }

    void groupFileOf(JsonObject g, JsonObject m) {
        JsonObject f = JsonParser.parseString(s(m, "fileInfo").isEmpty() ? "{}" : s(m, "fileInfo")).getAsJsonObject();
        st.add("gfiles", "gid", obj("gid", s(f, "fileid"), "group_id", s(g, "id"), "name", s(f, "name"), "url", s(f, "url"),
                "size", Store.i(f, "size"), "create_time", Store.secs(), "create_uaccount", s(m, "senderAccount"),
                "create_uname", s(m, "senderName"), "msgid", s(m, "msgId")));
    }

    JsonArray relations(String id, boolean company) {
        JsonArray a = new JsonArray();
        for (JsonObject d : st.all("depts")) {
            if (company ? s(d, "company_id").equals(id) && s(d, "pid").isEmpty() : s(d, "pid").equals(id)) {
                int n = 0;
                for (JsonObject u : st.all("users")) {
                    if (s(u, "dept_id").equals(s(d, "id"))) {
                        n++;
                    }
                }
                for (JsonObject x : st.all("depts")) {
                    if (s(x, "pid").equals(s(d, "id"))) {
                        n++;
                    }
                }
                a.add(obj("parentId", id, "type", 1, "childId", s(d, "id"), "childName", s(d, "name"), "childIcon", "",
                        "childEmail", "", "childDeptInfo", "", "childSecLevelInfo", "", "childCount", n));
            }
        }
        if (!company) {
            for (JsonObject u : st.all("users")) {
                if (s(u, "dept_id").equals(id)) {
                    JsonObject j = st.userJson(u);
                    a.add(obj("parentId", id, "type", 2, "childId", s(u, "id"), "childName", s(u, "name"), "childIcon",
                            s(u, "avatar"), "childEmail", s(u, "email"), "childDeptInfo", s(j, "dept_info"),
                            "childSecLevelInfo", s(j, "seclevel_info"), "childCount", 0));
                }
            }
        }
        return a;
    }

    JsonObject login(Conn c, JsonObject q) {
        String acc = s(q, "account"), pwd = s(q, "password");
        int flag = Store.i(q, "loginFlag");
        JsonObject u;
        if (flag == 4) {
            u = st.user(st.tokens.get(pwd));
            if (u == null) {
                throw new Bad(209, "invalid login token");
            }
        } else if (flag == 2) {
            u = st.userByLogin(acc);
            if (u == null || !pwd.equals(st.smsCodes.get(acc))) {
                throw new Bad(210, "wrong verification code");
            }
            st.smsCodes.remove(acc);
        } else if (q.has("webToken") && q.get("webToken").getAsBoolean()) {
            u = st.userByLogin(acc);
            if (u == null || !s(u, "id").equals(st.webTokens.get(Store.plainPwd(pwd)))) {
                throw new Bad(209, "invalid web token");
            }
        } else {
            u = st.userByLogin(acc);
            if (u == null) {
                throw new Bad(202, "no such account");
            }
            String id = s(u, "id");
            Long until = lockedUntil.get(id);
            if (until != null && until > Store.now()) {
                throw new Bad(271, obj("locked_pwd_unlockrtime", (until - Store.now()) / 1000).toString());
            }
            if (!Store.plainPwd(pwd).equals(s(u, "password"))) {
                int n = fails.containsKey(id) ? fails.get(id) + 1 : 1;
                fails.put(id, n);
                if (n >= 5) {
                    fails.remove(id);
                    lockedUntil.put(id, Store.now() + 600000);
                    throw new Bad(271, obj("locked_pwd_unlockrtime", 600).toString());
                }
                throw new Bad(208, obj("locked_pwd_curcount", n, "locked_pwd_limitcount", 5).toString());
            }
            fails.remove(id);
        }
        String uid = s(u, "id");
        logout(c);
        c.uid = uid;
        c.loginTime = Store.now();
        c.options = obj("domain", s(q, "domain"), "entry", q.has("entry") && q.get("entry").getAsBoolean(),
                "pushType", Store.i(q, "pushType"), "pushId", s(q, "pushId"), "webToken", q.has("webToken") && q.get("webToken").getAsBoolean());
        List<Conn> l = online.get(uid);
        if (l == null) {
            online.put(uid, l = new ArrayList<>());
        }
        l.add(c);
        st.lastLogin = uid;
        String token = "lt" + UUID.randomUUID().toString().replace("-", "");
        st.tokens.put(token, uid);
        presence(uid, 1);
        JsonObject cfg = st.seed.getAsJsonObject("config").deepCopy();
        cfg.addProperty("client_ext", cfg.get("client_ext").toString());
        cfg.addProperty("firstlogin", Store.i(u, "firstlogin"));
        String web = "http://" + c.sock.getLocalAddress().getHostAddress() + ":" + httpPort;
        JsonObject d = st.get("depts", s(u, "dept_id"));
        long now = Store.now();
        return obj("userId", uid, "userName", s(u, "name"), "userIcon", s(u, "avatar"), "intro", s(u, "intro"),
                "sex", Store.i(u, "sex"), "account", s(u, "account"), "ownDeptInfo", st.deptInfo(u),
                "levelInfo", st.orgId(u) + "," + s(u, "grade"), "scname", s(d, "name"), "loginToken", token,
                "sessionId", st.newId("s"), "ssid", UUID.randomUUID().toString().substring(0, 8),
                "verifyToken", UUID.randomUUID().toString().replace("-", ""), "serverTime", now,
                "offsetTime", q.has("time") ? now - q.get("time").getAsLong() : 0, "webApiServer", web,
                "webFileServer", web, "mediaServer", s(st.seed, "media_server"), "extServer", "{}",
                "config", cfg.toString(), "user", st.userJson(u));
    }
}
