/*
 * Reads the application's FLAG_DEBUGGABLE bit to tell whether the running build is debuggable.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class DeviceUtils {
    /** 1 for a debuggable build, else 0. */
    public static int getDebugFlag(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? 1 : 0;
    }
}
