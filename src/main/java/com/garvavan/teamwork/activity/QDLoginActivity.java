/*
 * Handles password login and single-sign-on login. The form path goes through attemptLogin and the
 * SSO path through a web page opened for result; both end in doLogin. doLogin checks the server
 * settings, account, password and agreement flag, saves the account, builds the system option and
 * calls QDClient.login with this activity as callback. The callbacks then report progress in the
 * waiting dialog and show failure details. In onComplete they either open the main screen or, when
 * needsPwdChange finds the password policy unmet, clear the login flag and open the
 * change-password screen. The agreed, webLogin, firstLogin, pwdPolicy and pwdLevel fields carry
 * state between these steps.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.eldanix.base.QDClient;
import com.eldanix.base.callback.QDLoginCallBack;
import com.eldanix.base.callback.QDLoginCallBackManager;
import com.eldanix.base.config.QDSDKConfig;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.model.QDSystemOption;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.view.QDXEditText;

import unnamed.AppUtil;
import com.google.gson.JsonObject;
import androidx.core.content.ContextCompat;

/**
 * 登录
 */
public class QDLoginActivity extends QDBaseActivity implements View.OnClickListener, QDLoginCallBack, View.OnFocusChangeListener {

    public TextView settingView, forgetPwdView, errorView, mobileLoginView, agreementView, ssoLoginView;
    public QDXEditText accountEdit, pwdEdit;
    public Button loginButton;

