/*
 * Runs a secret one-to-one chat screen on top of QDChatActivity. It loads the stored secret
 * messages for chatId, marks them read and shows them in a secret-mode adapter. Outgoing text and
 * media are built by QDClient's secret factory methods, added to the adapter at once, and then
 * sent or uploaded. Later callbacks update each message's status. The activity registers as a
 * QDMessageCallBack in onCreate and unregisters in onDestroy, so incoming messages and read
 * receipts for this chat refresh the list while the screen exists.
 */
package com.garvavan.teamwork.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDFriend;
import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.callback.QDMessageCallBack;
import com.eldanix.base.callback.QDMessageCallBackManager;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.database.QDFriendDao;
import com.eldanix.base.database.QDMessageDao;
import com.eldanix.base.database.QDSessionDao;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.adapter.QDChatAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.MultiClickListener;
import unnamed.PermissionHelper;

public class QDSecretChatActivity extends QDChatActivity implements QDMessageCallBack {


    /**
     * Looked up by chatId in onCreate; it is null when no stored friend matches that account.
     */
    public QDFriend friend;

    private void setListeners() {
        // Text is trimmed, and blank input sends nothing. The message is shown at once, and
        // SendResultCallback updates its status later when the server answers.
        sendButton.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                String messageStr = inputEdit.getText().toString().trim();
                if (TextUtils.isEmpty(messageStr)) return;

                QDMessage message = QDClient.getInstance().createSecretTextMessage(chatId, chatName, messageStr);
                sendSingleMessage(message);
                inputEdit.setText("");
                chatAdapter.addMessage(message);
            }
        });
        funcImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//android11 需要用户手动指定AllFilesAccess
                // Camera and audio are requested only below Android 11 or once all-files access is
                // granted. Otherwise the user is sent to that settings page and must tap again
                // afterwards.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()) {
                    PermissionHelper.requestCameraAndAudioPermission(context, new QDResultCallBack() {
                        @Override
                        public void onSuccess(Object t) {
                            Intent intent = new Intent(context, QDPhotosActivity.class);
                            intent.putExtra("isHaveCamera", true);
                            intent.putExtra("isFromChat", true);
                            // The picker is started for a result under request code 155. The
                            // settings dialog below uses 151.
                            startActivityForResult(intent, 155);
                        }

                        @Override
                        public void onError(String errorMsg) {
                            PermissionHelper.showPermissionSettingsDialog(context, 151, "相机和录音", new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO});
                        }
                    });

                } else {
                    PermissionHelper.openAllFilesAccessSettings(context);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag already holds while the parent's onCreate runs.
        isSecret = true;
        super.onCreate(savedInstanceState);


        ivTitleRight.setVisibility(View.GONE);
        funcImage.setImageResource(R.mipmap.ic_secret_camera);
        tvTitleBack.setText("");
        tvTitleBack.setCompoundDrawablesRelativeWithIntrinsicBounds(R.mipmap.ic_title_white_back, 0, R.drawable.ic_secret_title, 0);
        chatAdapter = new QDChatAdapter(context);
        chatAdapter.setSecretMode(true);
        messageList.setAdapter(chatAdapter);
        friend = QDFriendDao.getInstance().getFriendByAccount(chatId);

        // The stored nickname replaces the passed-in chatName only when it is non-empty and
        // differs from it ignoring case.
        if (friend != null && !friend.getNickName().isEmpty()
                && !friend.getNickName().equalsIgnoreCase(chatName)) {
            chatName = friend.getNickName();
        }


        List<QDMessage> beans = QDMessageDao.getInstance().getSecretMessagesByAccount(chatId);
        markReadAndRefresh(beans);

        setListeners();
        // Registered after the adapter exists, since the callbacks write into chatAdapter.
        // onDestroy removes it again.
        QDMessageCallBackManager.getInstance().addCallBack(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        QDMessageCallBackManager.getInstance().removeCallBack(this);
    }

    @Override
    public void onMessageClear() {
        chatAdapter.clearMessages();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving a chat with no messages clears the subject of the session keyed "secret_" +
        // chatId.
        if (chatAdapter.getCount() == 0)
            QDSessionDao.getInstance().updateSessionSubject("secret_" + chatId, "");

    }


    @Override
    public void onMessageSetTopOrUnTop(String friendAccount) {

    }

    @Override
    public void onReceiveMsg(List<QDMessage> messages, String friendAccount) {
        if (messages.size() == 0) return;
        // A batch is taken only when its first message has ctype 4 and the account matches chatId
        // ignoring case. Messages for this chat are then marked read in storage, the session's
        // unread point is reset to 0, and a read receipt is sent for the last message of the
        // batch.
        if (messages.get(0).getCtype() == 4 && friendAccount.equalsIgnoreCase(chatId)) {
            chatAdapter.addUnreadMessages(messages);
            QDMessageDao.getInstance().setSecretMessageReadByAccount(friendAccount);
            QDSessionDao.getInstance().updateSessionPoint("secret_" + friendAccount, 0);
            QDClient.getInstance().setMsgRead(messages.get(messages.size() - 1));
        }
    }

    @Override
    public void onMessageConfirmed(String chatroomId) {

    }

    @Override
    public void onMessageCanceled(String sender, String receiver) {

    }


    @Override
    public void onSecretMessageRead(String friendAccount, long messageNum) {
        // Rebuilds the adapter list. Each message with direction 0, status 1 and msgNum at most
        // messageNum moves to status 3, stamped with the current milliseconds times 1000. For
        // example, with messageNum 10 a status-1 message numbered 8 becomes status 3, while one
        // numbered 12 is left alone. All other messages are copied unchanged.
        if (friendAccount.equalsIgnoreCase(chatId)) {
            List<QDMessage> messages = new ArrayList<>();
            for (QDMessage message : chatAdapter.getMessages()) {
                if (message.getDirection() == 0 && message.getMsgNum() <= messageNum) {
                    if (message.getStatus() == 1) {
                        message.setStatus(3);
                        message.setExtData1(String.valueOf(System.currentTimeMillis() * 1000));
                    }
                }
                messages.add(message);
            }
            chatAdapter.setMessages(messages);
        }
    }

    @Override
    public void onCmdMessageRead(String friendAccount, String secretChatId) {

    }

    @Override
    public void onDeleteMessage(String chatroomId, String messageId) {

    }

    @Override
    public void onMessageRead(String friendAccount, long messageNum) {

    }

    /**
     * Reverses beans in place and picks the first unread entry of the reversed list, which is the
     * last unread one in the original order. If one exists, a read receipt is sent for it, all
     * secret messages for chatId are marked read, the session point is zeroed and the list is
     * reloaded from storage. The caller's list stays reversed in that case. Otherwise the second
     * reverse restores the original order before display.
     */
    public final void markReadAndRefresh(List<QDMessage> beans) {
        Collections.reverse(beans);
        QDMessage message = null;
        for (QDMessage bean : beans) {
            if (bean.getIsRead() == 0) {
                message = bean;
                break;
            }
        }

        if (message != null) {
            QDClient.getInstance().setMsgRead(message);
            QDMessageDao.getInstance().setSecretMessageReadByAccount(chatId);
            QDSessionDao.getInstance().updateSessionPoint("secret_" + chatId, 0);
            beans = QDMessageDao.getInstance().getSecretMessagesByAccount(chatId);
            chatAdapter.setMessages(beans);
        } else {
            Collections.reverse(beans);
            chatAdapter.setMessages(beans);
        }
    }

    @Override
    public void sendSingleMessage(QDMessage messageBean) {
        // The callback holds the same message object the adapter shows, so the status written on
        // the reply reaches the list through replaceMessage.
        QDClient.getInstance().sendSecretMessage(messageBean, new SendResultCallback(this, messageBean));
    }

    @Override
    public void sendAudioMessage(String audioUrl, long time) {
        // Audio, image and video messages are shown in the list before the inherited
        // uploadMessageFile sends their file.
        QDMessage message = QDClient.getInstance().createSecretAudioMessage(chatId, chatName, chatMsgSubjects[1], audioUrl, time);
        chatAdapter.addMessage(message);
        uploadMessageFile(message);
    }

    @Override
    public void sendImageMessage(String imgUrl) {
        QDMessage message = QDClient.getInstance().createSecretFileMessage(chatId, chatName, "image", chatMsgSubjects[0], imgUrl);
        chatAdapter.addMessage(message);
        uploadMessageFile(message);
    }

    @Override
    public void sendVideoMessage(String videoUrl, long time, String imgUrl) {
        QDMessage message = QDClient.getInstance().createSecretVideoMessage(chatId, chatName, chatMsgSubjects[3], videoUrl, imgUrl, time);
        chatAdapter.addMessage(message);
        uploadMessageFile(message);
    }


}
