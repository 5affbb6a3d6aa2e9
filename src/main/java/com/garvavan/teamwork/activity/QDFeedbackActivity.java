package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.eldanix.base.http.QDGson;
import com.eldanix.base.model.QDLoginInfo;
import com.garvavan.teamwork.R;
import com.google.gson.JsonObject;

import unnamed.SettingItemHolder;

/**
 * Feedback: the feedback phone of the server config (client_ext.feedback_phone, the setting the
 * about screen offers this page for); a tap dials it.
 */
public class QDFeedbackActivity extends QDBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initTitleView();
        tvTitleBack.setText(R.string.str_feedback);
        // client_ext is a JSON document stored as a string inside the config.
        JsonObject config = QDGson.getGson().fromJson(QDLoginInfo.getInstance().getConfig(), JsonObject.class);
        JsonObject ext = QDGson.getGson().fromJson(config.get("client_ext").getAsString(), JsonObject.class);
        final String phone = ext.get("feedback_phone").getAsString();
        View row = findViewById(R.id.view_phone);
        SettingItemHolder holder = new SettingItemHolder(row);
        holder.titleText.setText(R.string.call_phone);
        holder.valueText.setText(phone);
        holder.arrowView.setVisibility(View.VISIBLE);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
            }
        });
    }
}
