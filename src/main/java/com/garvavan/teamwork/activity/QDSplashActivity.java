/*
 * Runs the launch screen: it shows a splash image with a fade animation, fills in default
 * connection settings, and decides where the app goes next. Two flags, agreed and animationEnded,
 * gate navigation, and navigateToNext returns early until both are true. Whichever comes last, the
 * animation end or the user's agreement, starts the next screen. On first launch an agreement
 * dialog must be accepted before push, crash reporting and the X5 web environment are initialized;
 * on later launches these start at once. The next screen is login, fingerprint login or the main
 * screen, carrying any push payload from the launch intent.
 */
package com.garvavan.teamwork.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.eldanix.base.QDClient;
import com.eldanix.base.config.QDSDKConfig;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.util.QDUtil;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.smtt.sdk.QbSdk;
import com.garvavan.teamwork.QDApplication;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.fragment.QDAgreementDialogFragment;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.util.Random;

import unnamed.FingerprintHelper;
import unnamed.ImageLoaderUtil;
import unnamed.IntStateHolder;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.google.gson.JsonObject;

/**
 * 启动引导初始化页面
 *
 */
public class QDSplashActivity extends AppCompatActivity {
    private static final String TAG = "QDSplashActivity";
    public Animation alphaAnimation;
    public ImageView splashImage;
    public Context context;
    /**
     * Both flags start false and are set on separate paths: agreed by the dialog or initData, and
     * animationEnded by the animation listener.
     */
    public boolean agreed = false, animationEnded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntStateHolder.getInstance().setValue(1);
        // When the app's task already exists and the launcher starts this activity again,
        // finishing here returns the user to the existing task instead of running the splash a
        // second time.
        if (!isTaskRoot()) {
            Intent mainIntent = getIntent();
            String action = mainIntent.getAction();
            if (mainIntent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.BLACK);
        // An intent that only brought an existing instance to the front also finishes, so the
        // launch flow is not repeated.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        context = this;
        setContentView(R.layout.activity_splash);
        splashImage = findViewById(R.id.iv_splash);
        alphaAnimation = AnimationUtils.loadAnimation(this, R.anim.splash_alpha);
        // The stored config holds client_ext as a JSON string, so it is parsed a second time to
        // reach the splash image setting.
        if (!TextUtils.isEmpty(QDLoginInfo.getInstance().getConfig())) {
            JsonObject root = QDGson.getGson().fromJson(QDLoginInfo.getInstance().getConfig(), JsonObject.class);
            if (root.has("client_ext")) {
                JsonObject clientExt = QDGson.getGson().fromJson(root.get("client_ext").getAsString(), JsonObject.class);
                if (clientExt.has("ui_splash_screen_mobile")) {
                    String url = clientExt.get("ui_splash_screen_mobile").getAsString();
                    // Several comma-separated urls mean one is picked at random on each launch.
                    // For "a.png,b.png" the split gives two entries, and nextInt(2) picks index 0
                    // or 1. The default drawable shows until the image loads.
                    if (url.contains(",")) {
                        String[] urls = url.split(",");
                        int ram = new Random().nextInt(urls.length);
                        ImageLoaderUtil.getInstance().loadImageWithPlaceholder(context, urls[ram], splashImage, R.drawable.im_splash_activity_background);
                    } else {
                        ImageLoaderUtil.getInstance().loadImageWithPlaceholder(context, url, splashImage, R.drawable.im_splash_activity_background);
                    }
                }
            }

        }
        initData();
    }

    public final void fetchPushToken() {
        // getToken blocks, so the lookup runs on a new thread. The token is logged only as empty
        // or masked, and it is stored on the application when non-empty.
        new Thread() {
            @Override
            public void run() {
                try {
                    String appId = AGConnectServicesConfig.fromContext(context).getString("client/app_id");
                    String token = HmsInstanceId.getInstance(context).getToken(appId, "HCM");
                    Log.i(TAG, "get token:" + (TextUtils.isEmpty(token) ? "empty" : "***"));

                    if (!TextUtils.isEmpty(token)) {
                        ((QDApplication) getApplication()).setPushToken2(token);
                    }
                } catch (ApiException e) {
                    Log.e(TAG, "get token failed, " + e);
                }
            }
        }.start();
    }

