/*
 * Reuses the app-message chat screen for an official account by renaming the launch extras. It
 * then adds an account-details button to the title bar and a row of menu buttons loaded from the
 * server. Each menu button opens its url after the url is made absolute, and the row stays hidden
 * when the account has no menus.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldanix.base.QDClient;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import unnamed.AppUtil;

/**
 * Messages of an official account ("accId", "title"): the app message list of that sender, with
 * the account's menus below it (a menu opens its url) and the account's details behind the title button.
 */
public class QDAccChatActivity extends QDAppChatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The extras are rewritten before the inherited onCreate runs, so that setup sees the
        // account id and title under the keys "chatId" and "chatName".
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
        final LinearLayout menuBar = findViewById(R.id.ll_menu);
        QDClient.getInstance().getAccManager().getAccMenus(chatId, new QDResultCallBack<JsonArray>() {
            @Override
            public void onSuccess(JsonArray menus) {
                for (JsonElement element : menus) {
                    // Each menu entry needs the string fields "name" and "url"; getAsString on a
                    // missing field throws.
                    final JsonObject menu = element.getAsJsonObject();
                    TextView menuView = new TextView(context);
                    menuView.setGravity(Gravity.CENTER);
                    menuView.setTextColor(getResources().getColor(R.color.colorBlue));
                    menuView.setText(menu.get("name").getAsString());
                    menuView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtil.openUrl(context, AppUtil.toAbsoluteUrl(menu.get("url").getAsString()));
                        }
                    });
                    // A width of 0 with weight 1 gives every button an equal share of the bar, so
                    // three menus take a third each.
                    menuBar.addView(menuView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                }
                // An empty menu list hides the bar; an error only shows a toast and leaves the bar
                // as it is.
                menuBar.setVisibility(menus.size() > 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(String error) {
                QDUtil.showToast(context, error);
            }
        });
    }
}
