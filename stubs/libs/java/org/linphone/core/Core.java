// Stand-in for liblinphone 4.x's Core (org.linphone is not on Maven Central; it is a native SIP engine). No SIP
// server is reached: registering an account reports RegistrationState.Ok to the listeners on the main thread,
// and calls are recorded (invited) until they are terminated.
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Core {
    private final List<CoreListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    public final List<AuthInfo> authInfos = new ArrayList<>();
    public final List<Call> invited = new ArrayList<>();
    private final PayloadType[] videoPayloadTypes = {new PayloadType("VP8"), new PayloadType("H264")};
    private ProxyConfig defaultProxyConfig;
    private Call currentCall;
    private boolean micEnabled = true;

    public void start() {
    }

    public void iterate() {
    }

    public void stop() {
    }

    public void addListener(CoreListener listener) { listeners.add(listener); }

    public void removeListener(CoreListener listener) { listeners.remove(listener); }

    public AccountCreator createAccountCreator(String xmlrpcUrl) { return new AccountCreator(this); }

    public ProxyConfig getDefaultProxyConfig() { return defaultProxyConfig; }

    public void setDefaultProxyConfig(ProxyConfig config) {
        defaultProxyConfig = config;
        // Setting the default account here also reports it registered; liblinphone registers only
        // accounts added to the core, and only after the server answers.
        register(config);
    }

    public void setPreferredVideoDefinition(VideoDefinition definition) {
    }

    public PayloadType[] getVideoPayloadTypes() { return videoPayloadTypes; }

    public void addAuthInfo(AuthInfo info) {
        if (!authInfos.contains(info)) {
            authInfos.add(info);
        }
    }

    public void refreshRegisters() {
        if (defaultProxyConfig != null) {
            register(defaultProxyConfig);
        }
    }

    public void uploadLogCollection() {
    }

    public Address interpretUrl(String url) {
        String s = url.startsWith("sip:") ? url.substring(4) : url;
        int at = s.indexOf('@');
        return at < 0 ? new Address(s, null) : new Address(s.substring(0, at), s.substring(at + 1));
    }

    public Call inviteAddress(Address address) {
        Call call = new Call(this, address);
        invited.add(call);
        currentCall = call;
        // Only OutgoingInit is reported here, then End on terminate; a real call also passes
        // progress and connected states as the far side answers.
        notifyCall(call, Call.State.OutgoingInit);
        return call;
    }

    public void enableMic(boolean enable) { micEnabled = enable; }

    public boolean micEnabled() { return micEnabled; }

    public Call getCurrentCall() { return currentCall; }

    public boolean isInConference() { return false; }

    public int terminateConference() { return 0; }

    public int terminateAllCalls() {
        if (currentCall != null) {
            currentCall.terminate();
        }
        return 0;
    }

    public void setNativeVideoWindowId(Object id) {
    }

    public void setNativePreviewWindowId(Object id) {
    }

    void register(final ProxyConfig config) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CoreListener listener : new ArrayList<>(listeners)) {
                    // Ok every time, with no Progress step and no Failed outcome.
                    listener.onRegistrationStateChanged(Core.this, config, RegistrationState.Ok, "Registration successful");
                }
            }
        });
    }

    void callEnded(Call call) {
        if (currentCall == call) {
            currentCall = null;
        }
        notifyCall(call, Call.State.End);
    }

    private void notifyCall(final Call call, final Call.State state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CoreListener listener : new ArrayList<>(listeners)) {
                    listener.onCallStateChanged(Core.this, call, state, state.name());
                }
            }
        });
    }
}
