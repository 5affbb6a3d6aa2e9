/*
 * Runs an SMS-code login in two taps. The code button checks the number, sets the client options
 * and requests a code. The login button checks both fields, sets the options again, shows the
 * waiting dialog and calls login with this activity as the QDLoginCallBack. Of the callbacks, only
 * onComplete and onLoginFailed do anything; onDestroy removes this activity from
 * QDLoginCallBackManager.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.eldanix.base.QDClient;
import com.eldanix.base.callback.QDLoginCallBack;
import com.eldanix.base.callback.QDLoginCallBackManager;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.model.QDSystemOption;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;

import unnamed.AppUtil;

/**
 * Login with an SMS code: the code is sent to the mobile number, then the number and code log in
 * (login flag 2). A completed login opens the main screen as the password login does.
 */
public class QDLoginByMobileActivity extends QDBaseActivity implements QDLoginCallBack {
    public EditText mobileEdit, codeEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_by_mobile);
        initTitleView();
        tvTitleBack.setText(R.string.mobile_login);
        mobileEdit = findViewById(R.id.et_mobile);
        codeEdit = findViewById(R.id.et_code);
        findViewById(R.id.tv_get_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = mobileEdit.getText().toString().trim();
                if (TextUtils.isEmpty(mobile)) {
                    // An empty number is ignored without any message.
                    return;
                }
                // Options are set before the code request as well as before login, so the client
                // holds this screen's settings whichever call comes first.
                setLoginOption();
                QDClient.getInstance().getMessageCode(mobile, new QDResultCallBack() {
                    @Override
                    public void onSuccess(Object result) {
                        QDUtil.showToast(context, R.string.send_success);
                    }

                    @Override
                    public void onError(String error) {
                        // AppUtil.getErrorMessage turns the error into display text.
                        QDUtil.showToast(context, AppUtil.getErrorMessage(context, error));
                    }
                });
            }
        });
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = mobileEdit.getText().toString().trim();
                String code = codeEdit.getText().toString().trim();
                if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(code)) {
                    return;
                }
                // The keyboard is hidden before the waiting dialog appears.
                hideSoftInput();
                setLoginOption();
                getWaitingDialog().showDialog();
                QDClient.getInstance().login(mobile, code, QDLoginByMobileActivity.this);
            }
        });
    }

    /**
     * Builds a new QDSystemOption each time from the stored domain, login server and port, with
     * login flag 2, entry on and the current push type and token, and gives it to the client.
     */
    public final void setLoginOption() {
        QDSystemOption option = new QDSystemOption();
        option.setDomain(QDLoginInfo.getInstance().getDomain());
        option.setServer(QDLoginInfo.getInstance().getLoginServer());
        option.setPort(QDLoginInfo.getInstance().getLoginPort());
        option.setLoginFlag(2);
        option.setEntry(true);
        option.setPushType(getPushType());
        option.setPushId(getPushToken());
        QDClient.getInstance().setOption(option);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes this activity from QDLoginCallBackManager once it is destroyed, since it was
        // passed to login as the callback.
        QDLoginCallBackManager.getInstance().removeCallBack(this);
    }

    /**
     * Left empty: this screen moves on in onComplete, not here.
     */
    @Override
    public void onLoginSuccess() {
    }

    @Override
    public void onLostConnect() {
    }

    @Override
    public void onProcess(String info) {
    }

    @Override
    public void onComplete() {
        getWaitingDialog().dismissDialog();
        Intent intent = new Intent(context, QDMainActivity.class);
        // NEW_TASK with CLEAR_TASK discards this screen and everything below it, so back from the
        // main screen does not return to login.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Tells the main screen that a fresh login opened it.
        intent.putExtra("isFromLogin", true);
        startActivity(intent);
    }

    @Override
    public void onLoginFailed(int code, String info) {
        getWaitingDialog().dismissDialog();
        // Only the numeric code is turned into the shown message; info is not displayed.
        QDUtil.showToast(context, AppUtil.getErrorMessage(context, code));
    }
}
