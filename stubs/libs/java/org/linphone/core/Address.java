// Stand-in for liblinphone 4.x's Address (org.linphone is not on Maven Central; it is a native SIP engine).
package org.linphone.core;

public class Address {
    private String username, domain;

    Address(String username, String domain) {
        this.username = username;
        this.domain = domain;
    }

    public String getUsername() { return username; }

    public void setUsername(String username) { this.username = username; }

    public String getDomain() { return domain; }
}
