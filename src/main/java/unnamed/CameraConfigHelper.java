/*
 * Reads three options from a CameraX CameraConfig through retrieveOption, each with a fallback
 * used when the option is unset: 0 for the combination rule, the empty factory, or the caller's
 * processor.
 */
package unnamed;

import androidx.camera.core.impl.CameraConfig;
import androidx.camera.core.impl.SessionProcessor;
import androidx.camera.core.impl.UseCaseConfigFactory;

public final class CameraConfigHelper {

    public static int getIntOption(CameraConfig optionHolder) {
        return optionHolder.retrieveOption(CameraConfig.OPTION_USE_CASE_COMBINATION_REQUIRED_RULE, Integer.valueOf(0)).intValue();
    }

    public static UseCaseConfigFactory getUseCaseConfigFactory(CameraConfig optionHolder) {
        return optionHolder.retrieveOption(CameraConfig.OPTION_USECASE_CONFIG_FACTORY, UseCaseConfigFactory.EMPTY_INSTANCE);
    }

    /**
     * Returns the caller's option unchanged when the config holds no session processor.
     */
    public static SessionProcessor getSessionOption(CameraConfig optionHolder, SessionProcessor option) {
        return optionHolder.retrieveOption(CameraConfig.OPTION_SESSION_PROCESSOR, option);
    }
}
