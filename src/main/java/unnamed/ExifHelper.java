package unnamed;

import androidx.camera.core.impl.utils.ExifData;

public final class ExifHelper {
    /**
     * Passes the value from getExifValue to the builder as is.
     */
    public static void applyMetadata(ExifSource source, ExifData.b builder) {
        builder.a(source.getExifValue());
    }
}
