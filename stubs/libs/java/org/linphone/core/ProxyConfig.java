// Stand-in for liblinphone 4.x's ProxyConfig, a SIP account (org.linphone is not on Maven Central; it is a native
// SIP engine); done() registers it again through its core.
package org.linphone.core;

public class ProxyConfig {
    private final Core core;
    private Address identityAddress;
    private final AuthInfo authInfo;

    ProxyConfig(Core core, Address identityAddress, AuthInfo authInfo) {
        this.core = core;
        this.identityAddress = identityAddress;
        this.authInfo = authInfo;
    }

    public AuthInfo findAuthInfo() { return authInfo; }

    public void edit() {
    }

    public Address getIdentityAddress() { return identityAddress; }

    public int setIdentityAddress(Address address) {
        identityAddress = address;
        return 0;
    }

    public int done() {
        core.register(this);
        return 0;
    }
}
