/*
 * A lazily created singleton that checks for a "version|signature" key, for example "2|abc", in a
 * private preferences file. init must run first to attach the preferences.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the version|signature pairs of revoked patches; verify() is true for a revoked one. */
public class PatchVerifier {
    public static PatchVerifier instance;
    public SharedPreferences prefs;

    public static synchronized PatchVerifier getInstance() {
        if (instance == null) {
            instance = new PatchVerifier();
        }
        return instance;
    }

    public static void init(Context context) {
        getInstance().prefs = context.getApplicationContext().getSharedPreferences("patch_revoked", Context.MODE_PRIVATE);
    }

    public boolean verify(String version, String signature) {
        // Before init, prefs is null and every check returns false.
        return prefs != null && prefs.contains(version + "|" + signature);
    }
}
