/*
 * Logs a remembered user back in after a fingerprint check, showing the saved avatar and name.
 * onCreate starts authentication at once: above Android P it goes through FingerprintHelper
 * directly, otherwise through a dialog fragment that holds the helper's cipher, and both report to
 * the same callback, which calls login2. login2 sets the client options and logs in with the
 * stored account and token, with this activity receiving the login events. onComplete opens the
 * main screen and forwards any "avdata" the launch intent carried for the current push type. A
 * failed login, or choosing account login, clears the login flag and returns to QDLoginActivity.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldanix.base.QDClient;
import com.eldanix.base.callback.QDLoginCallBack;
import com.eldanix.base.callback.QDLoginCallBackManager;
import com.eldanix.base.config.QDSDKConfig;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.model.QDSystemOption;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.QDApplication;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.fragment.QDFingerprintDialogFragment;
import com.xiaomi.mipush.sdk.MiPushMessage;

import unnamed.AppUtil;
import unnamed.BottomActionSheet;
import unnamed.FingerprintHelper;
import unnamed.ImageLoaderUtil;
import com.bumptech.glide.Glide;
import com.google.gson.JsonObject;
import unnamed.MultiClickListener;

public class QDFingerprintLoginActivity extends QDBaseActivity implements QDLoginCallBack {

    public ImageView avatarView;
    public TextView nameView;
    public ImageView fingerprintView;
    public Button moreButton;
    public BottomActionSheet bottomDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fingerprint_login);
        initTitleView();
        tvTitleBack.setText(R.string.welcome_back);
        avatarView = findViewById(R.id.iv_icon);
        nameView = findViewById(R.id.tv_name);
        fingerprintView = findViewById(R.id.iv_fingerprint);
        moreButton = findViewById(R.id.btn_more);
        ImageLoaderUtil.getInstance().loadAvatar(context,
                QDLoginInfo.getInstance().getUserId(),
                QDLoginInfo.getInstance().getUserName(),
                QDLoginInfo.getInstance().getUserIcon(), avatarView);
        nameView.setText(QDLoginInfo.getInstance().getUserName());
        authenticateFingerprint();
        initBottomDialog();
        fingerprintView.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                authenticateFingerprint();
            }
        });
        moreButton.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                bottomDialog.show();
            }
        });
    }

    public final void authenticateFingerprint() {
        // Above API 28, FingerprintHelper shows the prompt itself; on 28 and below the dialog
        // fragment shows it with the cipher that initCipher prepared, so initCipher must run
        // before getCipher.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            FingerprintHelper.setCallback(callback);
            FingerprintHelper.authenticate(context);
        } else {
            FingerprintHelper.initCipher();
            QDFingerprintDialogFragment fragment = new QDFingerprintDialogFragment();
            fragment.setCipher(FingerprintHelper.getCipher());
            fragment.setCallback(callback);
            fragment.showNow(getSupportFragmentManager(), "QDFingerprintDialogFragment");
        }
    }

    /**
     * One callback shared by both authentication paths; any call to onResult starts the login.
     */
    public FingerprintHelper.Callback callback = new FingerprintHelper.Callback() {
        @Override
        public void onResult(Boolean aBoolean) {
            QDFingerprintLoginActivity.this.login2();
        }
    };


    public final void initBottomDialog() {
        BottomActionSheet.BottomActionSheetBuilder builder = new BottomActionSheet.BottomActionSheetBuilder();
        builder.setContext(context);
        // The sheet has one item, so any tap means "log in with account", which is handled the
        // same way as back.
        builder.setItems(new String[]{getString(R.string.login_with_account)});
        builder.setCancelable(true);
        builder.setOnItemClickListener(new BottomActionSheet.OnActionSheetItemClickListener() {
            @Override
            public void onItemClick(String item, int pos) {
                QDFingerprintLoginActivity.this.onBackPressed();
            }
        });
        bottomDialog = builder.build();
    }


    @Override
    public void onBackPressed() {
        // Marks the user as logged out and saves that before going to the login screen.
        QDLoginInfo.getInstance().setLogin(false);
        QDLoginInfo.getInstance().save();
        Intent intent = new Intent(context, QDLoginActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the task, so only the login
        // screen is left.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes this activity from the login callback manager when it is destroyed.
        QDLoginCallBackManager.getInstance().removeCallBack(this);
    }

    public final void login2() {
        // The options are set before the login call so the client uses the stored domain, server,
        // port and push details.
        setupSystemOption();
        getWaitingDialog().show();
        QDClient.getInstance().login(QDLoginInfo.getInstance().getAccount(), QDLoginInfo.getInstance().getLoginToken(), this);
    }

    public final void setupSystemOption() {
        QDSystemOption option = new QDSystemOption();
        option.setDomain(QDLoginInfo.getInstance().getDomain());
        option.setServer(QDLoginInfo.getInstance().getLoginServer());
        option.setPort(QDLoginInfo.getInstance().getLoginPort());
        option.setEntry(true);
        option.setLoginFlag(4);
        option.setPushType(getPushType());
        option.setPushId(getPushToken());
        QDClient.getInstance().setOption(option);
    }

    @Override
    public void onComplete() {
        getWaitingDialog().dismiss();
        AppUtil.setSpeakerMode(context, QDSDKConfig.getInstance().isHaveHook());
        Intent intent = new Intent(context, QDMainActivity.class);
        // The application's push type decides where "avdata" is read from. Types 5 and 6 read a
        // string extra directly, type 2 reads it from the extras map of the push message stored
        // under "key_message", and type 1 reads it from the intent bundle only if the key is
        // there. Other types forward nothing.
        int type = ((QDApplication) getApplication()).getPushType();
        if (type == 5 ||
                type == 6) {
            String avdata = getIntent().getStringExtra("avdata");
            intent.putExtra("avdata", avdata);
        } else if (type == 2) {
            MiPushMessage msg = (MiPushMessage) getIntent().getSerializableExtra("key_message");
            if (msg != null) {
                intent.putExtra("avdata", msg.getExtra().get("avdata"));
            }
        } else if (type == 1) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null && bundle.containsKey("avdata")) {
                String avdata = bundle.getString("avdata");
                intent.putExtra("avdata", avdata);
            }
        }
        // Clearing the task makes the main screen the root, which also removes this activity
        // without a call to finish.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("isFromLogin", true);
        startActivity(intent);
    }

    @Override
    public void onLoginSuccess() {
        // The stored config is JSON whose "client_ext" member is itself a JSON string, so it is
        // parsed twice.
        JsonObject wrapper = QDGson.getGson().fromJson(QDLoginInfo.getInstance().getConfig(), JsonObject.class);
        if (wrapper.has("client_ext")) {
            JsonObject ext = QDGson.getGson().fromJson(wrapper.get("client_ext").getAsString(), JsonObject.class);
            if (ext.has("ui_splash_screen_mobile")) {
                String headUrl = ext.get("ui_splash_screen_mobile").getAsString();
                String batchURL = AppUtil.toAbsoluteUrl(headUrl);
                // Only preloads the splash image into Glide's cache so a later load can use it;
                // nothing is displayed here.
                Glide.with(context)
                        .load(batchURL)
                        .preload();
            }
        }
    }

    @Override
    public void onLostConnect() {
    }

    @Override
    public void onLoginFailed(int errorCode, String message) {
        getWaitingDialog().dismiss();
        QDUtil.showToast(context, AppUtil.getErrorMessage(context, errorCode));
        // After the error toast, reuses the back path to log out and return to the login screen.
        onBackPressed();
    }

    @Override
    public void onProcess(String flag) {
        // Updates the waiting dialog text for the three known loading stages; any other flag
        // leaves the text unchanged.
        if (flag.equalsIgnoreCase("onLoadingFriend")) {
            getWaitingDialog().setMessage(getResources().getString(R.string.loading_friend));
        } else if (flag.equalsIgnoreCase("onLoadingGroup")) {
            getWaitingDialog().setMessage(getResources().getString(R.string.loading_group));
        } else if (flag.equalsIgnoreCase("onLoadingConversation")) {
            getWaitingDialog().setMessage(getResources().getString(R.string.loading_conversation));
        }
    }
}
