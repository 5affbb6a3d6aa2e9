package com.garvavan.teamwork.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.garvavan.teamwork.R;

/**
 * Scanned text that is neither an app code nor a whitelisted address, shown as it is.
 */
public class QDScanResultActivity extends QDBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        initTitleView();
        tvTitleBack.setText(R.string.scan_result);
        ((TextView) findViewById(R.id.tv_content)).setText(getIntent().getStringExtra("info"));
    }
}
