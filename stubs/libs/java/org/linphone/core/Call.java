// Stand-in for liblinphone 4.x's Call (org.linphone is not on Maven Central; it is a native SIP engine).
package org.linphone.core;

public class Call {
    private final Core core;
    private final Address remoteAddress;
    private State state = State.OutgoingInit;

    public enum State {
        Idle, OutgoingInit, OutgoingProgress, Connected, StreamsRunning, End, Released
    }

    Call(Core core, Address remoteAddress) {
        this.core = core;
        this.remoteAddress = remoteAddress;
    }


    public State getState() { return state; }

    public int terminate() {
        state = State.End;
        core.callEnded(this);
        return 0;
    }
}
