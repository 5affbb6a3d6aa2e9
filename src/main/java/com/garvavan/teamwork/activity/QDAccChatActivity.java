package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garvavan.teamwork.R;

/**
 * Messages of an official account ("accId", "title"): the app message list of that sender, with
 * the account's details behind the title button.
 */
public class QDAccChatActivity extends QDAppChatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("chatId", getIntent().getStringExtra("accId"));
        getIntent().putExtra("chatName", getIntent().getStringExtra("title"));
        super.onCreate(savedInstanceState);
        tvTitleRight.setText(R.string.acc_detail);
        tvTitleRight.setVisibility(View.VISIBLE);
        tvTitleRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, QDAccDetailActivity.class);
                intent.putExtra("accId", chatId);
                startActivity(intent);
            }
        });
    }
}
