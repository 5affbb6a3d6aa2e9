/*
 * Reads and writes strings in the app-private "preference_store" SharedPreferences file; writes go
 * through apply(), so they are saved asynchronously.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("preference_store", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        // Null when the key is not stored.
        return prefs(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
