/*
 * Copies the rotation degrees reported by a CameraX ImageInfo into an ExifData builder as its
 * orientation.
 */
package unnamed;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.impl.utils.ExifData;

public final class ExifHelper {
    public static void applyMetadata(ImageInfo source, ExifData.Builder builder) {
        builder.setOrientationDegrees(source.getRotationDegrees());
    }
}
