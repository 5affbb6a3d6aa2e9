// Stand-in for Xiaomi MiPush SDK's MiPushClient (not on Maven Central). Registration goes to the Xiaomi push
// service on a Xiaomi phone; here none exists, so registerPush records the app id and key, and getRegId
// returns the regId field (empty unless a test sets it).
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    public static String regId = "";
    public static String lastAppId, lastAppKey;

    public static void registerPush(Context context, String appId, String appKey) {
        lastAppId = appId;
        lastAppKey = appKey;
    }

    public static String getRegId(Context context) {
        return regId;
    }
}
