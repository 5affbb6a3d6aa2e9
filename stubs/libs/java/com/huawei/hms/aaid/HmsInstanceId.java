// Stand-in for HMS Core push's HmsInstanceId (com.huawei.hms:push is not on Maven Central). The token comes
// from HMS Core on a Huawei device; here no HMS Core exists, so getToken records the request and returns
// the token field (empty unless a test sets it).
package com.huawei.hms.aaid;

import android.content.Context;

import com.huawei.hms.common.ApiException;

public class HmsInstanceId {
    private static final HmsInstanceId instance = new HmsInstanceId();
    public static String token = "";
    public static String lastAppId, lastScope;

    public static HmsInstanceId getInstance(Context context) {
        return instance;
    }

    public String getToken(String appId, String scope) throws ApiException {
        lastAppId = appId;
        lastScope = scope;
        return token;
    }
}
