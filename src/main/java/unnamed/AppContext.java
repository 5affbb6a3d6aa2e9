/*
 * Keeps a patch's manifest, extracted dex path and dex hash in memory, and stores them in a
 * SharedPreferences file named "patch_" plus the listener's name. The is*Valid checks look only at
 * the in-memory manifest. checkSignature and checkMd5 compare it against what save() last stored,
 * and clear() empties the store. Call commit() before save() so that "committed" is written as
 * true, which checkSignature requires.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;

/**
 * The state of one patch: its manifest, its extracted dex and that dex's MD5. Once committed and
 * saved under the patch's name, later loads check the patch against what was saved.
 */
public class AppContext {
    public PatchManifest manifest;
    public String dexFile;
    public String dexHash;
    public String expected;
    public boolean committed;

    public static SharedPreferences prefs(Context context, PatchListener config) {
        return context.getSharedPreferences("patch_" + config.getName(), Context.MODE_PRIVATE);
    }

    public static boolean checkSignature(Context context, AppContext info, PatchListener config) {
        SharedPreferences prefs = prefs(context, config);
        // True only when a committed save exists and its stored signature equals the manifest's,
        // compared with TextUtils.equals.
        return prefs.getBoolean("committed", false)
                && TextUtils.equals(prefs.getString("signature", null), info.getMeta().getSignature());
    }

    public static boolean checkMd5(Context context, AppContext info, PatchListener config) {
        return TextUtils.equals(prefs(context, config).getString("md5", null), info.getDexHash());
    }

    public static void clear(Context context, PatchListener config) {
        // Removes every key, so checkSignature returns false until the next committed save.
        prefs(context, config).edit().clear().apply();
    }

    public String getExpected() {
        return expected;
    }

    public PatchManifest getManifest() {
        return manifest;
    }

    public PatchManifest getMeta() {
        return manifest;
    }

    public String getDexHash() {
        return dexHash;
    }

    public boolean isFormatValid() {
        // Checks only that the manifest and its file list exist, not the files themselves.
        return manifest != null && manifest.files != null;
    }

    public boolean isSourceValid() {
        return manifest != null && !TextUtils.isEmpty(manifest.version);
    }

    public boolean isSignatureValid() {
        return manifest != null && !TextUtils.isEmpty(manifest.signature);
    }

    public boolean isDexExtracted() {
        // Needs the path set and a regular file at that path; a directory fails the check.
        return dexFile != null && new File(dexFile).isFile();
    }

    public void commit() {
        committed = true;
    }

    public void save(Context context, PatchListener config) {
        // Reads manifest.version and manifest.signature, so the manifest must be set. apply()
        // writes asynchronously.
        prefs(context, config).edit()
                .putBoolean("committed", committed)
                .putString("version", manifest.version)
                .putString("signature", manifest.signature)
                .putString("md5", dexHash)
                .apply();
    }
}
