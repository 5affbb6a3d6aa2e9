// Stand-in for liblinphone 4.x's CoreListenerStub (org.linphone is not on Maven Central; it is a native SIP engine).
package org.linphone.core;

public class CoreListenerStub implements CoreListener {
    @Override
    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
    }

    @Override
    public void onRegistrationStateChanged(Core core, ProxyConfig cfg, RegistrationState state, String message) {
    }
}