    public final void startSplashAnimation() {
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Log.e(TAG, "animation start");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.e(TAG, "animation end");
                animationEnded = true;
                navigateToNext();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                Log.e(TAG, "animation repeat");

            }
        });
        splashImage.setAnimation(alphaAnimation);
    }

    public final void showAgreementDialog() {
        QDAgreementDialogFragment agreementDialog = new QDAgreementDialogFragment();
        agreementDialog.setOnAgreementListener(new QDAgreementDialogFragment.OnAgreementListener() {
            @Override
            public void onAgree() {
                // On first launch these initializations wait for agreement and repeat the
                // non-first branch of initData; the HMS token is fetched only for push type 1.
                if (QDUtil.getPushType() == 1) {
                    fetchPushToken();
                }
                CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
                QbSdk.PreInitCallback callback = ((QDApplication) getApplication()).preInitCallback;
                QbSdk.initX5Environment(getApplicationContext(), callback);

                // Clearing the first-launch flag and saving it means later launches skip the
                // dialog.
                QDLoginInfo.getInstance().setFirst(false);
                QDLoginInfo.getInstance().save();
                agreed = true;
                navigateToNext();
            }

            @Override
            public void onDisagree() {
                System.exit(0);
            }
        });
        agreementDialog.showNow(getSupportFragmentManager(), "QDAgreementDialogFragment");
    }

    public final void navigateToNext() {
        // Called from both the animation end and the agreement; returning when either is missing
        // means the next screen starts once both have happened. Example: on first launch the
        // animation ends while the dialog is open, so this returns, and the later onAgree call
        // passes.
        if (!agreed || !animationEnded) {
            return;
        }
        Intent intent;
        if (QDLoginInfo.getInstance().isLogin()) {
            // Fingerprint login is chosen only when the SDK config enables it and the device
            // supports it.
            if (QDSDKConfig.getInstance().getConfigFingerprint() && FingerprintHelper.isAvailable(context)) {
                intent = new Intent(context, QDFingerprintLoginActivity.class);
            } else {
                intent = new Intent(context, QDMainActivity.class);
            }

            if (QDClient.getInstance().isOnline()) {
                intent.putExtra("isFromLogin", true);
            }

            // The push payload is copied to the next screen under "avdata", and where it lies in
            // the launch intent depends on the push type. Types 5 and 6 carry it as a plain string
            // extra, type 2 in the extras of a MiPushMessage, and type 1 as a bundle key.
            int pushType = ((QDApplication) getApplication()).getPushType();
            if (pushType == 5 || pushType == 6) {
                intent.putExtra("avdata", getIntent().getStringExtra("avdata"));
            } else if (pushType == 2) {
                MiPushMessage message = (MiPushMessage) getIntent().getSerializableExtra("key_message");
                if (message != null) {
                    intent.putExtra("avdata", message.getExtra().get("avdata"));
                }
            } else if (pushType == 1) {
                Bundle extras = getIntent().getExtras();
                if (extras != null && extras.containsKey("avdata")) {
                    intent.putExtra("avdata", extras.getString("avdata"));
                }
            }
        } else {
            intent = new Intent(context, QDLoginActivity.class);
        }
        // Clearing the task removes the splash from the back stack, so pressing back on the next
        // screen does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public void initData() {
        // Missing login settings get defaults, and a port of 0 counts as unset.
        if (TextUtils.isEmpty(QDLoginInfo.getInstance().getDomain())) {
            QDLoginInfo.getInstance().setDomain("default");
        }
        // sdk地址为空时赋默认初始化信息
        if (TextUtils.isEmpty(QDLoginInfo.getInstance().getLoginServer())) {
            QDLoginInfo.getInstance().setLoginServer("203.0.113.10");
        }
        // sdk端口为空时赋默认初始化信息
        if (QDLoginInfo.getInstance().getLoginPort() == 0) {
            QDLoginInfo.getInstance().setLoginPort(5771);
        }

        // The animation is attached before the agreement branch runs. On later launches agreed is
        // therefore already true when the animation ends, and navigation follows directly.
        startSplashAnimation();
        if (QDLoginInfo.getInstance().isFirst()) {
            showAgreementDialog();
        } else {
            if (QDUtil.getPushType() == 1) {
                fetchPushToken();
            }
            QbSdk.PreInitCallback callback = ((QDApplication) getApplication()).preInitCallback;
            QbSdk.initX5Environment(getApplicationContext(), callback);
            agreed = true;
            CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        }
    }
}
