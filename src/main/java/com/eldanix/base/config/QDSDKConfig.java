/*
 * Stores the client's settings in the SharedPreferences file qd_sdk_config and reads each value
 * from that file on demand, so this object keeps no copy of its own. Setters write with commit(),
 * which is synchronous, so the value is on disk when the setter returns. The Context comes from
 * QDClient, which must therefore be set up before any call here.
 */
package com.eldanix.base.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.eldanix.base.QDClient;

/**
 * Client settings, each written to SharedPreferences as soon as it is set.
 */
public class QDSDKConfig {
    /**
     * Created on the first getInstance call. The object holds no state, so any instance reads and
     * writes the same file.
     */
    public static QDSDKConfig instance;

    public static QDSDKConfig getInstance() {
        if (instance == null) {
            instance = new QDSDKConfig();
        }
        return instance;
    }

    public SharedPreferences getPreferences() {
        // Looked up on every call instead of being kept, so it always uses QDClient's current
        // context.
        return QDClient.getInstance().getContext().getSharedPreferences("qd_sdk_config", Context.MODE_PRIVATE);
    }

    public void putBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).commit();
    }

    /**
     * Earpiece mode for voice playback and calls.
     */
    public void setConfigHook(boolean hook) {
        putBoolean("hook", hook);
    }

    public boolean isHaveHook() {
        // Defaults when a key was never stored: hook, mute, fingerprint, appMerge and chatGrouping
        // read false; sound and vibrate read true.
        return getPreferences().getBoolean("hook", false);
    }

    public void setConfigMute(boolean mute) {
        putBoolean("mute", mute);
    }

    public boolean isHaveMute() {
        return getPreferences().getBoolean("mute", false);
    }

    public void setConfigSound(boolean sound) {
        putBoolean("sound", sound);
    }

    public boolean isHaveSound() {
        return getPreferences().getBoolean("sound", true);
    }

    public void setConfigVibrate(boolean vibrate) {
        putBoolean("vibrate", vibrate);
    }

    public boolean isHaveVibrate() {
        return getPreferences().getBoolean("vibrate", true);
    }

    public void setConfigFingerprint(boolean fingerprint) {
        putBoolean("fingerprint", fingerprint);
    }

    public boolean getConfigFingerprint() {
        return getPreferences().getBoolean("fingerprint", false);
    }

    /**
     * Raised when a task was completed.
     */
    public void setConfigNewDealMsg(boolean newDealMsg) {
        putBoolean("newDealMsg", newDealMsg);
    }

    public void setAppMerge(boolean appMerge) {
        putBoolean("appMerge", appMerge);
    }

    public boolean isAppMerge() {
        return getPreferences().getBoolean("appMerge", false);
    }

    public void setChatGrouping(boolean chatGrouping) {
        putBoolean("chatGrouping", chatGrouping);
    }

    public boolean isChatGrouping() {
        return getPreferences().getBoolean("chatGrouping", false);
    }

    /**
     * The selected work portal.
     */
    public void setWorkId(String workId) {
        getPreferences().edit().putString("workId", workId).commit();
    }

    public String getWorkId() {
        // An empty string when no portal has been stored.
        return getPreferences().getString("workId", "");
    }

    /**
     * Message font: 0 system, 1 and 2 bundled fonts.
     */
    public int getConfigTypeface() {
        // 0 when never stored.
        return getPreferences().getInt("typeface", 0);
    }

    /**
     * Index into ChatItemViews.textColors.
     */
    public int getConfigTextColor() {
        // 0 when never stored, which is the first entry.
        return getPreferences().getInt("textColor", 0);
    }

    public float getMsgTextSize() {
        // 16f when never stored.
        return getPreferences().getFloat("msgTextSize", 16f);
    }
}
