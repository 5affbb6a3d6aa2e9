/*
 * Lists the messages one application sent, taken from local storage and rebuilt on every resume,
 * so new messages show when the screen comes back. While the screen is visible its chat id is the
 * client's do-not-remind id, and onPause replaces it, so notifications are held only while it is
 * in front.
 */
package com.garvavan.teamwork.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.database.QDMessageDao;
import com.eldanix.base.database.QDSessionDao;
import com.garvavan.teamwork.R;

import unnamed.DateFormatUtil;

/**
 * Messages an application ("chatId", "chatName") sent me (ctype 3), oldest first; opening them
 * clears the session's unread count.
 */
public class QDAppChatActivity extends QDBaseActivity {
    public String chatId;
    public ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_chat);
        initTitleView();
        chatId = getIntent().getStringExtra("chatId");
        tvTitleBack.setText(getIntent().getStringExtra("chatName"));
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.lv_list)).setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Notifications for this chat are held back while it is open.
        QDClient.getInstance().setDoNotRemindId(chatId);
        // The unread count is zeroed on every resume, not only the first, because new messages may
        // have come while the screen was hidden.
        QDSessionDao.getInstance().updateSessionPoint(chatId, 0);
        adapter.clear();
        // Only ctype 3 rows whose sender account is this chat id are read. Each row shows the
        // time, the subject and the content on three lines.
        for (QDMessage message : QDMessageDao.getInstance().latest("ctype=3 AND senderAccount=?", chatId)) {
            // createTime is in microseconds.
            adapter.add(DateFormatUtil.formatChatTime(context, message.getCreateTime() / 1000) + "\n"
                    + message.getSubject() + "\n" + message.getContent());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The do-not-remind id is replaced here, so the hold set in onResume lasts only while this
        // chat is in front.
        QDClient.getInstance().setDoNotRemindId("");
    }
}
