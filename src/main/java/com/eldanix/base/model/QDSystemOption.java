/*
 * Options the app hands to QDClient before connecting. QDIMService.connect uses server and port
 * from here when they are non-empty and non-zero, falling back to the saved login-server values.
 * doLogin sends domain, entry, push type and id, and web token with the login request, and login()
 * defaults the flag to 4 when no option is set.
 */
package com.eldanix.base.model;

/**
 * IM connection options set before login; loginFlag 0 password login, 4 token re-login.
 */
public class QDSystemOption {
    private String domain;
    private String server;
    /**
     * 0 means unset and lets the saved port decide.
     */
    private int port;
    private boolean entry;
    private int loginFlag;
    private boolean webToken;
    private int pushType;
    private String pushId;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isEntry() {
        return entry;
    }

    public void setEntry(boolean entry) {
        this.entry = entry;
    }

    public int getLoginFlag() {
        return loginFlag;
    }

    public void setLoginFlag(int loginFlag) {
        this.loginFlag = loginFlag;
    }

    public boolean isWebToken() {
        return webToken;
    }

    public void setWebToken(boolean webToken) {
        this.webToken = webToken;
    }

    public int getPushType() {
        return pushType;
    }

    public void setPushType(int pushType) {
        this.pushType = pushType;
    }

    public String getPushId() {
        return pushId;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }
}
