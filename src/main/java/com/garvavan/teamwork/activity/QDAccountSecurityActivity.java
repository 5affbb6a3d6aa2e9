/*
 * Shows two setting rows, each with an arrow, and opens the password screen or the fingerprint
 * screen depending on which row was tapped.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garvavan.teamwork.R;

import unnamed.SettingItemHolder;

/**
 * Account and security: change password and the fingerprint login setting.
 */
public class QDAccountSecurityActivity extends QDBaseActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_security);
        initTitleView();
        tvTitleBack.setText(R.string.account_safe);
        initRow(R.id.view_pwd, R.string.modify_pwd);
        initRow(R.id.view_fingerprint, R.string.setting_fingerprint);
    }

    /**
     * Wraps a row layout in a SettingItemHolder, sets its title, shows its arrow and routes its
     * clicks to this activity.
     */
    public final void initRow(int id, int title) {
        View row = findViewById(id);
        SettingItemHolder holder = new SettingItemHolder(row);
        holder.titleText.setText(title);
        holder.arrowView.setVisibility(View.VISIBLE);
        row.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.view_pwd) {
            startActivity(new Intent(context, QDModifyPwdActivity.class));
        } else {
            startActivity(new Intent(context, QDSettingFingerprintActivity.class));
        }
    }
}
