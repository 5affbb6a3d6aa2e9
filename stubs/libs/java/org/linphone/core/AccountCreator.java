// Stand-in for liblinphone 4.x's AccountCreator (org.linphone is not on Maven Central; it is a native SIP engine).
package org.linphone.core;

public class AccountCreator {
    private final Core core;
    private String username, password, domain;

    AccountCreator(Core core) {
        this.core = core;
    }

    public void setUsername(String username) { this.username = username; }

    public void setPassword(String password) { this.password = password; }

    public void setDomain(String domain) { this.domain = domain; }

    public void setTransport(TransportType transport) {
    }

    public ProxyConfig createProxyConfig() {
        AuthInfo authInfo = new AuthInfo(username, password, domain);
        core.addAuthInfo(authInfo);
        return new ProxyConfig(core, new Address(username, domain), authInfo);
    }
}
