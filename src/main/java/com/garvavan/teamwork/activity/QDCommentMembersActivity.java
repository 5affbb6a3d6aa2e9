/*
 * Lists the members named in a JSON array passed as the "info" extra and returns the tapped row to
 * the caller. The row's position goes back as the "index" extra with RESULT_OK and the screen
 * closes, so the caller maps it onto the same array it sent.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.eldanix.base.http.QDGson;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.adapter.QDCommentMembersAdapter;

import com.google.gson.JsonArray;
import unnamed.MultiItemClickListener;

/**
 * 评论通知联系人
 *
 */

public class QDCommentMembersActivity extends QDBaseActivity {

    public ListView listView;
    public QDCommentMembersAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_member_list);
        initTitleView();
        tvTitleBack.setText(R.string.comment_member_title);
        // The reused layout's search box is hidden because this list only shows what was passed
        // in.
        findViewById(R.id.view_search).setVisibility(View.GONE);
        listView = findViewById(R.id.lv_list);
        adapter = new QDCommentMembersAdapter(context);
        listView.setAdapter(adapter);
        String info = getIntent().getStringExtra("info");
        JsonArray array = QDGson.getGson().fromJson(info, JsonArray.class);
        adapter.setData(array);
        listView.setOnItemClickListener(new MultiItemClickListener() {

            @Override
            public void OnMultiItemClickListener(AdapterView<?> adapter, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("index", position);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