    public boolean agreed = false;// 是否同意《用户协议和隐私政策》
    public int firstLogin = 0;// 是否初次登录
    public int pwdPolicy = 0;// 密码策略
    public int pwdLevel = 0;// 密码级别
    public boolean webLogin = false;// 是否为sso登录

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both flags are assigned before super.onCreate, so they are already set when the base
        // activity's onCreate runs.
        isFullScreen = true;
        isDarkStatus = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();// 初始化控件
        setupAgreementLinks();// 用户和隐私政策的点击响应
        // Prefills the account that doLogin saved on an earlier attempt, with the cursor placed at
        // its end.
        String account = QDLoginInfo.getInstance().getAccount();
        if (!TextUtils.isEmpty(account)) {
            accountEdit.setText(account);// 设置之前输入的账号
            accountEdit.setSelection(accountEdit.length());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters this activity from the login callback manager; it is the same object passed
        // as callback to QDClient.login in doLogin.
        QDLoginCallBackManager.getInstance().removeCallBack(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 137 is the request code used when opening the SSO page in onClick. Only a successful
        // result carrying a non-empty account continues, so a cancelled or empty result leaves the
        // form as it is.
        if (resultCode == RESULT_OK && requestCode == 137) { // SSO登录
            // 如果拿到账号，则进入登录环节
            if (data != null && !TextUtils.isEmpty(data.getStringExtra("account"))) {
                doLogin(data);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_setting:
                startActivity(new Intent(context, QDLoginSettingActivity.class));
                break;
            case R.id.tv_mobile_login: // 手机验证码登录
                startActivity(new Intent(context, QDLoginByMobileActivity.class));
                break;
            case R.id.tv_agreement: // 是否同意《用户协议和隐私政策》
                // doLogin refuses to proceed while this flag is false, and the checkbox icon is
                // redrawn to match each toggle.
                agreed = !agreed;
                updateAgreementCheckbox();
                break;
            case R.id.tv_sso_login: // sso登录
                // sso登录，首先获取到account，然后走doLogin流程
                Intent intent = new Intent(context, QDWebActivity.class);
                intent.putExtra("webUrl", "https://sso.example/portal/#/logOut?redirectUrl=https%3A%2F%2Fsso.example%2Fauth%2Fauthorize%3FclientId%3DYOUR_CLIENT_ID%26redirectUri%3Dhttp%253A%252F%252F203.0.113.20%252Fedu-portal%252F%2523%252Fuser%252Fsso%26responseType%3Dcode%26scope%3DuserInfo%26sign%3DYOUR_SIGN%26state%3Dhttp%3A%2F%2F203.0.113.30%3A8002%2Foem%2Fcustomer%2Fsso_callback%26display%3Dh5");
                // The SSO page's result comes back through onActivityResult under this same
                // request code.
                startActivityForResult(intent, 137);
                break;
            case R.id.btn_login: // 登录
                // Hides any earlier error before validating again.
                errorView.setVisibility(View.INVISIBLE);
                attemptLogin();
                break;
            default:
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.et_account:
                if (hasFocus) {
                    // The hint is cleared while the field has focus and restored from resources
                    // when it loses focus. The custom edit text is then given the new focus state
                    // and refreshed.
                    accountEdit.setHint("");// 去掉hint
                } else {
                    accountEdit.setHint(R.string.hint_login_account);
                }
                accountEdit.setHasFocused(hasFocus);
                accountEdit.refreshFocusState();
                break;
            case R.id.et_pwd:
                if (hasFocus) {
                    pwdEdit.setHint("");
                } else {
                    pwdEdit.setHint(R.string.hint_login_pwd);
                }
                pwdEdit.setHasFocused(hasFocus);
                pwdEdit.refreshFocusState();
                break;
            default:
                break;
        }
    }

    public final void attemptLogin() {
        // A null intent tells doLogin to read the credentials from the form.
        doLogin(null);
    }

    // 登录流程
    public final void doLogin(Intent intent) {
        String account, pwd;

        // 从sso登录过来，account和token都从intent中获取
        if (intent != null) {
            account = intent.getStringExtra("account");
            // On the SSO path the token extra is passed to QDClient.login in place of a password.
            pwd = intent.getStringExtra("token");
        } else {
            // Only the account is trimmed; the password is used exactly as typed.
            account = accountEdit.getText().toString().trim();
            pwd = pwdEdit.getText().toString();
        }

        // The checks run in order and stop at the first failure. A missing server address or a
        // zero port opens the server settings screen; otherwise an empty account, an empty
        // password or an unchecked agreement shows the matching error text.
        if (TextUtils.isEmpty(QDLoginInfo.getInstance().getLoginServer()) || QDLoginInfo.getInstance().getLoginPort() == 0) {
            startActivity(new Intent(context, QDLoginSettingActivity.class));
            return;
        } else if (TextUtils.isEmpty(account)) {
            errorView.setText(R.string.error_account_empty);
            errorView.setVisibility(View.VISIBLE);
            return;
        } else if (TextUtils.isEmpty(pwd)) {
            errorView.setText(R.string.error_pwd_empty);
            errorView.setVisibility(View.VISIBLE);
            return;
        } else if (!agreed) {
            errorView.setText(R.string.error_not_agree_agreement);
            errorView.setVisibility(View.VISIBLE);
            return;
        }

        // The account is saved before the login call, so it is prefilled next time even if this
        // login fails.
        QDLoginInfo.getInstance().setAccount(account);
        QDLoginInfo.getInstance().save();

        hideSoftInput();
        // needsPwdChange reads this flag later, in onComplete, to skip the password-strength check
        // for SSO logins.
        webLogin = intent != null;
        configureSystemOption(intent != null);
        getWaitingDialog().show();
        QDClient.getInstance().login(account, pwd, this);
    }

    @Override
    public void onLoginSuccess() {
        // The absolute value makes an offset ahead or behind both count. The limit is 10 × 60 ×
        // 1000 = 600,000, in whatever units getOffsetTime returns.
        if (Math.abs(QDLoginInfo.getInstance().getOffsetTime()) >= 10 * 60 * 1000) {
            QDUtil.showToast(context, R.string.offset_time_over);
        }

        // The stored config string is parsed as JSON. A firstdevicebind value of 1 only adds a
        // toast and does not stop the login.
        JsonObject configObj = QDGson.getGson().fromJson(QDLoginInfo.getInstance().getConfig(), JsonObject.class);
        if (configObj.has("firstdevicebind")) {
            int firstDevice = configObj.get("firstdevicebind").getAsInt();
            if (firstDevice == 1) {
                QDUtil.showToast(context, R.string.device_first_login);
            }
        }
    }

    @Override
    public void onLostConnect() {

    }

    @Override
    public void onComplete() {
        // Dismisses the dialog shown in doLogin before navigating away.
        getWaitingDialog().dismiss();
        AppUtil.setSpeakerMode(context, QDSDKConfig.getInstance().isHaveHook());

        // 根据初次登录标志和密码策略判断是否需要修改密码
        boolean isLoginSwitchModifyPwd = needsPwdChange();
        if (!isLoginSwitchModifyPwd) {
            // 打开主页面
            Intent intent = new Intent(context, QDMainActivity.class);
            // NEW_TASK together with CLEAR_TASK starts the main screen in a fresh task, so this
            // login screen is no longer on the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("isFromLogin", true);
            startActivity(intent);
        } else {
            // Stores the login state as not logged in before sending the user to change the
            // password.
            QDLoginInfo.getInstance().setLogin(false);
            QDLoginInfo.getInstance().save();
            // 跳转到修改密码页面
            Intent intent = new Intent(context, QDModifyPwdActivity.class);
            if (pwdPolicy == 1) { // 启用了密码策略
                intent.putExtra("level", pwdLevel);// 密码级别
            }
            // This reads the password field, not the token used on the SSO path.
            intent.putExtra("info", pwdEdit.getText().toString());// 登录密码
            intent.putExtra("firstLogin", firstLogin);// 是否初次登录
            intent.putExtra("mode", 1);
            startActivity(intent);
        }
    }

    @Override
    public void onProcess(String info) {
        // Progress names are matched ignoring case, and unrecognised ones leave the dialog text
        // unchanged.
        if (info.equalsIgnoreCase("onLoadingFriend")) {
            getWaitingDialog().setMessage(getResources().getString(R.string.loading_friend));
        } else if (info.equalsIgnoreCase("onLoadingGroup")) {
            getWaitingDialog().setMessage(getResources().getString(R.string.loading_group));
        } else if (info.equalsIgnoreCase("onLoadingConversation")) {
            getWaitingDialog().setMessage(getResources().getString(R.string.loading_conversation));
        }
    }

    @Override
    public void onLoginFailed(int code, String info) {
        getWaitingDialog().dismiss();
        errorView.setVisibility(View.VISIBLE);// 显示错误提示
        // The error shows the remaining attempts, the limit minus the current count: with
        // locked_pwd_limitcount 5 and locked_pwd_curcount 3 it shows 2. A missing key counts as 0.
        if (code == 208 && !TextUtils.isEmpty(info)) {// 登录失败，显示剩余可尝试次数
            JsonObject infoObj = QDGson.getGson().fromJson(info, JsonObject.class);
            int curPwdErrorCount = 0;
            if (infoObj.has("locked_pwd_curcount")) {
                curPwdErrorCount = infoObj.get("locked_pwd_curcount").getAsInt();
            }
            int pwdErrorLimitCount = 0;
            if (infoObj.has("locked_pwd_limitcount")) {
                pwdErrorLimitCount = infoObj.get("locked_pwd_limitcount").getAsInt();
            }
            errorView.setText(getResources().getString(R.string.error_login_failed, String.valueOf(pwdErrorLimitCount - curPwdErrorCount)));
        } else if (code == 271 && !TextUtils.isEmpty(info)) { // 账号已锁定，显示解锁剩余时间
            JsonObject infoObj = QDGson.getGson().fromJson(info, JsonObject.class);
            int leftSeconds = 0;
            if (infoObj.has("locked_pwd_unlockrtime")) {
                leftSeconds = infoObj.get("locked_pwd_unlockrtime").getAsInt();
            }
            String showString;
            // Below 60 seconds the text is fixed at 1 minute rather than 0.
            if (leftSeconds < 60) {// 剩余不到一分钟，则显示1分钟
                showString = getString(R.string.few_minutes, "1");
            } else {
                // For 3725 seconds, hours = 3725 / 3600 = 1 and minutes = (3725 % 3600) / 60 = 125
                // / 60 = 2, so the hour and minute texts are joined. For 600 seconds, hours is 0
                // and only 10 minutes is shown.
                int hours = leftSeconds / (60 * 60);
                int minutes = (leftSeconds % (60 * 60)) / 60;// 不足一小时的秒数，换算成取整的分钟数
                if (hours == 0) { // 只显示分钟
                    showString = getString(R.string.few_minutes, String.valueOf(minutes));
                } else { // 显示小时和分钟
                    showString = getString(R.string.few_hours, String.valueOf(hours)) + getString(R.string.few_minutes, String.valueOf(minutes));
                }
            }
            String result = getString(R.string.error_login_lock, showString);
            errorView.setText(result);
        } else {
            // Any other code, or 208 and 271 with empty info, falls back to the shared
            // error-message lookup.
            errorView.setText(AppUtil.getErrorMessage(context, code));
        }
    }

    // 配置参数
    public final void configureSystemOption(boolean web) {
        // The option is built anew on every attempt from the saved server settings, so values
        // changed in the settings screen apply to the next login.
        QDSystemOption option = new QDSystemOption();
        option.setDomain(QDLoginInfo.getInstance().getDomain());
        option.setServer(QDLoginInfo.getInstance().getLoginServer());
        option.setPort(QDLoginInfo.getInstance().getLoginPort());
        option.setLoginFlag(0);
        option.setEntry(true);
        option.setWebToken(web);
        option.setPushType(getPushType());
        option.setPushId(getPushToken());
        QDClient.getInstance().setOption(option);
    }

    // 是否需要修改密码
    public final boolean needsPwdChange() {
        // Fills firstLogin, pwdPolicy and pwdLevel from the config stored after login; keys
        // missing from it leave those fields at their previous values.
        JsonObject configObj = QDGson.getGson().fromJson(QDLoginInfo.getInstance().getConfig(), JsonObject.class);
        if (configObj.has("firstlogin")) { // 初次登录
            firstLogin = configObj.get("firstlogin").getAsInt();
        }
        if (configObj.has("client_ext")) {
            // client_ext holds JSON text inside a string value, so it is parsed a second time.
            JsonObject extObj = QDGson.getGson().fromJson(configObj.get("client_ext").getAsString(), JsonObject.class);
            if (extObj.has("pwd_policy")) {
                pwdPolicy = extObj.get("pwd_policy").getAsInt();
            }
            if (extObj.has("pwd_level")) {
                pwdLevel = extObj.get("pwd_level").getAsInt();
            }
        }

        // With the policy on, a first login always forces a change, an SSO login never does, and
        // otherwise the typed password is tested against pwdLevel. With the policy off, no change
        // is forced.
        if (pwdPolicy == 1) {
            if (firstLogin == 1) {
                return true;
            } else if (webLogin) {
                return false;
            } else {
                String pwd = pwdEdit.getText().toString();
                return !AppUtil.isPasswordValid(pwdLevel, pwd);
            }
        }
        return false;
    }

    // 《用户协议和隐私政策》
    public final void setupAgreementLinks() {
        SpannableString spanText = new SpannableString(agreementView.getText().toString());
        // Offsets are character indices into agreementView's text, with the end index exclusive:
        // chars 7–10 and 12–22. They must be updated if that string changes.
        spanText.setSpan(agreementSpan, 7, 11, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spanText.setSpan(policySpan, 12, 23, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        agreementView.setText(spanText);
    }

    /**
     * Both spans colour their text blue and open a help page under the web API base URL in
     * QDWebActivity.
     */
    public ClickableSpan agreementSpan = new ClickableSpan() {
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(getColor(R.color.colorBlue));
        }

        @Override
        public void onClick(View widget) {// 用户协议
            Intent intent = new Intent(context, QDWebActivity.class);
            intent.putExtra("webUrl", AppUtil.getWebApiUrl() + "/helpcenter_app/workpro/agreement.html");
            startActivity(intent);
        }
    };

    public ClickableSpan policySpan = new ClickableSpan() {
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(getColor(R.color.colorBlue));
        }

        @Override
        public void onClick(View widget) {// 隐私权政策
            Intent intent = new Intent(context, QDWebActivity.class);
            intent.putExtra("webUrl", AppUtil.getWebApiUrl() + "/helpcenter_app/workpro/policy.html");
            startActivity(intent);
        }
    };

    public final void updateAgreementCheckbox() {
        Drawable drawable;
        if (agreed) {
            drawable = ContextCompat.getDrawable(context, R.mipmap.ic_rounded_selected);
        } else {
            drawable = ContextCompat.getDrawable(context, R.mipmap.ic_rounded_unselect);
        }
        // setCompoundDrawables draws a drawable only within bounds already set on it, so these 35
        // × 35 pixel bounds are needed for the icon to show.
        drawable.setBounds(0, 0, 35, 35);
        agreementView.setCompoundDrawables(drawable, null, null, null);
    }

    // 初始化控件
    public final void initView() {
        accountEdit = findViewById(R.id.et_account);
        pwdEdit = findViewById(R.id.et_pwd);
        loginButton = findViewById(R.id.btn_login);
        settingView = findViewById(R.id.tv_setting);
        forgetPwdView = findViewById(R.id.tv_forget_pwd);
        errorView = findViewById(R.id.tv_error);
        mobileLoginView = findViewById(R.id.tv_mobile_login);
        agreementView = findViewById(R.id.tv_agreement);
        ssoLoginView = findViewById(R.id.tv_sso_login);

        // Without LinkMovementMethod, the clickable spans that setupAgreementLinks adds to this
        // text would not respond to taps.
        agreementView.setMovementMethod(LinkMovementMethod.getInstance());
        // Draws the unchecked icon at start, since agreed begins false.
        updateAgreementCheckbox();

        loginButton.setOnClickListener(this);
        settingView.setOnClickListener(this);
        forgetPwdView.setOnClickListener(this);
        mobileLoginView.setOnClickListener(this);
        agreementView.setOnClickListener(this);
        ssoLoginView.setOnClickListener(this);

        accountEdit.setOnFocusChangeListener(this);
        pwdEdit.setOnFocusChangeListener(this);
    }
}
