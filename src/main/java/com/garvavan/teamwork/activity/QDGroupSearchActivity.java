/*
 * Runs a full-text search over the messages of one chat. The isGroup extra decides whether the
 * chat is a group or a person. While the input is empty, shortcut buttons are shown. Typing hides
 * them and fills the result list from SearchEntityFactory, searching group messages or account
 * messages. The shortcuts open QDGroupSearchResultActivity in mode 0 (self, group chats only), 1
 * (pictures) or 2 (files). Tapping a result opens the matching group or person chat at that
 * entity's time.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import com.garvavan.teamwork.R;
import com.garvavan.teamwork.adapter.QDSearchAllAdapter;
import com.garvavan.teamwork.entity.QDSearchEntity;

import unnamed.MultiItemClickListener;
import unnamed.SearchEntityFactory;

/**
 * 群组/个人全文检索
 */
public class QDGroupSearchActivity extends QDBaseActivity implements View.OnClickListener {
    public EditText searchInput;
    public TextView cancelView, selfSearchView, picSearchView, fileSearchView;
    public ImageView clearView;

    public ListView resultList;
    public Group resultGroup;

    public QDSearchAllAdapter adapter;

    //搜索群还是个人
    public boolean isGroupChat;
    public String chatId;

    public final void initView() {
        searchInput = findViewById(R.id.et_search);
        cancelView = findViewById(R.id.tv_cancel);
        clearView = findViewById(R.id.iv_clear);
        resultList = findViewById(R.id.lv_list);
        selfSearchView = findViewById(R.id.tv_search_self);
        picSearchView = findViewById(R.id.tv_search_pic);
        fileSearchView = findViewById(R.id.tv_search_file);
        resultGroup = findViewById(R.id.group);
        // isGroupChat has to be set before initView runs; onCreate reads it first for this reason.
        if (!isGroupChat) {
            selfSearchView.setVisibility(View.GONE);
        }
        selfSearchView.setOnClickListener(this);
        picSearchView.setOnClickListener(this);
        fileSearchView.setOnClickListener(this);
        clearView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty input resets the screen: the adapter is cleared only if it has items, the
                // list is hidden, and the shortcuts return. The self shortcut returns only for
                // group chats.
                if (s.length() == 0) {
                    if (adapter.getCount() != 0) {
                        adapter.clear();
                    }
                    resultList.setVisibility(View.GONE);
                    resultGroup.setVisibility(View.VISIBLE);
                    if (isGroupChat) {
                        selfSearchView.setVisibility(View.VISIBLE);
                    }
                } else {
                    resultList.setVisibility(View.VISIBLE);
                    resultGroup.setVisibility(View.GONE);
                    if (isGroupChat) {
                        selfSearchView.setVisibility(View.GONE);
                    }
                    // The keyword is handed to the adapter first, then the results replace the
                    // list, drawn from group messages or account messages depending on the chat
                    // type.
                    adapter.search(s.toString());
                    if (isGroupChat) {
                        adapter.setResults(SearchEntityFactory.searchMessagesInGroup(chatId, s.toString()));
                    } else {
                        adapter.setResults(SearchEntityFactory.searchAccountMessages(chatId, s.toString()));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                onBackPressed();
                break;
            case R.id.iv_clear:
                // Setting empty text triggers onTextChanged with length 0, which clears the
                // results and shows the shortcuts again.
                searchInput.setText("");
                break;
            case R.id.tv_search_self:
            case R.id.tv_search_pic:
            case R.id.tv_search_file:
                Intent intent = new Intent(context, QDGroupSearchResultActivity.class);
                intent.putExtra("chatId", chatId);
                intent.putExtra("isGroup", isGroupChat);
                // The mode encodes the shortcut that was tapped: self 0, picture 1, file 2.
                if (v.getId() == R.id.tv_search_self) {
                    intent.putExtra("mode", 0);
                } else if (v.getId() == R.id.tv_search_pic) {
                    intent.putExtra("mode", 1);
                } else {
                    intent.putExtra("mode", 2);
                }
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_search);
        isGroupChat = getIntent().getBooleanExtra("isGroup", false);
        initView();
        // chatId is read after initView. This works because the listeners that use it run only
        // after user input.
        chatId = getIntent().getStringExtra("chatId");
        adapter = new QDSearchAllAdapter(context);
        resultList.setAdapter(adapter);
        resultList.setOnItemClickListener(new MultiItemClickListener() {
            @Override
            public void OnMultiItemClickListener(AdapterView<?> parent, View view, int position, long id) {
                QDSearchEntity entity = adapter.getItem(position);
                Intent intent;
                // The chat screen is chosen by chat type. The entity's id, name, icon and time are
                // passed as the chat's id, name, avatar and messageTime.
                if (isGroupChat) {
                    intent = new Intent(context, QDGroupChatActivity.class);
                } else {
                    intent = new Intent(context, QDPersonChatActivity.class);
                }
                intent.putExtra("chatId", entity.getId());
                intent.putExtra("chatName", entity.getName());
                intent.putExtra("chatAvatar", entity.getIcon());
                intent.putExtra("messageTime", entity.getTime());
                startActivity(intent);
            }
        });
    }
}
