/*
 * Runs an audio or video call inside an X5WebView by loading a page from the app's bundled assets,
 * with a query string built from intent extras and login information. The call target comes either
 * from a "roomId" JSON extra holding mobile_url, or from an "avUrl" extra, in which case directUrl
 * is set. The page reports call events back through a local "meeting.event" broadcast. On an
 * ending code the activity finishes, and for room calls with a known user it first broadcasts a
 * call-record message built by QDClient. Back, menu and search keys are forwarded to the page as
 * JavaScript calls, and file-chooser results go back through the two stored callbacks.
 */
package com.garvavan.teamwork.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;

import androidx.appcompat.app.AppCompatActivity;

import com.garvavan.teamwork.view.X5WebView;
import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.bean.QDUser;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.model.QDLoginInfo;
import com.tencent.smtt.export.external.interfaces.PermissionRequest;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.garvavan.teamwork.R;

import unnamed.AppUtil;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.gson.JsonObject;

public class QDAudioActivity extends AppCompatActivity {
    public X5WebView webView;
    public QDUser user;
    /**
     * True when the page URL came from avUrl rather than roomId; it changes the query's p value
     * and which call events close the page.
     */
    public boolean directUrl;
    public String url;
    public boolean outgoing;
    public boolean audioCall;
    /**
     * Pending file-chooser answers in single-Uri and Uri-array form; onActivityResult answers
     * whichever one is set and then clears it.
     */
    public ValueCallback<Uri> filePathCallback;
    public ValueCallback<Uri[]> filePathCallbacks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature and flags are applied before setContentView, since a window feature
        // cannot be requested after content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_audio);
        webView = (X5WebView) findViewById(R.id.system_webview);

        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        user = getIntent().getParcelableExtra("user");
        String response = getIntent().getStringExtra("roomId");
        // Parsed before the emptiness check; mobile_url is read from it only when roomId is
        // non-empty.
        JsonObject object = QDGson.getGson().fromJson(response, JsonObject.class);
        if (!TextUtils.isEmpty(response)) {
            directUrl = false;
            url = object.get("mobile_url").getAsString();
        } else {
            directUrl = true;
            url = getIntent().getStringExtra("avUrl");
        }
        outgoing = getIntent().getBooleanExtra("isOut", false);
        audioCall = getIntent().getBooleanExtra("isAudio", true);
        String uId;
        // With no URL, the id comes from the "id" query parameter of the intent's data URI.
        if (TextUtils.isEmpty(url))
            uId = getIntent().getData().getQueryParameter("id");
        else {
            // The id is the text after the first of "rd=", "id=" or "=" that the URL contains, cut
            // at the next '&'. Example: "x?rd=abc&p=1" splits into ["x?", "abc&p=1"], and
            // splitting "abc&p=1" on '&' gives "abc".
            String[] equal = url.contains("rd=") ? url.split("rd=") : (url.contains("id=") ? url.split("id=") : url.split("="));
            uId = equal[1].split("&")[0];
        }

        String addon = "";
        try {
            String host = QDLoginInfo.getInstance().getMediaServer().split("//")[1];
            String relayHost = host.split(":")[0];
            addon = "&host=" + host + "&relayHost=" + relayHost;
        } catch (Exception e) {
            e.printStackTrace();
        }

        String config = QDLoginInfo.getInstance().getConfig();
        if (!TextUtils.isEmpty(config)) {
            JsonObject object2 = QDGson.getGson().fromJson(config, JsonObject.class);
            if (object2.has("client_ext")) {
                // client_ext holds a JSON string, so it is parsed a second time; each av_ key that
                // is present adds one query parameter to addon, in this fixed order.
                JsonObject serviceData = QDGson.getGson().fromJson(object2.get("client_ext").getAsString(), JsonObject.class);
                if (serviceData.has("av_force"))
                    addon += "&force=" + serviceData.get("av_force").getAsString();
                if (serviceData.has("av_nginx"))
                    addon += "&nginx=" + serviceData.get("av_nginx").getAsString();
                if (serviceData.has("av_transport"))
                    addon += "&transport=" + serviceData.get("av_transport").getAsString();
                if (serviceData.has("av_ice_transport"))
                    addon += "&iceTransport=" + serviceData.get("av_ice_transport").getAsString();
            }
        }

        String icon = AppUtil.toAbsoluteUrl(QDLoginInfo.getInstance().getUserIcon());
        String loadUrl;
        // The four branches differ only in p (2 for avUrl, 1 for roomId) and in whether addon
        // follows name. The branches that omit addon run only when it is empty, so the text comes
        // out the same either way. type is 1 for audio and 2 for video, and v is empty for audio
        // and 1 for video.
        if (TextUtils.isEmpty(response)) {
            if (TextUtils.isEmpty(addon)) {
                loadUrl = "file:///android_asset/www/index.html#/service?rd=" + uId + "&p=2&name="
                        + QDLoginInfo.getInstance().getUserName() + "&type=" + (audioCall ? 1 : 2)
                        + "&pic=" + icon + "&v=" + (audioCall ? "" : 1);
            } else {
                loadUrl = "file:///android_asset/www/index.html#/service?rd=" + uId + "&p=2&name="
                        + QDLoginInfo.getInstance().getUserName() + addon + "&type=" + (audioCall ? 1 : 2)
                        + "&pic=" + icon + "&v=" + (audioCall ? "" : 1);
            }
        } else {
            if (TextUtils.isEmpty(addon)) {
                loadUrl = "file:///android_asset/www/index.html#/service?rd=" + uId + "&p=1&name="
                        + QDLoginInfo.getInstance().getUserName() + "&type=" + (audioCall ? 1 : 2)
                        + "&pic=" + icon + "&v=" + (audioCall ? "" : 1);
            } else
                loadUrl = "file:///android_asset/www/index.html#/service?rd=" + uId + "&p=1&name="
                        + QDLoginInfo.getInstance().getUserName() + addon + "&type=" + (audioCall ? 1 : 2)
                        + "&pic=" + icon + "&v=" + (audioCall ? "" : 1);
        }
        webView.loadUrl(loadUrl);

