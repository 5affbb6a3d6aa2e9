/*
 * Drives one search screen whose behaviour is picked by the integer "mode" extra, with every
 * result list shown through a single QDSearchAllAdapter. Modes 0 to 5 search again on each text
 * change through performSearch. Mode 6 does so only when flag 1024 is set; otherwise it asks the
 * server for users a page at a time through searchUsers when the keyboard's search action fires.
 * Tapping a row opens a chat, a user detail or a narrower search, forwards or shares content, or
 * toggles the row in a multi-select list returned to the caller. The activity registers with
 * EventBus so that a "finish" string posted by any registered instance closes it as well.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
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

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDFriend;
import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.util.QDUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.adapter.QDSearchAllAdapter;
import com.garvavan.teamwork.entity.QDContact;
import com.garvavan.teamwork.entity.QDSearchEntity;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtil;
import org.greenrobot.eventbus.EventBus;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import unnamed.MultiItemClickListener;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import unnamed.SearchEntityFactory;
import org.greenrobot.eventbus.Subscribe;

/**
 * 搜索并选择
 */
public class QDSearchActivity extends QDBaseActivity implements TextWatcher {
    public EditText searchInput;
    public TextView cancelView;
    public ImageView clearView;
    public TextView infoView;
    public ListView listView;

    public SmartRefreshLayout refreshLayout;
    /**
     * One-based page number for the remote user search. It is raised before each load-more request
     * and lowered again if that request fails.
     */
    public int pageIndex = 1;

    public int mode;
    public String chatId;
    /**
     * When non-null the screen is in multi-select mode. selectedContacts, if also present, is kept
     * aligned with it index by index.
     */
    public List<String> selectedIds;
    public List<QDContact> selectedContacts;
    /**
     * Accounts dropped from remote user results; also handed to the group member search in mode 5.
     */
    public List<String> banIds;
    /**
     * Maximum number of selections; -1, the default, means no cap.
     */
    public int limit;

    public String filePath;
    public QDMessage forwardMessage;
    public List<QDMessage> forwardMessages;
    public boolean single;
    public boolean selectLeader;

