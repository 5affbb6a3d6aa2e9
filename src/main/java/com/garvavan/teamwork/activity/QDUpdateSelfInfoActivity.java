/*
 * Edits one field of the user's own profile. Save sends the trimmed text as the only entry of the
 * map given to setUserInfo. On success the same text goes back to the caller with RESULT_OK; on
 * error a toast shows and editing can continue.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.eldanix.base.QDClient;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;

import java.util.HashMap;
import java.util.Map;

import unnamed.MultiClickListener;

/**
 * Editor of one field of the own profile: "mode" is the field key (email, phone, mobile, title,
 * empcode...), "title" its label and "info" the old value. The saved value goes back under "info".
 */
public class QDUpdateSelfInfoActivity extends QDBaseActivity {
    public EditText valueEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_label_set_name);
        initTitleView();
        tvTitleBack.setText(getIntent().getStringExtra("title"));
        tvTitleRight.setText(R.string.str_save);
        tvTitleRight.setVisibility(View.VISIBLE);
        // Captured once as a final value, so the click listener always sends under the key the
        // screen was opened with.
        final String key = getIntent().getStringExtra("mode");
        valueEdit = findViewById(R.id.et_name);
        valueEdit.setHint(getIntent().getStringExtra("title"));
        valueEdit.setText(getIntent().getStringExtra("info"));
        // Puts the cursor after the old value.
        valueEdit.setSelection(valueEdit.length());
        tvTitleRight.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // Trimmed once, so the caller receives exactly the value that was saved.
                final String value = valueEdit.getText().toString().trim();
                Map<String, String> params = new HashMap<>();
                params.put(key, value);
                getWaitingDialog().showDialog();
                QDClient.getInstance().getSelfManager().setUserInfo(params, new QDResultCallBack() {
                    @Override
                    public void onSuccess(Object o) {
                        getWaitingDialog().dismissDialog();
                        Intent intent = new Intent();
                        intent.putExtra("info", value);
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onError(String error) {
                        getWaitingDialog().dismissDialog();
                        QDUtil.showToast(context, error);
                    }
                });
            }
        });
    }
}
