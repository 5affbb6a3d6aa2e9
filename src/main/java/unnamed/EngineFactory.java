/*
 * Static hook that turns camera info and a context into a camera configuration; it returns null
 * for every input.
 */
package unnamed;

import android.content.Context;

import androidx.camera.core.CameraInfo;
import androidx.camera.core.impl.CameraConfig;

public final class EngineFactory {
    public static CameraConfig createProvider(CameraInfo config, Context context) {
        return null;
    }
}
