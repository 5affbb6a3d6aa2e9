package com.garvavan.teamwork;

import android.app.Application;

import com.eldanix.base.QDClient;
import com.eldanix.base.util.QDLog;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.utils.QDRecorderUtil;
import com.garvavan.teamwork.utils.QDWXShare;
import com.garvavan.teamwork.widget.NotificationHelper;
import com.tencent.smtt.sdk.QbSdk;
import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * Starts the IM client (binds the IM service), the notification channels, the voice player's
 * sensor, WeChat sharing and push registration. The push type is the phone's push service:
 * 1 HMS (its token is fetched by the splash screen and stored with setPushToken2), 2 MiPush.
 */
public class QDApplication extends Application {
    public static final String TAG = "QDApplication";
    public static final String MIPUSH_APP_ID = "YOUR_MIPUSH_APP_ID";
    public static final String MIPUSH_APP_KEY = "YOUR_MIPUSH_APP_KEY";

    public int pushType;
    public String pushToken;

    /**
     * Passed to QbSdk.initX5Environment by the splash screen; only logs whether the X5 core loaded.
     */
    public QbSdk.PreInitCallback preInitCallback = new QbSdk.PreInitCallback() {
        @Override
        public void onCoreInitFinished() {
        }

        @Override
        public void onViewInitFinished(boolean isX5) {
            QDLog.i(TAG, "X5 core loaded: " + isX5);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        QDClient.getInstance().init(this);
        new NotificationHelper(this);
        QDRecorderUtil.initialize(this);
        QDWXShare.getInstance().register(this);
        pushType = QDUtil.getPushType();
        if (pushType == 2) {
            MiPushClient.registerPush(this, MIPUSH_APP_ID, MIPUSH_APP_KEY);
        }
    }

    public String getPushToken() {
        if (pushType == 2) {
            return MiPushClient.getRegId(this);
        }
        return pushToken;
    }

    public int getPushType() {
        return pushType;
    }

    public void setPushToken2(String token) {
        this.pushToken = token;
    }
}