        webView.setup(webView, this, this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load instead of letting it proceed.
                handler.cancel();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Every resource the page asks for is granted without asking the user, on API
                    // 21 and above only.
                    request.grant(request.getResources());
                }
            }

        });
        // Registered with the local broadcast manager and unregistered from the same manager in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(callReceiver, new IntentFilter("meeting.event"));

    }

    public BroadcastReceiver callReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle msg = intent.getExtras();
                Log.d("CDVBroadcaster", msg.toString());
                // getInt returns 0 when recode is absent, and 0 matches none of the ending codes
                // below.
                int reCode = msg.getInt("recode");
                String duration = "";
                if (msg.containsKey("timeStr"))
                    duration = msg.getString("timeStr");

                // Calls started from avUrl close only on 1001, 2002, 3001 or 3002; they send no
                // record message, and every other code is ignored.
                if (directUrl) {
                    if (reCode == 1001 || reCode == 2002 || reCode == 3001 || reCode == 3002) {
                        finish();
                    }
                    return;
                }

                // the call has ended: post a call record message and close the page
                if (reCode == 1001 || reCode == 2006 || reCode == 2002 || reCode == 3001 || reCode == 3002) {
                    // Without a user there is nobody to address the record to, so the page just
                    // closes.
                    if (user == null) {
                        finish();
                        return;
                    }
                    // The record text is a fixed label followed by timeStr, or by zeros when the
                    // page sent no time.
                    if (TextUtils.isEmpty(duration))
                        duration = "通话时长 00:00:00";
                    else
                        duration = "通话时长 " + duration;
                    QDMessage message;
                    // The fifth argument is false for audio calls and true for video calls, and
                    // outgoing passes through the isOut extra.
                    if (audioCall)
                        message = QDClient.getInstance().createAVMessage(user.getId(),
                                user.getName(), user.getAvatar(), duration, false, outgoing);
                    else
                        message = QDClient.getInstance().createAVMessage(user.getId(),
                                user.getName(), user.getAvatar(), duration, true, outgoing);
                    notifyCallEnd(message);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    };

    public final void notifyCallEnd(QDMessage msg) {
        // Sent with sendBroadcast rather than the local manager used for meeting.event, so a
        // receiver must be registered for this global action; finish follows once the record has
        // been handed off.
        Intent intent = new Intent("com.qd.eldanix.avend");
        intent.putExtra("message", msg);
        sendBroadcast(intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("file::" + resultCode + " requestCode" + requestCode);
        // Each pending callback is answered once and then nulled, so a chooser is never answered
        // twice.
        if (resultCode == RESULT_OK) {
            // Only request code 0 delivers a chosen file; other OK results leave the callbacks
            // pending.
            switch (requestCode) {
                case 0:
                    if (filePathCallback != null) {
                        // resultCode is already RESULT_OK here, so the result is the intent's data
                        // URI, or null when no intent came back.
                        Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                        filePathCallback.onReceiveValue(result);
                        filePathCallback = null;
                    }
                    if (filePathCallbacks != null) {
                        Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                        filePathCallbacks.onReceiveValue(new Uri[]{result});
                        filePathCallbacks = null;
                    }
                default:
                    break;
            }
        } else if (resultCode == RESULT_CANCELED) {
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
            if (filePathCallbacks != null) {
                // The array callback gets a one-element array holding null rather than null
                // itself.
                filePathCallbacks.onReceiveValue(new Uri[]{null});
                filePathCallbacks = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered first so that no call event is handled while the web view is being torn
        // down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callReceiver);
        if (webView != null) {
            webView.stopLoading();
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearHistory();
            webView.clearFormData();
            webView.clearCache(true);
            this.getCacheDir().delete();

            webView.removeAllViews();
            webView.destroy();
            webView = null;

        }

    }

    @Override
    public boolean onKeyUp(int KeyCode, KeyEvent event) {
        Log.d("KeyEvent", "KeyUp has been triggered on the view" + KeyCode);
        boolean result = false;
        switch (KeyCode) {

            // super.onKeyUp is not called, so back never finishes the activity directly; the
            // page's backbutton() function decides what happens, and returning true marks the key
            // as handled.
            case KeyEvent.KEYCODE_BACK: {
                Log.d("KeyEvent", "KeyUp has been triggered on the view KEYCODE_BACK" + KeyCode);

                webView.loadUrl("javascript:backbutton()");


                result = true;
                break;
            }

            case KeyEvent.KEYCODE_MENU: {


                // Menu and search keys reach the page as Cordova document events.
                webView.loadUrl("javascript:cordova.fireDocumentEvent('menubutton');");
                result = true;
                break;
            }

            case KeyEvent.KEYCODE_SEARCH: {

                webView.loadUrl("javascript:cordova.fireDocumentEvent('searchbutton');");
                result = true;
                break;
            }

            // Other keys return false and are not forwarded to the page.
            default: {
            }

        }
        return result;
    }

    public void sendToJs(String data) {
        // data is placed as a single-quoted string argument to the page's onJavaMessage function
        // and run through loadUrl.
        String script = "javascript:onJavaMessage('" + data + "')";
        webView.loadUrl(script);
    }

    public void startService(View view) {
        // Passes a JavaScript object literal with unquoted keys, carrying the exitRoom meeting
        // event, as the string handed to onJavaMessage.
        sendToJs("{event:'meeting',data:'exitRoom'}");
    }
}
