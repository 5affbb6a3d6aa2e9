// Stand-in for liblinphone 4.x's LogCollectionState (org.linphone is not on Maven Central; it is a native SIP engine).
package org.linphone.core;

public enum LogCollectionState {
    Disabled, Enabled
}
