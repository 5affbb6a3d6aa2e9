/*
 * Shows one switch for fingerprint login, starting from the stored QDSDKConfig flag. Turning it on
 * runs a fingerprint check: through FingerprintHelper on Android P and newer, or through a
 * QDFingerprintDialogFragment holding a cipher on older versions. The switch only ends up on if
 * fingerprintCallback reports true. Turning it off asks for confirmation in the warning dialog:
 * onSure saves false, and onCancel puts the switch back to the stored value.
 */
package com.garvavan.teamwork.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;

import com.eldanix.base.config.QDSDKConfig;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.fragment.QDFingerprintDialogFragment;
import com.garvavan.teamwork.view.QDWarnDialog;

import unnamed.FingerprintHelper;
import unnamed.MultiClickListener;
import unnamed.SettingItemHolder;

/**
 * Activity for finger print setting
 */
public class QDSettingFingerprintActivity extends QDBaseActivity implements QDWarnDialog.DeleteConfirmListener,
        QDWarnDialog.CancelListener {
    public Switch fingerprintSwitch;
    /**
     * Both check paths report here, and the result is copied into the switch.
     */
    public FingerprintHelper.Callback fingerprintCallback = new FingerprintHelper.Callback() {
        @Override
        public void onResult(Boolean result) {
            fingerprintSwitch.setChecked(result);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_fingerprint);

        //监听返回按钮
        initTitleView();
        //设置标题
        tvTitleBack.setText(R.string.setting_fingerprint);

        //指纹登录
        SettingItemHolder holder = new SettingItemHolder(findViewById(R.id.view_fingerprint_login));
        holder.titleText.setText(R.string.fingerprint_login);
        holder.arrowView.setVisibility(View.GONE);
        holder.switchView.setVisibility(View.VISIBLE);
        fingerprintSwitch = holder.switchView;
        fingerprintSwitch.setChecked(QDSDKConfig.getInstance().getConfigFingerprint());

        //初始化警告弹窗
        getWarnDialog().setShowCancel(true);
        getWarnDialog().setSureListener(this);
        getWarnDialog().setContentText(getString(R.string.is_cancel_fingerprint));
        getWarnDialog().setCancelListener(this);
        // A click on a Switch fires after it has toggled, so isChecked() here is the state the
        // user just chose.
        holder.switchView.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                if (fingerprintSwitch.isChecked()) {
                    // The switch is forced off first and only turned on by a true result. If no
                    // fingerprint hardware is available, it simply stays off.
                    holder.switchView.setChecked(false);
                    if (FingerprintHelper.isAvailable(context)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            FingerprintHelper.setCallback(fingerprintCallback);
                            FingerprintHelper.authenticate(context);
                        } else {
                            // The cipher must be initialised before getCipher() is handed to the
                            // dialog fragment.
                            FingerprintHelper.initCipher();
                            QDFingerprintDialogFragment dialogFragment = new QDFingerprintDialogFragment();
                            dialogFragment.setCipher(FingerprintHelper.getCipher());
                            dialogFragment.setCallback(fingerprintCallback);
                            dialogFragment.showNow(getSupportFragmentManager(), "QDFingerprintDialogFragment");
                        }
                    }
                } else {
                    // Turning the switch off does not change the config yet. That only happens in
                    // onSure.
                    getWarnDialog().showDialog();
                }
            }
        });
    }

    @Override
    public void onCancel() {
        //用户取消设置后，刷新fingerprint的开关
        fingerprintSwitch.setChecked(QDSDKConfig.getInstance().getConfigFingerprint());
    }

    @Override
    public void onSure() {
        QDSDKConfig.getInstance().setConfigFingerprint(false);
    }
}
