package com.eldanix.base.http;

import com.google.gson.Gson;

/**
 * The one Gson of the SDK and the app; also the Retrofit converter's.
 */
public class QDGson {
    private static final Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }
}
