/*
 * Shows only a confirmation dialog for a scanned login code and closes either way: confirming
 * passes the "guid" extra to scanCodeSuccess before finishing, while cancelling just finishes.
 */
package com.garvavan.teamwork.activity;

import android.os.Bundle;

import com.eldanix.base.QDClient;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.view.QDWarnDialog;

/**
 * Confirms the web/PC login whose QR code ("guid") was scanned.
 */
public class QDCodeLoginActivity extends QDBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String guid = getIntent().getStringExtra("guid");
        getWarnDialog().setContent(R.string.confirm_web_login);
        getWarnDialog().setShowCancel(true);
        // With cancelable off, back or an outside tap cannot close the dialog, so the user must
        // press one of its two buttons, each of which ends the screen.
        getWarnDialog().setCancelable(false);
        getWarnDialog().setConfirmListener(new QDWarnDialog.DeleteConfirmListener() {
            @Override
            public void onSure() {
                QDClient.getInstance().scanCodeSuccess(guid);
                finish();
            }
        });
        getWarnDialog().setCancelListener(new QDWarnDialog.CancelListener() {
            @Override
            public void onCancel() {
                finish();
            }
        });
        getWarnDialog().showDialog();
    }
}
