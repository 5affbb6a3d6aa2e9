package unnamed;

import androidx.camera.core.impl.UseCaseConfigFactory;

/**
 * Reads options from an OptionHolder, passing a fallback to get: 0, the empty factory, or the
 * caller's option.
 */
public final class CameraConfigHelper {

    public static int getIntOption(OptionHolder optionHolder) {
        return optionHolder.get(OptionHolder.INT_OPTION, Integer.valueOf(0)).intValue();
    }

    public static UseCaseConfigFactory getUseCaseConfigFactory(OptionHolder optionHolder) {
        return optionHolder.get(OptionHolder.CONFIG_FACTORY, UseCaseConfigFactory.EMPTY_INSTANCE);
    }

    public static OptionValue getSessionOption(OptionHolder optionHolder, OptionValue option) {
        return optionHolder.get(OptionHolder.SESSION_OPTION, option);
    }
}
