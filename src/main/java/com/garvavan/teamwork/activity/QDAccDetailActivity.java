/*
 * Loads an official account's details, its first page of articles and its follow state in
 * parallel, and fills the screen as each answer arrives. The follow state sets the follow button's
 * label and decides whether the send-message button is shown. A successful follow or unfollow call
 * simply flips that state. Tapping an article builds a history model from the article's JSON and
 * opens it in the web page.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eldanix.base.QDClient;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.model.QDAccHistoryModel;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import unnamed.AppUtil;
import unnamed.ImageLoaderUtil;
import unnamed.MultiItemClickListener;

/**
 * An official account ("accId"): avatar, name and introduction, follow / unfollow, its articles (a tap
 * opens the article's page with the article) and its messages behind the title button.
 */
public class QDAccDetailActivity extends QDBaseActivity {
    public String accId;
    public String accName;
    /**
     * This stays false until the detail request answers, so a tap on the button before then sends
     * a follow request.
     */
    public boolean followed;
    public Button followButton;
    public ArrayAdapter<String> articleAdapter;
    /**
     * Holds the article JSON in the same order as the adapter rows, so a row position indexes
     * straight into it.
     */
    public JsonArray articles = new JsonArray();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acc_detail);
        initTitleView();
        tvTitleBack.setText(R.string.acc_detail);
        accId = getIntent().getStringExtra("accId");
        followButton = findViewById(R.id.btn_follow);
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFollow();
            }
        });
        tvTitleRight.setText(R.string.str_send_msg);
        tvTitleRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, QDAccChatActivity.class);
                intent.putExtra("accId", accId);
                intent.putExtra("title", accName);
                startActivity(intent);
            }
        });
        articleAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        ListView articleList = findViewById(R.id.lv_list);
        articleList.setAdapter(articleAdapter);
        articleList.setOnItemClickListener(new MultiItemClickListener() {
            @Override
            public void OnMultiItemClickListener(AdapterView<?> parent, View view, int position, long id) {
                // The web page shares the article as its model says.
                JsonObject article = articles.get(position).getAsJsonObject();
                // Every article field read here must be a string in the JSON; the mobile url is
                // made absolute and then resolved before it becomes "webUrl".
                QDAccHistoryModel model = new QDAccHistoryModel();
                model.setTitle(article.get("title").getAsString());
                model.setIntro(article.get("intro").getAsString());
                model.setCover(article.get("image").getAsString());
                model.setPcUrl(article.get("pc_url").getAsString());
                model.setMobileUrl(article.get("mobile_url").getAsString());
                Intent intent = new Intent(context, QDWebActivity.class);
                intent.putExtra("webUrl", AppUtil.resolveUrl(AppUtil.toAbsoluteUrl(model.getMobileUrl())));
                intent.putExtra("accArticle", model);
                startActivity(intent);
            }
        });
        QDClient.getInstance().getAccManager().getAccHistory(accId, 1, 20, new QDResultCallBack<JsonArray>() {
            @Override
            public void onSuccess(JsonArray result) {
                // The list is replaced, not appended, and the adapter receives the rows in the
                // same order; only page 1, with up to 20 articles, is requested.
                articles = result;
                for (JsonElement element : result) {
                    JsonObject article = element.getAsJsonObject();
                    // Each row shows the title and the intro on two lines.
                    articleAdapter.add(article.get("title").getAsString() + "\n" + article.get("intro").getAsString());
                }
            }

            @Override
            public void onError(String error) {
                QDUtil.showToast(context, error);
            }
        });
        // Only the detail request drives the waiting dialog; the article request runs without it.
        getWaitingDialog().showDialog();
        QDClient.getInstance().getAccManager().getAccDetail(accId, new QDResultCallBack<JsonObject>() {
            @Override
            public void onSuccess(JsonObject acc) {
                getWaitingDialog().dismissDialog();
                // accName is what the send-message button later passes as the chat title, and it
                // stays null until this answer arrives.
                accName = acc.get("name").getAsString();
                ((TextView) findViewById(R.id.tv_name)).setText(accName);
                ((TextView) findViewById(R.id.tv_intro)).setText(acc.get("intro").getAsString());
                ImageLoaderUtil.getInstance().loadImage(context, AppUtil.toAbsoluteUrl(acc.get("avatar").getAsString()),
                        (ImageView) findViewById(R.id.iv_icon));
                // The server marks a followed account with followed == 1; any other number counts
                // as not followed.
                setFollowed(acc.get("followed").getAsInt() == 1);
            }

            @Override
            public void onError(String error) {
                getWaitingDialog().dismissDialog();
                QDUtil.showToast(context, error);
            }
        });
    }

    /**
     * Shows the send-message button only while the account is followed, and labels the button with
     * the action a tap would take.
     */
    public final void setFollowed(boolean followed) {
        this.followed = followed;
        followButton.setText(followed ? R.string.acc_unfollow : R.string.acc_follow);
        tvTitleRight.setVisibility(followed ? View.VISIBLE : View.GONE);
    }

    /**
     * Chooses unfollow or follow from the current state and flips that state only after the server
     * confirms, so a failed call leaves the button and the state unchanged apart from the toast.
     */
    public final void toggleFollow() {
        QDResultCallBack callBack = new QDResultCallBack() {
            @Override
            public void onSuccess(Object result) {
                setFollowed(!followed);
            }

            @Override
            public void onError(String error) {
                QDUtil.showToast(context, error);
            }
        };
        if (followed) {
            QDClient.getInstance().getAccManager().cancelFollowAcc(accId, callBack);
        } else {
            QDClient.getInstance().getAccManager().followAcc(accId, callBack);
        }
    }
}
