/*
 * Changes the user's own password after checking the three fields locally, then calls setUserPwd
 * on the self manager. Intent extras shape the screen before any input. "info" prefills the old
 * password and hides its field. "mode" 1 shows a first-login or policy tip, and on success it also
 * finishes the pending login and opens the main screen. "level" picks the hint and the rule that
 * AppUtil.isPasswordValid applies. modifyPwd is reached only after all three local checks pass.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.eldanix.base.QDClient;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;

import unnamed.AppUtil;
import unnamed.MultiClickListener;

/**
 * Change of the own password. Mode 1 comes from the login screen (first login or a password that
 * fails the server's policy): "info" holds the password just used and "level" the policy's rule;
 * on success the login is completed and the main screen opens.
 */
public class QDModifyPwdActivity extends QDBaseActivity {
    public EditText oldEdit;
    public EditText newEdit;
    public EditText confirmEdit;
    /**
     * Value 1 or 2 sets the matching rule hint; any other value, including the default 0, keeps
     * the layout's hint and is still passed to AppUtil.isPasswordValid unchanged.
     */
    public int level;
    /**
     * Only value 1 adds the login completion on success; with any other value, success just closes
     * the screen.
     */
    public int mode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_pwd);
        initTitleView();
        tvTitleBack.setText(R.string.modify_pwd);
        oldEdit = findViewById(R.id.et_old);
        newEdit = findViewById(R.id.et_new);
        confirmEdit = findViewById(R.id.et_confirm);
        TextView tipText = findViewById(R.id.tv_tip);

        level = getIntent().getIntExtra("level", 0);
        mode = getIntent().getIntExtra("mode", 0);
        String oldPwd = getIntent().getStringExtra("info");
        // The hidden field still holds the value, so both the empty check and modifyPwd read it as
        // if it had been typed.
        if (!TextUtils.isEmpty(oldPwd)) {
            oldEdit.setText(oldPwd);
            oldEdit.setVisibility(View.GONE);
        }
        if (mode == 1) {
            // Only firstLogin 1 selects the first-login text; a missing extra or any other value
            // shows the policy warning.
            tipText.setText(getIntent().getIntExtra("firstLogin", 0) == 1 ? R.string.pwd_first_login : R.string.pwd_policy_warn);
        } else {
            tipText.setVisibility(View.GONE);
        }
        if (level == 1) {
            newEdit.setHint(R.string.pwd_rule_1);
        } else if (level == 2) {
            newEdit.setHint(R.string.pwd_rule_2);
        }

        findViewById(R.id.btn_sure).setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                String pwd = newEdit.getText().toString();
                // The checks run in this order and stop at the first failure, so nothing is sent.
                // For example, new "abc" with confirm "abd" shows pwd_not_match even if "abc"
                // would also break the rule.
                if (TextUtils.isEmpty(oldEdit.getText()) || TextUtils.isEmpty(pwd)) {
                    QDUtil.showToast(context, R.string.error_pwd_empty);
                } else if (!pwd.equals(confirmEdit.getText().toString())) {
                    QDUtil.showToast(context, R.string.pwd_not_match);
                } else if (!AppUtil.isPasswordValid(level, pwd)) {
                    // The rule message follows the level: 2 shows rule 2, and every other level
                    // shows rule 1.
                    QDUtil.showToast(context, level == 2 ? R.string.pwd_rule_2 : R.string.pwd_rule_1);
                } else {
                    modifyPwd(oldEdit.getText().toString(), pwd);
                }
            }
        });
    }

    public final void modifyPwd(String oldPwd, String pwd) {
        getWaitingDialog().showDialog();
        QDClient.getInstance().getSelfManager().setUserPwd(oldPwd, pwd, new QDResultCallBack() {
            @Override
            public void onSuccess(Object o) {
                getWaitingDialog().dismissDialog();
                QDUtil.showToast(context, R.string.modify_pwd_success);
                if (mode == 1) {
                    // The login screen left the login unsaved until the password was changed.
                    QDLoginInfo.getInstance().setLogin(true);
                    QDLoginInfo.getInstance().save();
                    Intent intent = new Intent(context, QDMainActivity.class);
                    // NEW_TASK together with CLEAR_TASK empties the current task, so Back from the
                    // main screen cannot return to this screen or the login.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("isFromLogin", true);
                    startActivity(intent);
                }
                // Runs in both modes; in mode 1 it comes after the main screen has been started.
                finish();
            }

            @Override
            public void onError(String error) {
                // The screen stays open and the typed fields are kept, so the user can correct the
                // input and retry.
                getWaitingDialog().dismissDialog();
                QDUtil.showToast(context, error);
            }
        });
    }
}
