/*
 * A one-to-one chat screen built on QDChatActivity. onCreate picks one of three modes (system
 * notification account, self chat, or an ordinary person), loads the history from QDMessageDao,
 * marks it read and wires the send and settings buttons. Live updates come in through a broadcast
 * receiver filtered to chatId and through the message and user-info callback managers. Both are
 * registered in onCreate and released in onDestroy. A "writing" command swaps the title for a
 * typing hint for five seconds, after which statusResetTask restores the name and presence icon.
 */
package com.garvavan.teamwork.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDFriend;
import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.bean.QDUser;
import com.eldanix.base.callback.QDMessageCallBack;
import com.eldanix.base.callback.QDMessageCallBackManager;
import com.eldanix.base.callback.QDUserInfoCallBack;
import com.eldanix.base.callback.QDUserInfoCallBackManager;
import com.eldanix.base.database.QDFriendDao;
import com.eldanix.base.database.QDMessageDao;
import com.eldanix.base.database.QDSessionDao;
import com.eldanix.base.database.QDUserDao;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.adapter.QDChatAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.MultiClickListener;
import org.greenrobot.eventbus.Subscribe;

public class QDPersonChatActivity extends QDChatActivity implements QDMessageCallBack, QDUserInfoCallBack {
    /** 消息广播接收器 */
    public BroadcastReceiver          messageReceiver;
    /**
     * Guards register/unregister so the receiver is added at most once and unregisterReceiver is
     * never called on a receiver that isn't registered, which Android rejects with an exception.
     */
    public boolean                    receiverRegistered;       // 防止重复收到消息
    // 是否是'系统通知'的对话页面
    public boolean                    isSystemAccount;          // 是否是系统通知
    // 好友信息
    public QDFriend                   friend;
    // 输入状态
    public Handler                    statusHandler;
    /**
     * Stays null until QDUserDao has the user or onGetUserInfo delivers one; while null, the input
     * bar and settings button stay hidden.
     */
    public QDUser                     chatUser;
    
