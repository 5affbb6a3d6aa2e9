/*
 * Keeps the signed-in user's identity, session tokens and server addresses as public fields of one
 * shared instance, mirrored in the private SharedPreferences file "qd_login_info". getInstance
 * creates the instance on first use. When QDClient already holds a context, init copies every
 * stored key into the fields, falling back to empty strings, zeros, false, or true for first.
 * Setters and direct field writes change memory only, and save writes all fields back in a single
 * commit. save needs init to have run, because preferences is assigned nowhere else. QDIMService
 * fills most fields from the login reply and saves them in one step.
 */
package com.eldanix.base.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.eldanix.base.QDClient;

/**
 * The login state and every server address, kept in SharedPreferences. Setters change the
 * memory copy; save() writes it. The SDK fills the user and server values at login.
 */
public class QDLoginInfo {
    /**
     * The shared object; being public and static, code elsewhere can read or replace it directly,
     * bypassing getInstance.
     */
    public static QDLoginInfo instance;
    /**
     * Profile field list used when the server's list is missing or unreadable.
     */
    public static final String DEFAULT_FIELDS = "[{\"title\":\"Mobile\",\"field\":\"mobile\",\"edit\":0,\"view\":1},"
            + "{\"title\":\"Phone\",\"field\":\"phone\",\"edit\":0,\"view\":1},"
            + "{\"title\":\"Email\",\"field\":\"email\",\"edit\":0,\"view\":1},"
            + "{\"title\":\"Job number\",\"field\":\"job_number\",\"edit\":0,\"view\":1},"
            + "{\"title\":\"Position\",\"field\":\"position\",\"edit\":0,\"view\":1}]";
    /**
     * Null until init runs; save dereferences it, so save on an instance created while QDClient
     * had no context fails until init(context) is called.
     */
    public SharedPreferences preferences;

    public String account = "";
    public String loginToken = "";
    public boolean login;
    /**
     * Defaults to true both here and in init's read, so a fresh install reports true until
     * something stores false and calls save.
     */
    public boolean first = true;
    public String domain = "";
    public String loginServer = "";
    /**
     * 0 stands for unset: QDIMService.connect takes a non-zero QDSystemOption port first,
     * otherwise this value, and dials 5771 when both are 0.
     */
    public int loginPort;
    public String mediaServer = "";
    public String webApiServer = "";
    public String webFileServer = "";
    public String extServer = "";
    /**
     * Copied as text from the login reply's config by QDIMService.doLogin and saved with the rest;
     * nothing here parses it.
     */
    public String config = "";
    /**
     * Raw profile field list text; getFields(false) returns it as is, and nothing here parses or
     * checks it.
     */
    public String fields = "";
    public String token = "";
    public long tokenExpireTime;
    public String sessionId = "";
    public String ssid = "";
    public String verifyToken = "";
    public String userId = "";
    public String userName = "";
    public String userIcon = "";
    public String intro = "";
    public int sex;
    public String ownDeptInfo = "";
    public String levelInfo = "";
    public String scname = "";
    /**
     * Milliseconds added to System.currentTimeMillis() when QDIMService.message stamps an outgoing
     * message, so its time follows the server clock; set from the login reply's offsetTime.
     */
    public long offsetTime;

    /**
     * A new instance reloads the saved values when the client already has a context.
     */
    public static QDLoginInfo getInstance() {
        // Without a context the instance is still created, but it keeps the field initializers and
        // a null preferences, and later calls return that same object without retrying init.
        if (instance == null) {
            instance = new QDLoginInfo();
            Context context = QDClient.getInstance().getContext();
            if (context != null) {
                instance.init(context);
            }
        }
        return instance;
    }

    /**
     * Reads each key under the same name that save writes; a key renamed on one side only makes
     * the field fall back to its default on the next load. Calling init again reloads from disk
     * and discards any unsaved changes in memory.
     */
    public void init(Context context) {
        preferences = context.getSharedPreferences("qd_login_info", Context.MODE_PRIVATE);
        account = preferences.getString("account", "");
        loginToken = preferences.getString("loginToken", "");
        login = preferences.getBoolean("login", false);
        first = preferences.getBoolean("first", true);
        domain = preferences.getString("domain", "");
        loginServer = preferences.getString("loginServer", "");
        loginPort = preferences.getInt("loginPort", 0);
        mediaServer = preferences.getString("mediaServer", "");
        webApiServer = preferences.getString("webApiServer", "");
        webFileServer = preferences.getString("webFileServer", "");
        extServer = preferences.getString("extServer", "");
        config = preferences.getString("config", "");
        fields = preferences.getString("fields", "");
        token = preferences.getString("token", "");
        tokenExpireTime = preferences.getLong("tokenExpireTime", 0);
        sessionId = preferences.getString("sessionId", "");
        ssid = preferences.getString("ssid", "");
        verifyToken = preferences.getString("verifyToken", "");
        userId = preferences.getString("userId", "");
        userName = preferences.getString("userName", "");
        userIcon = preferences.getString("userIcon", "");
        intro = preferences.getString("intro", "");
        sex = preferences.getInt("sex", 0);
        ownDeptInfo = preferences.getString("ownDeptInfo", "");
        levelInfo = preferences.getString("levelInfo", "");
        scname = preferences.getString("scname", "");
        offsetTime = preferences.getLong("offsetTime", 0);
    }

