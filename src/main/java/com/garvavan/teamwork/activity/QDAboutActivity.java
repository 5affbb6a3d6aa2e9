/*
 * Shows the about screen with the app version and rows linking to agreement, policy and feedback
 * pages. onCreate reads the login config JSON and, from its client_ext field, decides whether the
 * feedback row and its divider appear. onClick routes taps on the three rows: the first two open
 * QDWebActivity on a help page, the third opens QDFeedbackActivity.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.eldanix.base.http.QDGson;
import com.eldanix.base.model.QDLoginInfo;
import com.garvavan.teamwork.R;

import unnamed.AppUtil;
import com.google.gson.JsonObject;

public class QDAboutActivity extends QDBaseActivity implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initTitleView();
        tvTitleBack.setText(R.string.str_about);
        ((TextView)findViewById(R.id.tv_version)).setText("v" + AppUtil.getVersionName(context));
        TextView tvAuthorized = findViewById(R.id.tv_authorized);
        String strConfig = QDLoginInfo.getInstance().getConfig();
        // The config is a JSON object whose client_ext member is itself a JSON string, so it is
        // parsed twice: once here and again below.
        JsonObject jsonObject = QDGson.getGson().fromJson(strConfig, JsonObject.class);
        // Hidden unconditionally; nothing below makes it visible again.
        tvAuthorized.setVisibility(View.GONE);
        if (jsonObject.has("client_ext")) {
            String strExt = jsonObject.get("client_ext").getAsString();
            JsonObject jsonObjectExt = QDGson.getGson().fromJson(strExt, JsonObject.class);
            // Show the feedback entry only when a feedback phone is configured
            if (jsonObjectExt.has("feedback_phone") && !TextUtils.isEmpty(jsonObjectExt.get("feedback_phone").getAsString())) {
                findViewById(R.id.iv_line1).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_title3).setVisibility(View.VISIBLE);
            }
        }
        // The third row's listener is set even when it stays GONE, since a GONE view receives no
        // taps.
        findViewById(R.id.tv_title1).setOnClickListener(this);
        findViewById(R.id.tv_title2).setOnClickListener(this);
        findViewById(R.id.tv_title3).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title1: {
                Intent intent = new Intent(context, QDWebActivity.class);
                // Both web rows share the same base URL and differ only in the help page path
                // passed under the "webUrl" extra.
                intent.putExtra("webUrl", AppUtil.getWebApiUrl() + "/help/agreement.html");
                startActivity(intent);
                break;
            }
            case R.id.tv_title2: {
                Intent intent = new Intent(context, QDWebActivity.class);
                intent.putExtra("webUrl", AppUtil.getWebApiUrl() + "/help/policy.html");
                startActivity(intent);
                break;
            }
            case R.id.tv_title3:
                startActivity(new Intent(context, QDFeedbackActivity.class));
                break;
            default:
                break;
        }
    }
}
