// Stand-in for liblinphone 4.x's CoreListener (org.linphone is not on Maven Central; it is a native SIP engine).
package org.linphone.core;

public interface CoreListener {
    void onCallStateChanged(Core core, Call call, Call.State state, String message);

    void onRegistrationStateChanged(Core core, ProxyConfig cfg, RegistrationState state, String message);
}
