package com.garvavan.teamwork.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.http.QDGson;
import com.garvavan.teamwork.R;
import com.google.gson.JsonArray;

import unnamed.MergeMessageAdapter;

/**
 * The records of a merged forward ("chat history" card). The message content is the JSON array of
 * records built by QDClient.createMergeMessage.
 */
public class QDMergeMessageActivity extends QDBaseActivity {
    public ListView listView;
    public MergeMessageAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_black_list);
        initTitleView();
        tvTitleBack.setText(getIntent().getStringExtra("searchTitle"));
        QDMessage message = getIntent().getParcelableExtra("message");
        listView = findViewById(R.id.lv_list);
        adapter = new MergeMessageAdapter(context, QDGson.getGson().fromJson(message.getContent(), JsonArray.class));
        listView.setAdapter(adapter);
    }
}
