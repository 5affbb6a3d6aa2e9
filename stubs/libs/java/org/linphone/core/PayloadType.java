// Stand-in for liblinphone 4.x's PayloadType (org.linphone is not on Maven Central; it is a native SIP engine).
package org.linphone.core;

public class PayloadType {
    private final String mimeType;
    private boolean enabled = true;

    PayloadType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() { return mimeType; }

    public boolean enabled() { return enabled; }

    public int enable(boolean enabled) {
        this.enabled = enabled;
        return 0;
    }
}
