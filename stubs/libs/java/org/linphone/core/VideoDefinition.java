// Stand-in for liblinphone 4.x's VideoDefinition (org.linphone is not on Maven Central; it is a native SIP engine).
package org.linphone.core;

public class VideoDefinition {
    public final String name;

    VideoDefinition(String name) {
        this.name = name;
    }
}
