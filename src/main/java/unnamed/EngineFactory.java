package unnamed;

import android.content.Context;

public final class EngineFactory {
    /**
     * Ignores both arguments and always returns null; callers must handle null.
     */
    public static OptionHolder createProvider(EngineConfig config, Context context) {
        return null;
    }
}