    public QDSearchAllAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_remote);
        initView();
        initEmptyView(R.mipmap.ic_empty_search, R.string.empty_search_result);
        // Only load-more paging is used; pull-to-refresh stays off.
        refreshLayout.setEnableRefresh(false);

        String searchTitle = getIntent().getStringExtra("searchTitle");
        if (TextUtils.isEmpty(searchTitle)) {
            infoView.setVisibility(View.GONE);
        } else {
            infoView.setText(searchTitle);
        }
        mode = getIntent().getIntExtra("mode", 0);
        chatId = getIntent().getStringExtra("chatId");
        banIds = getIntent().getStringArrayListExtra("banIdList");
        selectedIds = getIntent().getStringArrayListExtra("selectedIdList");
        selectedContacts = getIntent().getParcelableArrayListExtra("selectedUserList");
        limit = getIntent().getIntExtra("limit", -1);

        filePath = getIntent().getStringExtra("filePath");
        forwardMessage = getIntent().getParcelableExtra("message");
        forwardMessages = getIntent().getParcelableArrayListExtra("messageList");
        single = getIntent().getBooleanExtra("isSingle", false);
        selectLeader = getIntent().getBooleanExtra("isSelectLeader", false);

        adapter = new QDSearchAllAdapter(context);
        // A caller-supplied selection turns the cancel button into a confirm button that returns
        // the selection.
        if (selectedIds != null) {
            adapter.setSelectedIds(selectedIds);
            cancelView.setText(R.string.str_sure);
        }
        listView.setAdapter(adapter);
        listView.setEmptyView(viewEmpty);

        // The listener is attached before setText so the initial text goes through
        // afterTextChanged, which searches at once for the modes that search while typing.
        searchInput.addTextChangedListener(this);
        String searchText = getIntent().getStringExtra("searchText");
        searchInput.setText(searchText);
        searchInput.setSelection(searchInput.length());
        if (!TextUtils.isEmpty(searchText)) {
            // Mode 6 with initial text always starts a remote search for page 1 behind a waiting
            // dialog, whether or not flag 1024 is set.
            if (mode == 6) {
                pageIndex = 1;
                searchWithDialog(searchText);
            }
        }
        // Only the remote user search (mode 6) pages its results
        if (mode == 6) {
            refreshLayout.setEnableLoadMore(true);
        } else {
            refreshLayout.setEnableLoadMore(false);
        }

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput();
                // Without a selection, posting "finish" closes every registered search screen,
                // including nested ones opened from this one.
                if (selectedIds == null) {
                    EventBus.getDefault().post("finish");
                    onBackPressed();
                } else {
                    Intent intent = new Intent();
                    // The casts hold because the lists came from getStringArrayListExtra and
                    // getParcelableArrayListExtra, which return ArrayList instances.
                    intent.putStringArrayListExtra("selectedIdList", (ArrayList<String>) selectedIds);
                    intent.putParcelableArrayListExtra("selectedUserList", (ArrayList<? extends Parcelable>) selectedContacts);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String content = searchInput.getText().toString().trim();
                    if (!TextUtils.isEmpty(content)) {
                        // With flag 1024 set, typing has already run the local search, so the
                        // search key triggers the remote search only when the flag is absent.
                        if (mode == 6 && !AppUtil.hasCflag(1024)) {
                            pageIndex = 1;
                            // Load-more is switched back on because a short page from the previous
                            // search may have turned it off.
                            refreshLayout.setEnableLoadMore(true);
                            searchWithDialog(content);
                        }
                    }
                }
                // Returning false lets the editor carry out its default handling of the action.
                return false;
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // The page is advanced before the request; searchUsers rolls it back in onError so
                // the next pull asks for the same page again.
                pageIndex++;
                String content = searchInput.getText().toString().trim();
                searchUsers(content, false);
            }
        });
        listView.setOnItemClickListener(new MultiItemClickListener() {
            @Override
            public void OnMultiItemClickListener(AdapterView<?> adapterView, View view, int i, long l) {
                QDSearchEntity entity = adapter.getItem(i);
                Intent intent = null;
                switch (entity.getType()) {
                    case 2: {
                        if (forwardMessage != null) {
                            showForwardDialog(forwardMessage, entity.getId(), entity.getName(), entity.getIcon(), true);
                            return;
                        } else if (forwardMessages != null) {
                            showForwardDialog(forwardMessages, entity.getId(), entity.getName(), entity.getIcon(), true);
                            return;
                        } else {
                            intent = new Intent(context, QDGroupChatActivity.class);
                            intent.putExtra("chatId", entity.getId());
                            intent.putExtra("chatName", entity.getName());
                            intent.putExtra("chatAvatar", entity.getIcon());
                        }
                        break;
                    }
                    // For a user row the checks run in this order: multi-select toggle, uri share,
                    // single-message forward, message-list forward, file share, and finally detail
                    // view or single-pick result.
                    case 3: {
                        if (selectedIds != null) {
                            // Removing by the same index from both lists keeps selectedIds and
                            // selectedContacts aligned.
                            if (selectedIds.contains(entity.getId())) {
                                int index = selectedIds.indexOf(entity.getId());
                                selectedIds.remove(index);
                                if (selectedContacts != null)
                                    selectedContacts.remove(index);
                            } else {
                                // Example: with limit 3 and three ids already chosen, a fourth tap
                                // shows the toast and adds nothing.
                                if (selectedIds.size() >= limit && limit != -1) {
                                    QDUtil.showToast(context, getString(R.string.over_person_limit, String.valueOf(limit)));
                                    return;
                                } else {
                                    // When selectLeader is set the access check is skipped and any
                                    // user can be added.
                                    if (selectLeader || AppUtil.canAccessSession(entity.getId(), entity.getOrgId(), entity.getGrade())) {
                                        QDContact contact = new QDContact();
                                        contact.setId(entity.getId());
                                        contact.setName(entity.getName());
                                        contact.setIcon(entity.getIcon());
                                        selectedIds.add(entity.getId());
                                        if (selectedContacts != null)
                                            selectedContacts.add(contact);
                                    } else {
                                        QDUtil.showToast(context, R.string.user_select_no_permission_chat);
                                        return;
                                    }
                                }
                            }
                            // The adapter is refreshed so checkmarks redraw while the screen stays
                            // open for more picks.
                            adapter.setSelectedIds(selectedIds);
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        Uri uri = getIntent().getParcelableExtra("uri");
                        if (uri != null) {
                            sendUriMessage(uri, getIntent().getStringExtra("type"), entity.getId(), entity.getName(), entity.getIcon(), false);
                            return;
                        }
                        if (forwardMessage != null) {
                            showForwardDialog(forwardMessage, entity.getId(), entity.getName(), entity.getIcon(), false);
                            return;
                        } else if (forwardMessages != null) {
                            showForwardDialog(forwardMessages, entity.getId(), entity.getName(), entity.getIcon(), false);
                            return;
                        }
                        if (!TextUtils.isEmpty(filePath)) {
                            showShareDialog(filePath, entity.getId(), entity.getName(), entity.getIcon(), false);
                            return;
                        }
                        if (!single) {
                            intent = new Intent(context, QDUserDetailActivity.class);
                            intent.putExtra("userId", entity.getId());
                        } else {
                            Intent resultIntent = new Intent();
                            // Mode 5 hands back only the chat id. Other modes return a QDContact
                            // built from the row.
                            if (mode == 5) {
                                resultIntent.putExtra("chatId", entity.getId());
                                setResult(RESULT_OK, resultIntent);
                            } else {
                                QDContact contact = new QDContact();
                                contact.setId(entity.getId());
                                contact.setName(entity.getName());
                                contact.setIcon(entity.getIcon());
                                resultIntent.putExtra("contact", contact);
                            }
                            setResult(RESULT_OK, resultIntent);
                            finish();
                        }
                    }
                    break;
                    case 5: {
                        // When the row stands for more than one hit, a nested search opens in mode
                        // 4 scoped to this chat with the same text; a single hit jumps straight
                        // into the chat at that message's time.
                        if (entity.getCount() > 1) {
                            intent = new Intent(context, QDSearchActivity.class);
                            intent.putExtra("searchText", searchInput.getText().toString());
                            intent.putExtra("mode", 4);
                            intent.putExtra("chatId", entity.getId());
                        } else {
                            intent = new Intent(context, QDPersonChatActivity.class);
                            intent.putExtra("chatId", entity.getId());
                            intent.putExtra("chatName", entity.getName());
                            intent.putExtra("chatAvatar", entity.getIcon());
                            intent.putExtra("messageTime", entity.getTime());
                        }
                    }
                    break;
                    case 4: {
                        // Same pattern as above, but the nested search uses mode 2 and a single
                        // hit opens the group chat.
                        if (entity.getCount() > 1) {
                            intent = new Intent(context, QDSearchActivity.class);
                            intent.putExtra("searchText", searchInput.getText().toString());
                            intent.putExtra("mode", 2);
                            intent.putExtra("chatId", entity.getId());
                        } else {
                            intent = new Intent(context, QDGroupChatActivity.class);
                            intent.putExtra("chatId", entity.getId());
                            intent.putExtra("chatName", entity.getName());
                            intent.putExtra("chatAvatar", entity.getIcon());
                            intent.putExtra("messageTime", entity.getTime());
                        }
                    }
                    break;
                    default:
                        break;
                }
                if (intent != null)
                    startActivity(intent);
            }
        });
        EventBus.getDefault().register(this);
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Clearing the field empties the list. Whitespace-only text updates the highlight keyword
        // but starts no search.
        if (s.length() == 0) {
            adapter.clearData();
        } else {
            adapter.setKeyword(s.toString());
            if (!s.toString().trim().isEmpty()) {
                // With flag 1024 set, every mode searches on each change, mode 6 included, through
                // the local friend search. Without it, mode 6 waits for the keyboard's search
                // action.
                if (AppUtil.hasCflag(1024)) {
                    performSearch();
                } else if (mode != 6)
                    performSearch();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call at the end of onCreate, so a destroyed screen no longer
        // receives "finish".
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(String event) {
        if (event.equalsIgnoreCase("finish")) {
            hideSoftInput();
            onBackPressed();
        }
    }

    public final void searchWithDialog(String searchText) {
        searchUsers(searchText, true);
    }

    /**
     * Uses the trimmed text. Mode 0 fills the adapter asynchronously through searchGroups. Modes 1
     * to 6 replace the data with lists returned directly by SearchEntityFactory. Any other mode
     * leaves the adapter unchanged.
     */
    public final void performSearch() {
        String searchText = searchInput.getText().toString().trim();
        adapter.setKeyword(searchText);
        switch (mode) {
            case 0: {
                searchGroups(searchText);
            }
            break;
            case 1: {
                adapter.setData(SearchEntityFactory.searchGroupMessages(searchText));
            }
            break;
            case 2: {
                adapter.setData(SearchEntityFactory.searchMessagesInGroup(chatId, searchText));
            }
            break;
            case 3: {
                adapter.setData(SearchEntityFactory.searchSelfMessages(searchText));
            }
            break;
            case 4: {
                adapter.setData(SearchEntityFactory.searchAccountMessages(chatId, searchText));
            }
            break;
            case 5: {
                adapter.setData(SearchEntityFactory.searchGroupMembers(chatId, searchText, banIds));
            }
            break;
            case 6: {
                adapter.setData(SearchEntityFactory.searchFriends(searchText));
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * showDialog true marks a fresh search, which shows a waiting dialog and replaces the rows.
     * False marks a load-more, which ends the footer animation and appends the rows.
     */
    public final void searchUsers(final String searchText, final boolean showDialog) {
        if (showDialog) {
            getWaitingDialog().showDialog();
        }
        QDClient.getInstance().getFriendManager().searchInnerUser(searchText, pageIndex, new QDResultCallBack<List<QDFriend>>() {
            @Override
            public void onSuccess(List<QDFriend> result) {
                if (showDialog) {
                    getWaitingDialog().dismissDialog();
                } else {
                    refreshLayout.finishLoadMore();
                }
                // An empty or null page clears the list for a fresh search. For a load-more it
                // returns without touching the adapter, so the rows already shown stay in place.
                if (result == null || result.size() == 0) {
                    if (showDialog) {
                        adapter.clearData();
                    }
                    return;
                }
                // A short page means there is nothing more to load
                if (result.size() < 20)
                    refreshLayout.setEnableLoadMore(false);
                List<QDSearchEntity> entities = new ArrayList<>();
                for (QDFriend friend : result) {
                    // Banned accounts are dropped after the short-page check. A full page of 20
                    // that holds bans therefore keeps load-more on even though fewer rows appear.
                    if (banIds != null && banIds.contains(friend.getAccount()))
                        continue;
                    QDSearchEntity entity = SearchEntityFactory.fromFriend(friend);
                    // Grade and org id are copied onto the entity because the multi-select
                    // permission check reads them when a row is tapped.
                    entity.setGrade(friend.getGrade());
                    entity.setOrgId(friend.getOrgId());
                    entities.add(entity);
                }
                if (showDialog) {
                    adapter.setData(entities);
                } else {
                    adapter.addData(entities);
                }
            }

            @Override
            public void onError(String error) {
                if (showDialog) {
                    getWaitingDialog().dismissDialog();
                } else {
                    // A failed load-more undoes the page bump. Example: page 3 fails, pageIndex
                    // returns to 2, and the next pull requests page 3 again.
                    pageIndex--;
                    refreshLayout.finishLoadMore();
                }
            }
        });
    }

    public final void searchGroups(final String searchText) {
        // The result string is parsed as a JSON array, and each element is read as an object to
        // build one group row.
        QDClient.getInstance().getGroupManager().searchGroupInner(searchText, -1, new QDResultCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                List<QDSearchEntity> entities = new ArrayList<>();
                JsonArray array = QDGson.getGson().fromJson(result, JsonArray.class);
                for (JsonElement element : array) {
                    QDSearchEntity entity = SearchEntityFactory.fromGroupJson(element.getAsJsonObject());
                    entities.add(entity);
                }
                adapter.setData(entities);
            }

            @Override
            public void onError(String error) {
                // On failure the same text is sent to the remote user search, shown behind a
                // waiting dialog.
                searchWithDialog(searchText);
            }
        });
    }

    /**
     * This must run before any view field is touched; onCreate calls it right after
     * setContentView.
     */
    public final void initView() {
        searchInput = (EditText) findViewById(R.id.et_search);
        cancelView = (TextView) findViewById(R.id.tv_cancel);
        clearView = (ImageView) findViewById(R.id.iv_clear);
        infoView = (TextView) findViewById(R.id.tv_info);
        listView = (ListView) findViewById(R.id.lv_list);
        refreshLayout = (SmartRefreshLayout) findViewById(R.id.refresh_layout);
    }
}