    /**
     * Writes every field through one editor, so this call never leaves a mix of old and new
     * values; commit writes synchronously on the calling thread, which for QDIMService's login
     * reply is the main thread.
     */
    public void save() {
        preferences.edit()
                .putString("account", account)
                .putString("loginToken", loginToken)
                .putBoolean("login", login)
                .putBoolean("first", first)
                .putString("domain", domain)
                .putString("loginServer", loginServer)
                .putInt("loginPort", loginPort)
                .putString("mediaServer", mediaServer)
                .putString("webApiServer", webApiServer)
                .putString("webFileServer", webFileServer)
                .putString("extServer", extServer)
                .putString("config", config)
                .putString("fields", fields)
                .putString("token", token)
                .putLong("tokenExpireTime", tokenExpireTime)
                .putString("sessionId", sessionId)
                .putString("ssid", ssid)
                .putString("verifyToken", verifyToken)
                .putString("userId", userId)
                .putString("userName", userName)
                .putString("userIcon", userIcon)
                .putString("intro", intro)
                .putInt("sex", sex)
                .putString("ownDeptInfo", ownDeptInfo)
                .putString("levelInfo", levelInfo)
                .putString("scname", scname)
                .putLong("offsetTime", offsetTime)
                .commit();
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getLoginToken() {
        return loginToken;
    }

    public void setLoginToken(String loginToken) {
        this.loginToken = loginToken;
    }

    public boolean isLogin() {
        return login;
    }

    public void setLogin(boolean login) {
        this.login = login;
    }

    public boolean isFirst() {
        return first;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getLoginServer() {
        return loginServer;
    }

    public void setLoginServer(String loginServer) {
        this.loginServer = loginServer;
    }

    public int getLoginPort() {
        return loginPort;
    }

    public void setLoginPort(int loginPort) {
        this.loginPort = loginPort;
    }

    public String getMediaServer() {
        return mediaServer;
    }

    public void setMediaServer(String mediaServer) {
        this.mediaServer = mediaServer;
    }

    public String getWebApiServer() {
        return webApiServer;
    }

    public void setWebApiServer(String webApiServer) {
        this.webApiServer = webApiServer;
    }

    public String getWebFileServer() {
        return webFileServer;
    }

    public void setWebFileServer(String webFileServer) {
        this.webFileServer = webFileServer;
    }

    public String getExtServer() {
        return extServer;
    }

    public void setExtServer(String extServer) {
        this.extServer = extServer;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getFields() {
        return fields;
    }

    /**
     * true returns the built-in list whatever is stored, false the stored text even when it is
     * empty; choosing between them, for example after a failed parse, is left to the caller.
     */
    public String getFields(boolean useDefault) {
        return useDefault ? DEFAULT_FIELDS : fields;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getTokenExpireTime() {
        return tokenExpireTime;
    }

    public void setTokenExpireTime(long tokenExpireTime) {
        this.tokenExpireTime = tokenExpireTime;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getVerifyToken() {
        return verifyToken;
    }

    public void setVerifyToken(String verifyToken) {
        this.verifyToken = verifyToken;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getOwnDeptInfo() {
        return ownDeptInfo;
    }

    public void setOwnDeptInfo(String ownDeptInfo) {
        this.ownDeptInfo = ownDeptInfo;
    }

    public String getLevelInfo() {
        return levelInfo;
    }

    public void setLevelInfo(String levelInfo) {
        this.levelInfo = levelInfo;
    }

    public String getScname() {
        return scname;
    }

    public void setScname(String scname) {
        this.scname = scname;
    }

    public long getOffsetTime() {
        return offsetTime;
    }

    public void setOffsetTime(long offsetTime) {
        this.offsetTime = offsetTime;
    }
}
