// Stand-in for Bugly's CrashReport (a remote crash-reporting service, not rebuilt): the real SDK uploads crashes to
// its maker's servers and ends the process on an uncaught exception; here initialising it does nothing.
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {
    public static void initCrashReport(Context context, String appId, boolean isDebug) {
    }
}
