package com.garvavan.teamwork.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.eldanix.base.http.QDGson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import java.util.Map;

/**
 * The app's X5 (Tencent TBS) web view, set up for web apps: JavaScript, DOM storage, file access
 * and wide viewport.
 */
public class X5WebView extends WebView {

    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSettings();
    }

    public void initSettings() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
    }

    /**
     * Prepares the view for the bundled call page: media may start without a tap, and the page's
     * broadcaster.fireNativeEvent(name, json) becomes a local broadcast of that action whose
     * extras are the json fields (whole numbers as int), e.g. "meeting.event" with recode.
     */
    public void setup(X5WebView webView, final Activity activity, Activity context) {
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void fireNativeEvent(String name, String json) {
                Intent intent = new Intent(name);
                JsonObject data = QDGson.getGson().fromJson(json, JsonObject.class);
                if (data != null) {
                    for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
                        JsonElement value = entry.getValue();
                        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
                                && value.getAsDouble() == value.getAsInt()) {
                            intent.putExtra(entry.getKey(), value.getAsInt());
                        } else {
                            intent.putExtra(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
                        }
                    }
                }
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            }
        }, "broadcaster");
    }
}
