// Stand-in for liblinphone 4.x's Factory (org.linphone is not on Maven Central; it is a native SIP engine).
package org.linphone.core;

import android.content.Context;

public class Factory {
    private static final Factory instance = new Factory();

    public static Factory instance() {
        return instance;
    }

    public Core createCore(String configPath, String factoryConfigPath, Context context) {
        return new Core();
    }

    public void enableLogCollection(LogCollectionState state) {
    }

    public void setDebugMode(boolean enable, String tag) {
    }

    public VideoDefinition createVideoDefinitionFromName(String name) {
        return new VideoDefinition(name);
    }
}
