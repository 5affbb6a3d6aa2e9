// Stand-in for liblinphone 4.x's AuthInfo (org.linphone is not on Maven Central; it is a native SIP engine).
package org.linphone.core;

public class AuthInfo {
    private String username, password, domain;

    AuthInfo(String username, String password, String domain) {
        this.username = username;
        this.password = password;
        this.domain = domain;
    }

    public String getUsername() { return username; }

    public void setUsername(String username) { this.username = username; }


    public void setPassword(String password) { this.password = password; }

    public void setHa1(String ha1) {
    }

    public void setAlgorithm(String algorithm) {
    }

    public String getDomain() { return domain; }
}
