/*
 * Runs a combined search over chat messages, groups and friends and shows the matches in a tabbed
 * list, with one tab for everything and one each for friends, groups and messages. A search starts
 * from the keyboard's search action, or from each non-empty text change when flag 1024 is set. It
 * then goes through searchMessages, which reads group and single-chat messages locally, and on to
 * searchGroups, whose reply calls searchFriends, which ends in applyFriendResults and
 * showSelectedTab. The four result lists and searchKey are shared by these steps, and each success
 * reply is checked against searchKey so a newer search discards older replies. Tapping a row opens
 * a chat, a user detail or a fuller search screen, chosen by the row's type.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDFriend;
import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.database.QDFriendDao;
import com.eldanix.base.database.QDMessageDao;
import com.eldanix.base.http.QDGson;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.adapter.QDSearchAllAdapter;
import com.garvavan.teamwork.entity.QDSearchEntity;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import unnamed.MultiItemClickListener;
import unnamed.SearchEntityFactory;

/**
 * 搜索页面
 */
public class QDSearchAllActivity extends QDBaseActivity implements TextWatcher {

    public ListView resultList;
    public QDSearchAllAdapter resultAdapter;

    /**
     * allResults feeds the first tab and ends up ordered friends, groups, then messages, because
     * the message rows are appended first and the group and friend sections are later inserted at
     * index 0; the other three lists back the remaining tabs.
     */
    public List<QDSearchEntity> allResults;
    public List<QDSearchEntity> messageResults;
    public List<QDSearchEntity> groupResults;
    public List<QDSearchEntity> friendResults;

    public TabLayout tabLayout;

    /**
     * Loaded from R.array.search_tabs; indexes 1 and 2 also serve as the friend and group section
     * headers, so the array's order must match the tab positions used in showSelectedTab.
     */
    public String[] tabTitles;

    public EditText searchEditText;
    public TextView cancelText;
    public ImageView clearButton;

