/*
 * Searches the server in one of two modes, chosen by the "mode" extra. Pressing the keyboard's
 * search action resets pageIndex to 1 and calls search. Loading more increments pageIndex and
 * searches again with the box's current text. In user mode a page replaces or extends the list
 * depending on pageIndex, and a failure rolls the page back. Group mode makes one unpaged request,
 * so load-more is never turned on there. Tapping a result routes by its type, either to a group
 * chat or join request, or to a user's page.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDFriend;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.database.QDGroupDao;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.adapter.QDSearchAllAdapter;
import com.garvavan.teamwork.entity.QDSearchEntity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.List;

import unnamed.MultiItemClickListener;
import unnamed.SearchEntityFactory;

/**
 * Search of the server's directory: public groups to join in mode 1, otherwise users (paged by 20)
 * to open and add as friends.
 */
public class QDSearchRemoteActivity extends QDBaseActivity {
    public EditText searchInput;
    public ListView listView;
    public SmartRefreshLayout refreshLayout;
    public QDSearchAllAdapter adapter;
    /**
     * A value of 1 searches groups; any other value searches users.
     */
    public int mode;
    /**
     * This is the 1-based page of the user search. search's onError decrements it, so the next
     * load-more asks for the same page again.
     */
    public int pageIndex = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_remote);
        initEmptyView(R.mipmap.ic_empty_search, R.string.empty_search_result);
        mode = getIntent().getIntExtra("mode", 0);
        searchInput = findViewById(R.id.et_search);
        listView = findViewById(R.id.lv_list);
        refreshLayout = findViewById(R.id.refresh_layout);
        ((TextView) findViewById(R.id.tv_info)).setText(mode == 1 ? R.string.add_public_group : R.string.str_add_friend);
        // Pull-to-refresh stays off. Load-more is turned on only after a user search returns a
        // full page.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableLoadMore(false);
        adapter = new QDSearchAllAdapter(context);
        listView.setAdapter(adapter);
        listView.setEmptyView(viewEmpty);

        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput();
                finish();
            }
        });
        findViewById(R.id.iv_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Keys that are empty after trimming, and actions other than search, are ignored.
                String key = searchInput.getText().toString().trim();
                if (actionId == EditorInfo.IME_ACTION_SEARCH && !TextUtils.isEmpty(key)) {
                    hideSoftInput();
                    pageIndex = 1;
                    search(key);
                }
                // Returning false leaves the event unconsumed.
                return false;
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout layout) {
                pageIndex++;
                // Reads the search box again for the next page.
                search(searchInput.getText().toString().trim());
            }
        });
        listView.setOnItemClickListener(new MultiItemClickListener() {
            @Override
            public void OnMultiItemClickListener(AdapterView<?> parent, View view, int position, long id) {
                QDSearchEntity entity = adapter.getItem(position);
                Intent intent;
                // Entries of type 2 are handled as groups, and all others as users.
                if (entity.getType() == 2) {
                    // A group already joined opens its chat; any other asks to join it.
                    if (QDGroupDao.getInstance().getGroupById(entity.getId()) != null) {
                        intent = new Intent(context, QDGroupChatActivity.class);
                        intent.putExtra("chatId", entity.getId());
                        intent.putExtra("chatName", entity.getName());
                        intent.putExtra("chatAvatar", entity.getIcon());
                    } else {
                        // The group's id, name and icon are sent under the user keys, with mode 1.
                        intent = new Intent(context, QDAddContactActivity.class);
                        intent.putExtra("userId", entity.getId());
                        intent.putExtra("userName", entity.getName());
                        intent.putExtra("userAvatar", entity.getIcon());
                        intent.putExtra("mode", 1);
                    }
                } else {
                    intent = new Intent(context, QDUserDetailActivity.class);
                    intent.putExtra("userId", entity.getId());
                }
                startActivity(intent);
            }
        });
    }

    public final void search(String key) {
        // The waiting dialog shows only for a first page; later pages use the layout's load-more
        // footer.
        if (pageIndex == 1) {
            getWaitingDialog().showDialog();
        }
        if (mode == 1) {
            QDClient.getInstance().getGroupManager().searchGroupInner(key, -1, new QDResultCallBack<String>() {
                @Override
                public void onSuccess(String result) {
                    getWaitingDialog().dismissDialog();
                    List<QDSearchEntity> entities = new ArrayList<>();
                    // The result is a JSON array string, and each element must be an object.
                    for (JsonElement element : QDGson.getGson().fromJson(result, JsonArray.class)) {
                        entities.add(SearchEntityFactory.fromGroupJson(element.getAsJsonObject()));
                    }
                    // Group results always replace the list, since this mode has no paging.
                    adapter.setData(entities);
                }

                @Override
                public void onError(String error) {
                    getWaitingDialog().dismissDialog();
                    QDUtil.showToast(context, error);
                }
            });
            return;
        }
        QDClient.getInstance().getFriendManager().searchInnerUser(key, pageIndex, new QDResultCallBack<List<QDFriend>>() {
            @Override
            public void onSuccess(List<QDFriend> result) {
                getWaitingDialog().dismissDialog();
                // Ends the load-more footer; on a first page no load-more was running.
                refreshLayout.finishLoadMore();
                // A full page of 20 may have more behind it.
                refreshLayout.setEnableLoadMore(result.size() >= 20);
                List<QDSearchEntity> entities = new ArrayList<>();
                for (QDFriend friend : result) {
                    entities.add(SearchEntityFactory.fromFriend(friend));
                }
                // The first page replaces the list, and later pages append to it.
                if (pageIndex == 1) {
                    adapter.setData(entities);
                } else {
                    adapter.addData(entities);
                }
            }

            @Override
            public void onError(String error) {
                getWaitingDialog().dismissDialog();
                refreshLayout.finishLoadMore();
                if (pageIndex > 1) {
                    // Undoes the increment so the next load-more retries the failed page; page 1
                    // stays at 1.
                    pageIndex--;
                }
                QDUtil.showToast(context, error);
            }
        });
    }
}
