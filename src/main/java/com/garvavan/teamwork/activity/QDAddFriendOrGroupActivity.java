/*
 * Searches people and then groups by a typed keyword and shows both in one list. The person search
 * always hands on to the group search, whether it succeeds or fails, so person rows come before
 * group rows. Each hit is added to results and to the adapter together, so a list position points
 * to the same row in both. open() acts on the row's type: a person opens their profile, a group
 * found in the local group table opens its chat, and any other group gets a join request.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds people and groups by keyword. A person opens their profile (where the friend request is
 * sent); a group I am in opens its chat, any other group gets a join request.
 */
public class QDAddFriendOrGroupActivity extends QDBaseActivity {
    public ArrayAdapter<String> adapter;
    /** Result rows: QDFriend for people, group JsonObject for groups. */
    public List<Object> results = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend_or_group);
        initTitleView();
        tvTitleBack.setText(R.string.add_friend_or_group);
        ListView listView = findViewById(R.id.lv_list);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        final EditText searchEdit = findViewById(R.id.et_search);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                hideSoftInput();
                // Any editor action starts a search, the enter key included, and the keyword is
                // trimmed first.
                search(searchEdit.getText().toString().trim());
                return true;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position can index results directly because rows were added in the same
                // order as their objects.
                open(results.get(position));
            }
        });
    }

    /**
     * Both lists are cleared before the request, so rows from the last keyword vanish even if this
     * search finds nothing.
     */
    public final void search(final String key) {
        results.clear();
        adapter.clear();
        QDClient.getInstance().getFriendManager().searchInnerUser(key, 1, new QDResultCallBack<List<QDFriend>>() {
            @Override
            public void onSuccess(List<QDFriend> friends) {
                for (QDFriend friend : friends) {
                    results.add(friend);
                    adapter.add(friend.getName());
                }
                // The group search runs only after the people arrive, which keeps group rows after
                // person rows.
                searchGroups(key);
            }

            @Override
            public void onError(String error) {
                QDUtil.showToast(context, error);
                // A failed person search still goes on to the groups, so one failure does not hide
                // the other half.
                searchGroups(key);
            }
        });
    }

    public final void searchGroups(String key) {
        QDClient.getInstance().getGroupManager().searchGroupInner(key, 0, new QDResultCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                // The reply is a JSON array of group objects; "name" labels the row here, and
                // open() later reads "gid", "name" and "avatar" from it.
                JsonArray groups = QDGson.getGson().fromJson(result, JsonArray.class);
                for (int i = 0; i < groups.size(); i++) {
                    JsonObject group = groups.get(i).getAsJsonObject();
                    results.add(group);
                    adapter.add(getString(R.string.contact_group) + ": " + group.get("name").getAsString());
                }
            }

            @Override
            public void onError(String error) {
                QDUtil.showToast(context, error);
            }
        });
    }

    public final void open(Object item) {
        if (item instanceof QDFriend) {
            Intent intent = new Intent(context, QDUserDetailActivity.class);
            intent.putExtra("userId", ((QDFriend) item).getAccount());
            startActivity(intent);
            return;
        }
        JsonObject group = (JsonObject) item;
        String groupId = group.get("gid").getAsString();
        if (QDGroupDao.getInstance().getGroupById(groupId) != null) {
            Intent intent = new Intent(context, QDGroupChatActivity.class);
            intent.putExtra("chatId", groupId);
            intent.putExtra("chatName", group.get("name").getAsString());
            intent.putExtra("chatAvatar", group.get("avatar").getAsString());
            startActivity(intent);
            return;
        }
        QDClient.getInstance().getGroupManager().applyJoinGroup(groupId, "", new QDResultCallBack() {
            @Override
            public void onSuccess(Object result) {
                QDUtil.showToast(context, R.string.send_success);
            }

            @Override
            public void onError(String error) {
                QDUtil.showToast(context, error);
            }
        });
    }
}