    public QDPersonChatActivity() {
        super();

        // Only created in onCreate for non-system chats, so onDestroy must null-check it.
        statusHandler = null;
        /** 消息广播接收器 */
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                QDMessage pack = intent.getParcelableExtra("message");
                // Either side may match, ignoring case, so messages in both directions of this
                // conversation reach the adapter and other conversations' broadcasts are dropped.
                if (pack != null && (pack.getSenderAccount().equalsIgnoreCase(chatId) || pack.getReceiverAccount().equalsIgnoreCase(chatId))) {
                    chatAdapter.addMessage(pack);
                }
            }
        };
        isSystemAccount = false;
        receiverRegistered = false;
        chatUser = null;
        friend = null;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The system account is recognised by comparing chatId with a fixed account string,
        // ignoring case.
        isSystemAccount = chatId.equalsIgnoreCase("viradmin_sys");
        friend = QDFriendDao.getInstance().getFriendByAccount(chatId);
        // A friend nickname replaces chatName only when it is non-empty and differs, ignoring
        // case, from the current one.
        if (friend != null && !friend.getNickName().isEmpty()
                && !friend.getNickName().equalsIgnoreCase(chatName)) {
            chatName = friend.getNickName();
            tvTitleName.setText(chatName);
        }
        if (!isSystemAccount) {
            statusHandler = new Handler();
            // 获取此人的信息
            chatUser = QDUserDao.getInstance().getUserById(chatId);
            if (chatUser != null) {
                // A changed avatar is also written to the session record so the session's icon
                // follows the user's current avatar.
                if (!TextUtils.equals(chatAvatar, chatUser.getAvatar())) {
                    chatAvatar = chatUser.getAvatar();
                    QDSessionDao.getInstance().updateSessionIcon(chatId, chatAvatar);
                }
            } else {
                // No local user yet, so the profile is requested; the answer arrives later through
                // onGetUserInfo, which then reveals the hidden controls.
                QDClient.getInstance().getUserInfo(chatId);
            }
        }
        // activity_chat_bar
        tvTitleStatus.setTextColor(Color.parseColor("#DBDBDB"));
        tvTitleName.setText(chatName);
        tvTitleName.setVisibility(View.VISIBLE);
        chatAdapter = new QDChatAdapter(context);
        chatAdapter.setAvatarKey(chatAvatar);
        messageList.setAdapter(chatAdapter);
        // The system chat is read-only: no status line, no settings button and no input bar.
        if (isSystemAccount) {
            // activity_chat_bar
            tvTitleStatus.setVisibility(View.GONE);
            ivTitleRight.setVisibility(View.GONE);
            // activity_chat
            bottomLayout.setVisibility(View.GONE);
        } else if (isSelfChat) {
            // activity_chat_bar
            tvTitleStatus.setVisibility(View.GONE);
            ivTitleRight.setVisibility(View.GONE);
            // activity_chat
            replyImage.setVisibility(View.GONE);
            tvTitleName.setText(R.string.self_pc);
            tvTitleName.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            // Without a cached user the input bar stays hidden until onGetUserInfo supplies one.
            if (chatUser == null) {
                // activity_chat_bar
                tvTitleStatus.setVisibility(View.GONE);
                ivTitleRight.setVisibility(View.GONE);
                // activity_chat
                bottomLayout.setVisibility(View.GONE);
            } else {
                if (!TextUtils.isEmpty(chatUser.getIntro().trim())) {
                    tvTitleStatus.setVisibility(View.VISIBLE);
                    tvTitleStatus.setText(chatUser.getIntro());
                }
                updateUserStatus(QDClient.getInstance().getUserStatus(chatId));
                ivTitleRight.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
            }
        }
        List<QDMessage> messageList;
        if (isSelfChat) {
            messageList = QDMessageDao.getInstance().getMessageBySelfPc();
        } else {
            // A messageTime other than -1 opens the chat around that moment instead of loading the
            // whole history.
            if (messageTime != -1) {
                messageList = new ArrayList<>();
                // 1.取messageTime之后的消息
                List<QDMessage> moreMessagesAfter = QDMessageDao.getInstance().loadMoreMessageWithAccountAfterTime(chatId, messageTime, -1);
                int count;
                // Up to 20 messages are shown in total, with at least 5 taken from before
                // messageTime. For example, 12 later messages give count 8, while 30 later
                // messages give 0, which is then raised to 5.
                if (moreMessagesAfter.size() < 20) {
                    count = 20 - moreMessagesAfter.size();
                } else {
                    count = 0;
                }
                if (count < 5) {
                    count = 5;
                }
                // 2.取messageTime之前的消息
                List<QDMessage> moreMessagesBefore = QDMessageDao.getInstance().loadMoreMessageWithAccountBeforeTime(chatId, messageTime, count);
                // Reversed so that, merged ahead of the later messages, the whole list runs in
                // time order.
                Collections.reverse(moreMessagesBefore);
                // 3.按照时间顺序合并消息
                messageList.addAll(moreMessagesBefore);
                messageList.addAll(moreMessagesAfter);
                // The earlier messages fill indices 0 to size-1, so this index is the first
                // message at or after messageTime.
                scrollTargetPosition = moreMessagesBefore.size();
                this.messageList.setSelection(scrollTargetPosition);
            } else {
                messageList = QDMessageDao.getInstance().getMessagesByAccount(chatId);
            }
        }
        chatAdapter.setMessages(messageList);
        // Runs after the adapter is filled; it also clears the unread state in the database and
        // zeroes the session's badge.
        markMessagesRead(messageList);
        // listener
        setChatListener();
        // 注册广播
        registerMessageReceiver();
        // Each addCallBack here is matched by a removeCallBack in onDestroy; without that the
        // managers would keep calling into a destroyed activity.
        QDMessageCallBackManager.getInstance().addCallBack(this);
        QDUserInfoCallBackManager.getInstance().addCallBack(this);
        // 添加状态订阅
        QDClient.getInstance().subscribeStatus(chatId);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // 注销消息接收器
        unregisterMessageReceiver();
        if (statusHandler != null) {
            // Drops a pending typing-hint reset so it cannot touch this activity's views after
            // destruction.
            statusHandler.removeCallbacks(statusResetTask);
        }
        // 取消注册回调
        QDMessageCallBackManager.getInstance().removeCallBack(this);
        // 取消注册
        QDUserInfoCallBackManager.getInstance().removeCallBack(this);
    }
    @Subscribe
    public void onEvent(String vent) {
        // Event-bus string events share this handler; only "clearHistory", ignoring case, empties
        // the displayed list.
        if (vent.equalsIgnoreCase("clearHistory")) {
            chatAdapter.clearMessages();
        }
    }
    private void setChatListener() {
        sendButton.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                String content = inputEdit.getText().toString().trim();
                // Whitespace-only input is ignored because the text is trimmed first.
                if (TextUtils.isEmpty(content)) {
                    return;
                }
                content = checkBadWords(content);
                QDMessage originMessage = QDClient.getInstance().createTextMessage(chatId, chatName, content);
                // The outgoing text is filtered by checkBadWords and then passed through
                // attachCitedSource before sending. It is added to the adapter right away;
                // delivery confirmation later comes through onMessageConfirmed.
                QDMessage finalMessage = attachCitedSource(originMessage);
                // send
                sendSingleMessage(finalMessage);
                // ui
                inputEdit.setText("");
                chatAdapter.addMessage(finalMessage);
            }
        });
        ivTitleRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput();
                // The settings screen receives the current id, name and avatar of this chat as
                // extras.
                Intent intent = new Intent(context, QDPersonSettingActivity.class);
                intent.putExtra("chatId", chatId);
                intent.putExtra("chatName", chatName);
                intent.putExtra("chatAvatar", chatAvatar);
                startActivity(intent);
            }
        });
    }
    public final void registerMessageReceiver() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.qd.eldanix.avend");
            // From API 33 the export flag can be passed; RECEIVER_NOT_EXPORTED stops other apps
            // from delivering this action to the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(messageReceiver, filter);
            }
            receiverRegistered = true;
        }
    }
    public final void unregisterMessageReceiver() {
        if (receiverRegistered) {
            unregisterReceiver(messageReceiver);
            receiverRegistered = false;
        }
    }
    // 标记之前的消息为已读
    public final void markMessagesRead(List<QDMessage> messageList) {
        // Reverses the caller's list in place so the scan starts from the newest end. The first
        // message with isRead 0 is therefore the newest unread one, and only that message is
        // reported to QDClient.
        Collections.reverse(messageList);
        QDMessage currentMessage = null;
        for (QDMessage msg : messageList) {
            if (msg.getIsRead() == 0) {
                currentMessage = msg;
                break;
            }
        }
        if (currentMessage != null) {
            QDClient.getInstance().setMsgRead(currentMessage);
        }
        // 本地也要缓存下
        QDMessageDao.getInstance().setMessageReadByAccount(chatId);
        QDSessionDao.getInstance().updateSessionPoint(chatId, 0);
    }
    // 更新用户的状态显示
    public final void updateUserStatus(int status) {
        // Self and system chats show no presence, so their title is left unchanged.
        if (isSelfChat || isSystemAccount) {
            return;
        }
        tvTitleName.setTextColor(getColor(R.color.colorTextNormal));
        int resId = 0;
        // Codes 0 and 6 both mean offline and grey the title. Any other unlisted code keeps resId
        // 0, which removes the icon; for example, status 4 gives a normal-coloured title with no
        // drawable.
        switch (status) {
            case 1:
                resId = R.mipmap.ic_status_online;
                break;
            case 2:
                resId = R.mipmap.ic_status_leave;
                break;
            case 3:
                resId = R.mipmap.ic_status_busy;
                break;
            case 0:
            case 6:
                tvTitleName.setTextColor(Color.parseColor("#DBDBDB"));
                resId = R.mipmap.ic_status_offline;
                break;
            case 5:
                resId  = R.mipmap.ic_status_no_disturb;
                break;
            default:
                break;
        }
        tvTitleName.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, resId, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // 收到过新消息时，将所有消息标记成已读
        if (hasNewMessage) {
            QDMessageDao.getInstance().setMessageReadByAccount(chatId);
            QDSessionDao.getInstance().updateSessionPoint(chatId, 0);
        }
    }
    
    // QDMessageCallBack
    @Override
    public void onReceiveMsg(List<QDMessage> data, String from) {
        if (from.equalsIgnoreCase(chatId) && data.size() != 0) {
            // Only the first message's type is checked; when it is 4, the whole batch is skipped.
            if (data.get(0).getCtype() == 4) {
                return;
            }
            hasNewMessage = true;
            chatAdapter.addMessages(data);
            // 标记最后一条消息为已读
            QDClient.getInstance().setMsgRead(data.get(data.size() - 1));
            scrollToBottom();
        }
    }
    @Override
    public void onMessageConfirmed(String msgId) {
        chatAdapter.confirmMessage(msgId);
    }
    @Override
    public void onMessageRead(String account, long msgNum) {
        if (chatId.equalsIgnoreCase(account)) {
            List<QDMessage> newList = new ArrayList<>();
            for (QDMessage m : chatAdapter.getMessages()) {
                // Outgoing messages (direction 0) with status 1 and msgNum up to the peer's read
                // number move to status 3. For example, with msgNum 10, messages 8 and 10 change
                // while 11 keeps status 1. The rebuilt list is handed back to the adapter to
                // refresh it.
                if (m.getDirection() == 0
                        && m.getMsgNum() <= msgNum
                        && m.getStatus() == 1) {
                    m.setStatus(3);
                }
                newList.add(m);
            }
            chatAdapter.setMessages(newList);
        }
    }
    @Override
    public void onSecretMessageRead(String account, long msgNum) {

    }
    @Override
    public void onMessageSetTopOrUnTop(String msgId) {

    }
    @Override
    public void onDeleteMessage(String account, String msgId) {

    }
    @Override
    public void onCmdMessageRead(String cmdContent, String from) {
        // 收到输入状态
        if (cmdContent.equalsIgnoreCase("writing") && from.equalsIgnoreCase(chatId) && !isSystemAccount) {
            // 先取消以前的任务
            statusHandler.removeCallbacks(statusResetTask);
            // 再次添加
            statusHandler.postDelayed(statusResetTask, 5000L);
            // 修改状态
            tvTitleStatus.setVisibility(View.GONE);
            tvTitleName.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            tvTitleName.setText(R.string.im_writing);
        }
    }
    @Override
    public void onMessageCanceled(String fromId, String msgId) {
        // Only revocations sent by this chat's peer are applied to the list.
        if (fromId.equalsIgnoreCase(chatId)) {
            chatAdapter.revokeMessage(msgId, false);
        }
    }
    @Override
    public void onMessageClear() {
        chatAdapter.clearMessages();
    }
    // 重置延时任务
    public Runnable statusResetTask = new Runnable() {
        @Override
        public void run() {
            // The status line is made visible again; self chat gets its fixed title back, while a
            // person gets the name and a freshly read presence icon.
            if (!isSystemAccount) {
                tvTitleStatus.setVisibility(View.VISIBLE);
                if (isSelfChat) {
                    tvTitleName.setText(R.string.self_pc);
                } else {
                    tvTitleName.setText(chatName);
                    updateUserStatus(QDClient.getInstance().getUserStatus(chatId));
                }
            }
        }
    };
    // QDUserInfoCallBack
    @Override
    public void onGetUserInfo(QDUser user) {
        // Replies for any user reach this callback, so only the one whose id matches chatId,
        // ignoring case, is kept.
        if (user != null && user.getId().equalsIgnoreCase(chatId)) {
            chatUser = user;
            if (!TextUtils.equals(chatAvatar, chatUser.getAvatar())) {
                chatAvatar = user.getAvatar();
                QDSessionDao.getInstance().updateSessionIcon(chatId, chatAvatar);
            }
        }
        // A reply for another user leaves chatUser as it was; if it is still null, the controls
        // stay hidden.
        if (chatUser == null) {
            // activity_chat_bar
            tvTitleStatus.setVisibility(View.GONE);
            ivTitleRight.setVisibility(View.GONE);
            // activity_chat
            bottomLayout.setVisibility(View.GONE);
        } else {
            // The title is filled from the user's name only when nothing has set it yet.
            if (TextUtils.isEmpty(tvTitleName.getText().toString())) {
                tvTitleName.setText(chatUser.getName());
            }
            if (!TextUtils.isEmpty(chatUser.getIntro())) {
                tvTitleStatus.setVisibility(View.VISIBLE);
                tvTitleStatus.setText(chatUser.getIntro());
            } else {
                tvTitleStatus.setVisibility(View.GONE);
            }
            updateUserStatus(QDClient.getInstance().getUserStatus(chatId));
            ivTitleRight.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void onUserInfoChange(String account) {
        if (account.equalsIgnoreCase(chatId)) {
            // The changed profile is reread from the local database; a missing record leaves the
            // screen untouched.
            QDUser user = QDUserDao.getInstance().getUserById(account);
            if (user == null) {
                return;
            }
            chatUser = user;
            if (TextUtils.isEmpty(chatUser.getIntro())) {
                tvTitleStatus.setVisibility(View.GONE);
            } else {
                tvTitleStatus.setVisibility(View.VISIBLE);
                tvTitleStatus.setText(chatUser.getIntro());
            }
        }
    }
    @Override
    public void onUserStatusChange(String account, int status) {
        // Presence updates are skipped while the typing hint is shown; statusResetTask reads the
        // current status again when it runs.
        if (account.equalsIgnoreCase(chatId)
                && !tvTitleName.getText().toString().equalsIgnoreCase(getString(R.string.im_writing))) {
            updateUserStatus(status);
        }
    }
}
