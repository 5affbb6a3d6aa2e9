/*
 * Logs a caught error to Logcat, tagged with module and location.
 */
package unnamed;

import android.util.Log;

public class ErrorReporter {
    public static void report(Throwable e, String module, String where) {
        Log.e("ErrorReporter", module + "/" + where, e);
    }
}