    // The very string of the latest search: a reply to any earlier one, even for the same text, is dropped.
    private String searchKey;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Also reached when the clear button empties the field; every list and the adapter are
        // reset so no rows from the last search remain.
        if (s.length() == 0) {
            groupResults.clear();
            allResults.clear();
            messageResults.clear();
            friendResults.clear();
            resultAdapter.clearItems();
            // Replies still on their way are dropped.
            searchKey = null;

            // Restores the default hint that the editor action listener replaces with the typed
            // text.
            tvEmpty.setText(R.string.empty_search);
        }
    }

    /**
     * 显示选中的TAB
     */
    public final void showSelectedTab() {
        // Position 0 shows the combined list, 1 friends, 2 groups, and any other position, 3 or
        // higher, shows messages.
        int position = tabLayout.getSelectedTabPosition();

        if (position == 0) {
            resultAdapter.setItems(allResults);
        } else if (position == 1) {
            resultAdapter.setItems(friendResults);
        } else if (position == 2) {
            resultAdapter.setItems(groupResults);
        } else {
            resultAdapter.setItems(messageResults);
        }
    }

    public final void initView() {
        searchEditText = findViewById(R.id.et_search);
        cancelText = findViewById(R.id.tv_cancel);
        clearButton = findViewById(R.id.iv_clear);
        TextView okText = findViewById(R.id.tv_info);
        resultList = findViewById(R.id.lv_list);
        tabLayout = findViewById(R.id.tab_layout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_all);
        initView();
        initEmptyView(R.mipmap.ic_empty_search, R.string.empty_search);

        // One tab is created per string, so the number of tabs follows the resource array.
        tabTitles = getResources().getStringArray(R.array.search_tabs);
        for (String title : tabTitles) {
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setText(title);
            tabLayout.addTab(tab);
        }

        allResults = new ArrayList<>();
        groupResults = new ArrayList<>();

        messageResults = new ArrayList<>();
        friendResults = new ArrayList<>();

        resultAdapter = new QDSearchAllAdapter(context);
        resultList.setAdapter(resultAdapter);
        resultList.setEmptyView(viewEmpty);

        searchEditText.addTextChangedListener(this);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                showSoftInput(searchEditText);
            }
        }, 500);

        // Registered only once the tabs and all four lists exist, since showSelectedTab reads
        // those lists.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showSelectedTab();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires afterTextChanged with length 0, which clears the
                // results and drops pending replies.
                searchEditText.setText("");
            }
        });


        // Flag 1024 selects the search trigger: without it a search runs only on the keyboard's
        // search action; with it every non-empty text change searches, and friends are looked up
        // locally in searchFriends.
        if (!AppUtil.hasCflag(1024)) {
            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        String searchText = searchEditText.getText().toString().trim();
                        if (!TextUtils.isEmpty(searchText)) {
                            searchMessages(searchText);
                        }
                    }
                    // Runs for every editor action, not only search, and even when the trimmed
                    // text is empty; the typed text is HTML-escaped before being wrapped in font
                    // tags, so characters such as < or & show as text.
                    String key = "<font>" + getResources().getString(R.string.search_start) + "</font><font color='#3087F8'>" + TextUtils.htmlEncode(searchEditText.getText().toString()) + "</font><font>" + getResources().getString(R.string.search_end) + "</font>";
                    tvEmpty.setText(Html.fromHtml(key));
                    // Returning false lets the default handling of the action run as well.
                    return false;
                }
            });
        } else {
            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Runs on every keystroke; an empty string starts no search.
                    if (s.length() == 0) {
                        return;
                    }
                    // The raw, untrimmed text is searched; each call builds a new String, so
                    // replies for the previous keystroke fail the identity check against
                    // searchKey.
                    searchMessages(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        resultList.setOnItemClickListener(new MultiItemClickListener() {
            @Override
            public void OnMultiItemClickListener(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = null;
                QDSearchEntity entity = resultAdapter.getItem(position);


                // Types 6 to 9 are the 'more' rows added by the search methods and open
                // QDSearchActivity with the typed text and a mode. Types 2 and 3 open a group chat
                // or a user detail. Message rows 4 and 5 open a per-chat search or the chat
                // itself. Any type not listed leaves intent null, so tapping that row does
                // nothing.
                switch (entity.getType()) {

                    // 更多群组
                    case 6:
                        intent = new Intent(context, QDSearchActivity.class);
                        intent.putExtra("searchText", searchEditText.getText().toString());
                        intent.putExtra("mode", 0);
                        break;

                    // 群组
                    case 2:
                        intent = new Intent(context, QDGroupChatActivity.class);
                        intent.putExtra("chatId", entity.getId());
                        intent.putExtra("chatName", entity.getName());
                        intent.putExtra("chatAvatar", entity.getIcon());


                        break;

                    // 更多好友
                    case 7:
                        intent = new Intent(context, QDSearchActivity.class);
                        intent.putExtra("searchText", searchEditText.getText().toString());
                        intent.putExtra("mode", 6);
                        break;

                    // 更多群聊消息
                    case 8:
                        intent = new Intent(context, QDSearchActivity.class);
                        intent.putExtra("searchText", searchEditText.getText().toString());
                        intent.putExtra("mode", 1);
                        break;

                    // 更多单聊消息
                    case 9:
                        intent = new Intent(context, QDSearchActivity.class);
                        intent.putExtra("searchText", searchEditText.getText().toString());
                        intent.putExtra("mode", 3);
                        break;

                    // 好友
                    case 3:
                        intent = new Intent(context, QDUserDetailActivity.class);
                        intent.putExtra("userId", entity.getId());
                        break;

                    // 群聊消息
                    case 4:

                        // A count of 2 or more opens the matches within chat getId(); a count of 1
                        // opens the group chat positioned at that message's time.
                        if (entity.getCount() > 1) {
                            intent = new Intent(context, QDSearchActivity.class);
                            intent.putExtra("searchText", searchEditText.getText().toString());
                            intent.putExtra("mode", 2);
                            intent.putExtra("chatId", entity.getId());
                        } else {
                            intent = new Intent(context, QDGroupChatActivity.class);
                            intent.putExtra("chatId", entity.getId());
                            intent.putExtra("chatName", entity.getName());
                            intent.putExtra("chatAvatar", entity.getIcon());
                            intent.putExtra("messageTime", entity.getTime());

                        }
                        break;

                    // 单聊消息
                    case 5:
                        if (entity.getCount() > 1) {
                            intent = new Intent(context, QDSearchActivity.class);
                            intent.putExtra("searchText", searchEditText.getText().toString());
                            intent.putExtra("mode", 4);
                            intent.putExtra("chatId", entity.getId());
                        } else {
                            intent = new Intent(context, QDPersonChatActivity.class);
                            intent.putExtra("chatId", entity.getId());
                            intent.putExtra("chatName", entity.getName());
                            intent.putExtra("chatAvatar", entity.getIcon());
                            intent.putExtra("messageTime", entity.getTime());
                        }

                        break;
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
        });
    }


    /**
     * 搜索好友（本地或服务器）
     */
    public final void searchFriends(final String key) {
        // Cleared here rather than in searchMessages; applyFriendResults refills it with every
        // match, not only the three shown in the combined list.
        friendResults.clear();


        // With flag 1024 the lookup is local and synchronous, so applyFriendResults runs before
        // this method returns.
        if (AppUtil.hasCflag(1024)) {
            applyFriendResults(QDFriendDao.getInstance().searchFriend(key));
        } else {
            // Shown only for the server lookup; both callbacks dismiss it before any staleness
            // check, so even an outdated reply closes it.
            getWaitingDialog().show();
            QDClient.getInstance().getFriendManager().searchInnerUser(key, 1, new QDResultCallBack<List<QDFriend>>() {
                @Override
                public void onSuccess(List<QDFriend> friends) {
                    getWaitingDialog().dismiss();
                    if (key != searchKey) {
                        return;
                    }
                    applyFriendResults(friends);
                }

                @Override
                public void onError(String message) {
                    getWaitingDialog().dismiss();
                    // On failure no friend section is added; the tab is redrawn from whatever the
                    // lists hold at that moment.
                    showSelectedTab();
                }
            });
        }
    }

    /**
     * 搜索群聊和单聊消息，之后继续搜索群组
     */
    public final void searchMessages(String key) {

        // searchKey is set before any asynchronous step so that replies for earlier keys are
        // discarded; the group and friend lists are cleared later, by searchGroups and
        // searchFriends.
        resultAdapter.setKeyword(key);
        searchKey = key;
        allResults.clear();
        messageResults.clear();

        // Both message lookups are local and synchronous; only the group search, and the friend
        // search without flag 1024, wait on a callback.
        List<QDMessage> group = QDMessageDao.getInstance().searchGroupMessage(key);
        List<QDMessage> person = QDMessageDao.getInstance().searchMessageBySelfAccount(key);


        boolean groupMore = false;
        boolean personMore = false;

        // An empty result adds no section at all; otherwise the section starts with a spacer
        // entity followed by a header row.
        if (group.size() != 0) {
            messageResults.add(SearchEntityFactory.createEmptyEntity());
            messageResults.add(SearchEntityFactory.createNameSearch(getResources().getString(R.string.group_chat)));

            // At most three rows are shown per section, and a longer result adds a type 8 'more'
            // row instead. For example, 5 group hits give a spacer, a header, 3 messages and the
            // type 8 row, for six entries.
            if (group.size() > 3) {
                groupMore = true;
                group = group.subList(0, 3);
            }

            for (QDMessage message : group) {

                QDSearchEntity temp = SearchEntityFactory.fromMessage(message);

                messageResults.add(temp);
            }
            if (groupMore)
                messageResults.add(SearchEntityFactory.createTypedEntity(8));


        }


        if (person.size() != 0) {

            messageResults.add(SearchEntityFactory.createEmptyEntity());
            messageResults.add(SearchEntityFactory.createNameSearch(getResources().getString(R.string.person_chat)));


            // Same three-row cap as for group messages; here the 'more' row is type 9, which the
            // click handler maps to mode 3.
            if (person.size() > 3) {
                personMore = true;
                person = person.subList(0, 3);
            }

            for (QDMessage message : person) {

                QDSearchEntity temp = SearchEntityFactory.fromMessage(message);

                messageResults.add(temp);
            }
            if (personMore)
                messageResults.add(SearchEntityFactory.createTypedEntity(9));
        }

        // Messages go into the combined list first, and the group and friend sections are later
        // inserted ahead of them.
        allResults.addAll(messageResults);

        // Groups are searched next and their reply starts the friend search, so the tabs are
        // refreshed once, at the end of that chain.
        searchGroups(key);
    }

    public final void searchGroups(final String key) {
        groupResults.clear();

        QDClient.getInstance().getGroupManager().searchGroupInner(key, 4, new QDResultCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                // An outdated reply stops the chain here, so no friend search follows for the old
                // key.
                if (key != searchKey) {
                    return;
                }
                // The reply is parsed as a JSON array of group objects and handed on for display.
                JsonArray jsonArray = QDGson.getGson().fromJson(result, JsonArray.class);

                applyGroupResults(jsonArray);

                searchFriends(key);

            }

            @Override
            public void onError(String message) {
                // A failed group search for the current key still continues to friends, leaving
                // the group section empty.
                if (key != searchKey) {
                    return;
                }
                searchFriends(key);
            }
        });
    }

    public final void applyGroupResults(JsonArray jsonArray) {

        List<QDSearchEntity> tempList = new ArrayList<>();


        boolean groupMore = false;

        // An empty array adds nothing, not even a header.
        if (jsonArray.size() > 0) {
            int toIndex = jsonArray.size();

            // groupResults keeps just the first three groups, and a type 6 row leads to the full
            // group search. For example, 5 groups give three group rows plus the 'more' row.
            if (jsonArray.size() > 3) {
                groupMore = true;
                toIndex = 3;
            }
            QDSearchEntity entity;
            for (int i = 0; i < toIndex; i++) {
                JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();

                entity = SearchEntityFactory.fromGroupJson(jsonObject);
                groupResults.add(entity);
            }
            tempList.add(SearchEntityFactory.createEmptyEntity());
            tempList.add(SearchEntityFactory.createNameSearch(tabTitles[2]));
            tempList.addAll(groupResults);

            if (groupMore) {
                tempList.add(SearchEntityFactory.createTypedEntity(6));
            }

            // Inserted at the front, ahead of the message sections already in the combined list.
            allResults.addAll(0, tempList);
        }

    }


    public final void applyFriendResults(List<QDFriend> friends) {


        List<QDSearchEntity> tempList = new ArrayList<>();

        // A null or empty list adds no section, yet the tab is still redrawn below.
        if (friends != null && friends.size() != 0) {

            tempList.add(SearchEntityFactory.createEmptyEntity());
            tempList.add(SearchEntityFactory.createNameSearch(tabTitles[1]));

            for (QDFriend friend : friends) {
                QDSearchEntity entity = SearchEntityFactory.fromFriend(friend);
                friendResults.add(entity);
            }
            // For example, 5 friends put all 5 into friendResults, but only the first 3 plus a
            // type 7 'more' row go into the combined list.
            if (friendResults.size() > 3) {
                tempList.addAll(friendResults.subList(0, 3));
                tempList.add(SearchEntityFactory.createTypedEntity(7));
            } else {
                tempList.addAll(friendResults);
            }
        }
        // Inserting at index 0 places friends ahead of the group section, giving the combined
        // order friends, groups, messages.
        allResults.addAll(0, tempList);

        // The normal end of the search chain, where the finished lists reach the adapter through
        // the selected tab.
        showSelectedTab();
    }


}
