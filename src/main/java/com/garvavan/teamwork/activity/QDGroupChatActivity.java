/*
 * Runs a group chat screen on top of the shared chat activity. onCreate loads history from the
 * local message store, either the whole group history or a window around a given time. It then
 * marks that history read, wires the listeners and registers with the message, group and meeting
 * callback managers; onDestroy unregisters from the same three. Later callbacks and EventBus group
 * events update the shared fields (group, groupRole and the member nickname and icon maps) and
 * push them into the chat adapter. The input area switches between a muted mode and normal text
 * input, based on the group's mute flag, the user's own mute flag, ownership and role. Unread
 * @-mentions of the current user are tracked so a floating indicator can jump the list to them.
 */
package com.garvavan.teamwork.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDGroup;
import com.eldanix.base.bean.QDGroupMember;
import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.callback.QDGroupCallBack;
import com.eldanix.base.callback.QDGroupCallBackManager;
import com.eldanix.base.callback.QDMeetingCallBack;
import com.eldanix.base.callback.QDMeetingCallBackManager;
import com.eldanix.base.callback.QDMessageCallBack;
import com.eldanix.base.callback.QDMessageCallBackManager;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.database.QDGroupDao;
import com.eldanix.base.database.QDGroupMemberDao;
import com.eldanix.base.database.QDMessageDao;
import com.eldanix.base.database.QDSessionDao;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.model.QDAVCmd;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.util.QDAtClickSpan;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.adapter.QDChatAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import unnamed.AppUtil;
import com.google.gson.JsonObject;
import unnamed.EventMessage;
import unnamed.MultiClickListener;

public class QDGroupChatActivity extends QDChatActivity implements QDMessageCallBack,QDGroupCallBack, QDMeetingCallBack {
    /**
     * Created in onCreate before updateAtSelfIndicator posts its delayed check to it.
     */
    public Handler handler;

    /**
     * Account-to-nickname map, filled by refreshGroupMembers and updateNickName and handed to the
     * adapter. It is created in onCreate just before markMessagesRead.
     */
    public Map<String, String> memberNickNames;

    /**
     * The current user's role in this group, taken from the member list and from the manager and
     * owner callbacks. Only role 0 is restricted by a group-wide mute, in refreshGroupMembers,
     * managerChange and muteChange.
     */
    public int groupRole;

    /**
     * Cached group record. Null when the group is not in the local store or the user has been
     * removed, and in those cases the settings icon and bottom input bar are hidden.
     */
    public QDGroup group;

    /**
     * Adapter position of the unread @-mention found by markMessagesRead; stays -1 if none is
     * among the loaded messages.
     */
    public int unreadAtSelfIndex = -1;

    /**
     * Position the @-mention indicator scrolls to when tapped, set by updateAtSelfIndicator.
     */
    public int jumpPosition = -1;

    /**
     * True once markMessagesRead finds an unread @-mention among the loaded messages.
     */
    public boolean hasUnreadAtSelf;

    /**
     * When no unread @-mention is loaded, the last unread one from the store, so
     * updateAtSelfIndicator can prepend history back to it.
     */
    public QDMessage lastUnreadAtSelfMessage;

    /**
     * Y positions from the message list touch listener, used to detect a downward drag.
     */
    public float touchY;
    public float touchDownY;
    public Map<String, String> memberIcons;

    @Override
    public void onDestroy() {
        super.onDestroy();
        QDMessageCallBackManager.getInstance().removeCallBack(this);
        QDGroupCallBackManager.getInstance().removeCallBack(this);
        QDMeetingCallBackManager.getInstance().removeCallBack(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.hasNewMessage) {
            QDMessageDao.getInstance().setMessageReadByGroupId(this.chatId);
            QDSessionDao.getInstance().updateSessionPoint(this.chatId, 0);
        }
    }

    @SuppressLint({"ClickableViewAccessibility"})
    private void setupListeners() {
        this.ivTitleRight.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                QDGroupChatActivity.this.hidePanels();
                Intent intent = new Intent(QDGroupChatActivity.this.context, QDGroupSettingActivity.class);
                intent.putExtra("groupId", QDGroupChatActivity.this.chatId);
                QDGroupChatActivity.this.startActivity(intent);
            }
        });
        this.sendButton.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // Empty or whitespace-only input sends nothing; the trimmed text is passed through
                // the bad-word filter and that result is the text sent.
                String content = QDGroupChatActivity.this.inputEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(content)) {
                    String content2 = QDGroupChatActivity.this.checkBadWords(content);
                    QDMessage message = null;
                    Editable s = QDGroupChatActivity.this.inputEdit.getText();
                    // The @-mention spans in the editable decide between a plain text message and
                    // an @ message that carries the spans.
                    QDAtClickSpan[] spans = s.getSpans(0, QDGroupChatActivity.this.inputEdit.length(), QDAtClickSpan.class);
                    if (spans.length == 0) {
                        message = QDClient.getInstance().createGTextMessage(QDGroupChatActivity.this.chatId, QDGroupChatActivity.this.chatName, content2);
                    } else {
                        boolean existsRobot = false;
                        for (QDAtClickSpan span : spans) {
                            // Any span whose user id matches this constant sets flag 16 on the
                            // outgoing message.
                            if (span.getUserId().equalsIgnoreCase("ID_FOR_ROBOT")) {
                                existsRobot = true;
                            }
                            // Each span's current start and length are read back from the editable
                            // and stored on the span, since text typed after insertion moves
                            // spans. For example, a span now covering 3 to 8 gets start 3, length
                            // 5.
                            int start2 = QDGroupChatActivity.this.inputEdit.getText().getSpanStart(span);
                            span.setStartIndex(start2);
                            span.setLength(QDGroupChatActivity.this.inputEdit.getText().getSpanEnd(span) - start2);
                        }
                        message = QDClient.getInstance().createGAtMessage(QDGroupChatActivity.this.chatId, QDGroupChatActivity.this.chatName, content2, spans);
                        if (existsRobot) {
                            message.setFlag(16);
                        }
                    }
                    // The message returned here is the one sent and appended to the list; the
                    // input is cleared between the two.
                    QDMessage message2 = QDGroupChatActivity.this.attachCitedSource(message);
                    QDGroupChatActivity.this.sendGroupMessage(message2);
                    QDGroupChatActivity.this.inputEdit.setText("");
                    QDGroupChatActivity.this.chatAdapter.addMessage(message2);
                }
            }
        });
        this.atSelfText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the indicator hides it and scrolls to the position chosen by
                // updateAtSelfIndicator.
                QDGroupChatActivity.this.atSelfText.setVisibility(View.GONE);
                QDGroupChatActivity.this.messageList.smoothScrollToPosition(QDGroupChatActivity.this.jumpPosition);
            }
        });
        this.topMessageView.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                Intent intent = new Intent(QDGroupChatActivity.this.context, QDTopMessageListActivity.class);
                intent.putParcelableArrayListExtra("messageList", (ArrayList) QDGroupChatActivity.this.topMessages);
                intent.putExtra("groupId", QDGroupChatActivity.this.chatId);
                // The current top messages are passed along, and the list screen is started for a
                // result under request code 145.
                QDGroupChatActivity.this.startActivityForResult(intent, 145);
            }
        });
        this.messageList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Gestures are tracked only while the @-mention indicator is visible.
                if (QDGroupChatActivity.this.atSelfText.getVisibility() == View.GONE) {
                    return false;
                }
                int action = event.getAction();
                // The down position is stored so each move can be compared against it. For
                // example, down at 200 and move to 320 gives 120, which is over 100 and hides the
                // indicator.
                if (action == MotionEvent.ACTION_DOWN) {
                    QDGroupChatActivity.this.touchDownY = event.getY();
                } else if (action == MotionEvent.ACTION_MOVE) {
                    QDGroupChatActivity.this.touchY = event.getY();
                    // A downward drag of more than 100 px hides the indicator.
                    if (QDGroupChatActivity.this.touchDownY < QDGroupChatActivity.this.touchY && QDGroupChatActivity.this.touchY - QDGroupChatActivity.this.touchDownY > 100.0f) {
                        QDGroupChatActivity.this.atSelfText.setVisibility(View.GONE);
                    }
                }
                // Returning false never consumes the event, so the list keeps scrolling normally.
                return false;
            }
        });
    }

    public final void refreshGroupMembers() {
        // Asks the group manager for the group info. On success the members are read from the
        // local member store, not from the callback's object.
        QDClient.getInstance().getGroupManager().getGroupInfo(this.chatId, new QDResultCallBack() {
            @Override
            public void onError(String error) {
                QDUtil.showToast(QDGroupChatActivity.this.context, error);
            }

            @Override
            public void onSuccess(Object obj) {
                List<QDGroupMember> members = QDGroupMemberDao.getInstance().getMembersByGroupId(QDGroupChatActivity.this.chatId);
                // The title shows the name with the member count, for example "Team(12)".
                QDGroupChatActivity.this.tvTitleName.setText(QDGroupChatActivity.this.chatName + "(" + members.size() + ")");
                for (QDGroupMember member : members) {
                    // Each member's nickname and icon are cached by account. The user's own row,
                    // matched case-insensitively, sets groupRole and switches to muted mode if
                    // that member's mute flag is nonzero.
                    QDGroupChatActivity.this.memberNickNames.put(member.getAccount(), member.getNickName());
                    QDGroupChatActivity.this.memberIcons.put(member.getAccount(), member.getIcon());
                    if (member.getAccount().equalsIgnoreCase(QDLoginInfo.getInstance().getUserId())) {
                        QDGroupChatActivity.this.groupRole = member.getRole();
                    }
                    if (member.getAccount().equalsIgnoreCase(QDLoginInfo.getInstance().getUserId()) && member.getIsMute() != 0) {
                        QDGroupChatActivity.this.showMutedMode();
                    }
                }
                // The maps and role are pushed into the adapter before one redraw.
                QDGroupChatActivity.this.chatAdapter.setGroupNicknames(QDGroupChatActivity.this.memberNickNames);
                QDGroupChatActivity.this.chatAdapter.setSenderIcons(QDGroupChatActivity.this.memberIcons);
                QDGroupChatActivity.this.chatAdapter.setUserRole(QDGroupChatActivity.this.groupRole);
                QDGroupChatActivity.this.chatAdapter.notifyDataSetChanged();
                // A group-wide mute applies only when the group record exists, the user is not the
                // owner, and groupRole is 0.
                if (QDGroupChatActivity.this.group != null && QDGroupChatActivity.this.group.getIsMute() != 0 && !QDGroupChatActivity.this.group.getOwner().equalsIgnoreCase(QDLoginInfo.getInstance().getUserId()) && QDGroupChatActivity.this.groupRole == 0) {
                    QDGroupChatActivity.this.showMutedMode();
                }
            }
        });
    }

    public final void updateAtSelfIndicator() {
        // The check runs 300 ms after the call, on the handler created in onCreate.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int firstVisiblePosition = QDGroupChatActivity.this.messageList.getFirstVisiblePosition();
                if (QDGroupChatActivity.this.hasUnreadAtSelf) {
                    // If the unread mention sits above the first visible row, the indicator shows
                    // and targets it; otherwise it is hidden. For example, index 3 with first
                    // visible row 10 shows it with jumpPosition 3.
                    if (QDGroupChatActivity.this.unreadAtSelfIndex < firstVisiblePosition) {
                        QDGroupChatActivity.this.atSelfText.setVisibility(View.VISIBLE);
                        QDGroupChatActivity.this.jumpPosition = QDGroupChatActivity.this.unreadAtSelfIndex;
                    } else {
                        QDGroupChatActivity.this.atSelfText.setVisibility(View.GONE);
                    }
                } else if (QDGroupChatActivity.this.lastUnreadAtSelfMessage != null) {
                    // The mention is older than everything loaded, so messages from its time up to
                    // the first loaded item's time are prepended and the jump target becomes 0.
                    // markMessagesRead only sets this field when the list had an unread message,
                    // so item 0 exists here.
                    QDGroupChatActivity.this.jumpPosition = 0;
                    long targetIndexTime = QDGroupChatActivity.this.lastUnreadAtSelfMessage.getCreateTime();
                    long createTime = QDGroupChatActivity.this.chatAdapter.getItem(0).getCreateTime();
                    List<QDMessage> messageList = QDMessageDao.getInstance().loadGroupMessageWithBtAndEt(QDGroupChatActivity.this.chatId, targetIndexTime, createTime);
                    QDGroupChatActivity.this.chatAdapter.prependMessages(messageList);
                } else {
                    QDGroupChatActivity.this.atSelfText.setVisibility(View.GONE);
                }
            }
        }, 300);
    }

    public final void showGroupEvent() {
        // Parses the group's targetInfo as JSON. When it has a "name", the event bar is shown with
        // that name, and tapping the bar opens "url" if present. A parse error is printed and
        // leaves the bar as it was.
        final JsonObject jsonObject;
        String targetInfo = this.group.getTargetInfo();
        if (!TextUtils.isEmpty(targetInfo)) {
            try {
                jsonObject = QDGson.getGson().fromJson(targetInfo, JsonObject.class);
                if (jsonObject != null && jsonObject.has("name")) {
                    this.eventView.setVisibility(View.VISIBLE);
                    TextView tvName = (TextView) this.eventView.findViewById(R.id.tv_name);
                    TextView tvTitle = (TextView) this.eventView.findViewById(R.id.tv_title);
                    tvTitle.setText(R.string.group_event);
                    tvName.setText(jsonObject.get("name").getAsString());
                    this.eventView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (jsonObject.has("url")) {
                                AppUtil.openUrl(QDGroupChatActivity.this.context, jsonObject.get("url").getAsString());
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void showMutedMode() {
        // Hides the keyboard and panels, replaces the text box with a disabled voice button
        // labelled with the mute text, and disables every input control. showVoiceMode undoes each
        // of these settings.
        hideSoftInput();
        hidePanels();
        this.inputEdit.setVisibility(View.GONE);
        this.voiceButton.setVisibility(View.VISIBLE);
        this.switchImage.setImageResource(R.mipmap.ic_chat_text);
        this.voiceButton.setEnabled(false);
        this.switchImage.setEnabled(false);
        this.faceImage.setEnabled(false);
        this.funcImage.setEnabled(false);
        this.atImage.setEnabled(false);
        this.replyImage.setEnabled(false);
        this.voiceButton.setText(R.string.self_mute);
    }

    public final void showNoticeBar() {
        // Shows the newest unread notice from the store, or hides the notice bar when there is
        // none.
        QDMessage noticeMessage = QDMessageDao.getInstance().getUnreadNoticeMessageByGroupId(this.chatId);
        if (noticeMessage == null) {
            this.noticeView.setVisibility(View.GONE);
            return;
        }
        // With both the top-message bar and the event bar showing, the top-message bar is hidden,
        // so at most two of the three bars show at once.
        if (this.topMessageView.getVisibility() == View.VISIBLE && this.eventView.getVisibility() == View.VISIBLE) {
            this.topMessageView.setVisibility(View.GONE);
        }
        this.noticeView.setVisibility(View.VISIBLE);
        TextView tvName = (TextView) this.noticeView.findViewById(R.id.tv_name);
        TextView tvTitle = (TextView) this.noticeView.findViewById(R.id.tv_title);
        ImageView ivArrow = (ImageView) this.noticeView.findViewById(R.id.iv_arrow);
        tvTitle.setText(getString(R.string.group_notice1, noticeMessage.getSenderName()));
        tvName.setText(noticeMessage.getText());
        // The arrow dismisses the notice: all notices are marked read, and the top-message bar
        // returns if there are top message ids.
        ivArrow.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                QDMessageDao.getInstance().setNoticeMessageReadByGroupId(QDGroupChatActivity.this.chatId);
                QDGroupChatActivity.this.noticeView.setVisibility(View.GONE);
                if (QDGroupChatActivity.this.topMessageView.getVisibility() == View.GONE && QDGroupChatActivity.this.topMessageIds != null && QDGroupChatActivity.this.topMessageIds.size() > 0) {
                    QDGroupChatActivity.this.topMessageView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public final void showVoiceMode() {
        // Restores text input. The edit box is shown, the voice button is hidden but re-enabled
        // with the hold-to-talk label, and all controls are enabled again; the keyboard is not
        // reopened.
        this.inputEdit.setVisibility(View.VISIBLE);
        this.voiceButton.setVisibility(View.GONE);
        this.switchImage.setImageResource(R.mipmap.ic_chat_voice);
        this.voiceButton.setEnabled(true);
        this.switchImage.setEnabled(true);
        this.faceImage.setEnabled(true);
        this.funcImage.setEnabled(true);
        this.atImage.setEnabled(true);
        this.replyImage.setEnabled(true);
        this.voiceButton.setText(R.string.hold_to_talk);
    }

    @Override // com.eldanix.base.callback.QDGroupCallBack
    public void memberJoined(String groupId, List<QDGroupMember> list) {
        // Acts only while group is null, meaning the user has just been added. It reloads the
        // group, restores the settings icon and input bar, and shows the member count from the
        // store.
        if (groupId.equalsIgnoreCase(this.chatId) && this.group == null) {
            this.group = QDGroupDao.getInstance().getGroupById(groupId);
            this.ivTitleRight.setVisibility(View.VISIBLE);
            this.bottomLayout.setVisibility(View.VISIBLE);
            this.tvTitleName.setText(this.chatName + "(" + QDGroupMemberDao.getInstance().getMembersCountByGroupId(this.chatId) + ")");
        }
    }

    @Override
    public void managerChange(String gid, String uid, int role) {
        // Only a change to the current user's role in this group matters. Role 0 shows muted mode
        // only if the group is muted, and any other role always restores normal input.
        if (uid.equalsIgnoreCase(QDLoginInfo.getInstance().getUserId()) && gid.equalsIgnoreCase(this.chatId)) {
            this.groupRole = role;
            if (this.groupRole == 0) {
                if (!(this.group == null || this.group.getIsMute() == 0)) {
                    showMutedMode();
                }
            } else {
                showVoiceMode();
            }
            this.chatAdapter.setUserRole(this.groupRole);
            this.chatAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void memberMuteChange(String gid, List<String> list, int mute) {
        // Applies only when the current user is among the affected accounts: a nonzero mute
        // switches to muted mode and 0 restores input.
        if (this.chatId.equalsIgnoreCase(gid) && list.contains(QDLoginInfo.getInstance().getUserId())) {
            if (mute != 0) {
                showMutedMode();
            } else {
                showVoiceMode();
            }
        }
    }

    @Override
    public void memberRemoved(String gid, List<String> list) {
        // If the current user was removed, the group is dropped, the controls are hidden and the
        // title loses its count. Otherwise only the count is refreshed.
        if (this.chatId.equalsIgnoreCase(gid)) {
            if (list.contains(QDLoginInfo.getInstance().getUserId())) {
                this.group = null;
                this.ivTitleRight.setVisibility(View.GONE);
                this.bottomLayout.setVisibility(View.GONE);
                this.tvTitleName.setText(this.chatName);
                return;
            }
            this.tvTitleName.setText(this.chatName + "(" + QDGroupMemberDao.getInstance().getMembersCountByGroupId(this.chatId) + ")");
        }
    }

    @Override
    public void muteChange(String gid, int mute) {
        // Skipped when the mute value is unchanged or the group is unknown, and the owner's input
        // is never changed. For others, a group mute with role 0 mutes; otherwise the user's own
        // member mute flag decides.
        if (this.chatId.equalsIgnoreCase(gid) && this.group != null && this.group.getIsMute() != mute) {
            this.group.setIsMute(mute);
            if (!this.group.getOwner().equalsIgnoreCase(QDLoginInfo.getInstance().getUserId())) {
                if (mute != 0 && this.groupRole == 0) {
                    showMutedMode();
                } else if (QDGroupMemberDao.getInstance().getMemberByGroupIdAndAccount(this.chatId, QDLoginInfo.getInstance().getUserId()).getIsMute() != 0) {
                    showMutedMode();
                } else {
                    showVoiceMode();
                }
            }
        }
    }

    @Override // com.eldanix.base.callback.QDMessageCallBack
    public void onDeleteMessage(String groupId, String messageId) {
        // The id "-1" re-reads the notice bar instead of removing a row from the list.
        if (groupId.equalsIgnoreCase(this.chatId)) {
            if (TextUtils.equals(messageId, "-1")) {
                showNoticeBar();
            } else {
                this.chatAdapter.removeMessage(messageId);
            }
        }
    }

    @Subscribe
    public void onGroupEvent(EventMessage event) {
        if (this.chatId.equalsIgnoreCase(event.getGroupId())) {
            switch (event.getEventType()) {
                // Type 0 replaces the chat name and redraws the title with the stored member
                // count.
                case 0:
                    if (this.chatId.equalsIgnoreCase(event.getGroup().getId())) {
                        this.chatName = event.getGroup().getName();
                        this.tvTitleName.setText(this.chatName + "(" + QDGroupMemberDao.getInstance().getMembersCountByGroupId(this.chatId) + ")");
                        return;
                    }
                    return;
                case 1:
                case 4:
                case 8:
                default:
                    return;
                case 2:
                    return;
                // Type 3 swaps in the group record carried by the event.
                case 3:
                    if (this.chatId.equalsIgnoreCase(event.getGroupId())) {
                        this.group = event.getGroup();
                        return;
                    }
                    return;
                // Type 5 empties the displayed messages.
                case 5:
                    this.chatAdapter.clearMessages();
                    return;
                // Type 6 drops the group, hides the controls and closes the screen.
                case 6:
                    this.group = null;
                    this.ivTitleRight.setVisibility(View.GONE);
                    this.bottomLayout.setVisibility(View.GONE);
                    finish();
                    return;
                // Type 7 takes the owner id from the event, resets the role to 0 and lets the
                // user's own mute flag pick the input mode.
                case 7:
                    this.group.setOwner(event.getOwnerId());
                    this.groupRole = 0;
                    if (QDGroupMemberDao.getInstance().getMemberByGroupIdAndAccount(this.chatId, QDLoginInfo.getInstance().getUserId()).getIsMute() != 0) {
                        showMutedMode();
                    } else {
                        showVoiceMode();
                    }
                    this.chatAdapter.setUserRole(this.groupRole);
                    this.chatAdapter.notifyDataSetChanged();
                    return;
                // Type 9 reloads the group from the store and refreshes the member count.
                case 9:
                    this.group = QDGroupDao.getInstance().getGroupById(this.chatId);
                    this.tvTitleName.setText(this.chatName + "(" + QDGroupMemberDao.getInstance().getMembersCountByGroupId(this.chatId) + ")");
                    return;
            }
        }
    }

    @Override
    public void onMeetingReceive(QDAVCmd meetingCmd) {
        String cmdName = meetingCmd.getCmdName();
        JsonObject jsonObject = QDGson.getGson().fromJson(meetingCmd.getBody(), JsonObject.class);
        if (cmdName.equalsIgnoreCase("MeetClose")) {
            this.callingText.setVisibility(View.GONE);
        } else if (cmdName.equalsIgnoreCase("LeavedNotify") || cmdName.equalsIgnoreCase("JoinedNotify")) {
            this.callingText.setText(getResources().getString(R.string.calling_member_count, jsonObject.get("onlinecount").getAsString()));
        } else if (cmdName.equalsIgnoreCase("MeetReq") && !jsonObject.get("create_uid").getAsString().equals(QDLoginInfo.getInstance().getUserId())) {
            showCallingInfo(jsonObject);
        }
    }

    @Override // com.eldanix.base.callback.QDMessageCallBack
    public void onMessageCanceled(String groupId, String messageId) {
        if (groupId.equalsIgnoreCase(this.chatId)) {
            this.chatAdapter.revokeMessage(messageId, true);
        }
    }

    @Override // com.eldanix.base.callback.QDMessageCallBack
    public void onMessageClear() {
        this.chatAdapter.clearMessages();
    }

    @Override // com.eldanix.base.callback.QDMessageCallBack
    public void onMessageSetTopOrUnTop(String groupId) {
        if (this.chatId.equalsIgnoreCase(groupId)) {
            loadTopMessages();
        }
    }

    @Override // com.eldanix.base.callback.QDMessageCallBack
    public void onReceiveMsg(List<QDMessage> list, String groupId) {
        if (groupId.equalsIgnoreCase(this.chatId)) {
            this.hasNewMessage = true;
            this.chatAdapter.addMessages(list);
            QDClient.getInstance().setGMsgRead(list.get(list.size() - 1));
            for (QDMessage message : list) {
                // Notify messages with "group_createnotice" refresh the notice bar. Notify
                // messages with a source message id copy their extData onto that earlier message.
                if (message.getType().equalsIgnoreCase("notify")) {
                    if (message.getExtData().equalsIgnoreCase("group_createnotice")) {
                        showNoticeBar();
                    }
                    if (!TextUtils.isEmpty(message.getSourceMsgId())) {
                        this.chatAdapter.updateExtData(message.getSourceMsgId(), message.getExtData());
                    }
                }
            }
            scrollToBottom();
        }
    }

    @Override // com.eldanix.base.callback.QDGroupCallBack
    public void ownerChange(String groupId, String uid) {
        if (groupId.equalsIgnoreCase(this.chatId)) {
            if (uid.equalsIgnoreCase(QDLoginInfo.getInstance().getUserId())) {
                this.groupRole = 2;
                showVoiceMode();
                this.chatAdapter.setUserRole(this.groupRole);
                this.chatAdapter.notifyDataSetChanged();
                return;
            }
            QDGroupMember member = QDGroupMemberDao.getInstance().getMemberByGroupIdAndAccount(this.chatId, QDLoginInfo.getInstance().getUserId());
            if (this.groupRole != member.getRole()) {
                this.chatAdapter.setUserRole(member.getRole());
                this.chatAdapter.notifyDataSetChanged();
            }
            this.groupRole = member.getRole();
            if (member.getIsMute() != 0) {
                showMutedMode();
            } else {
                showVoiceMode();
            }
        }
    }

    @Override // com.eldanix.base.callback.QDGroupCallBack
    public void updateGroupInfo(String groupId, QDGroup info) {
        if (groupId.equalsIgnoreCase(this.chatId)) {
            this.group = info;
            if (!this.chatName.equalsIgnoreCase(info.getName())) {
                this.chatName = info.getName();
                this.tvTitleName.setText(this.chatName + "(" + QDGroupMemberDao.getInstance().getMembersCountByGroupId(this.chatId) + ")");
            }
        }
    }

    @Override // com.eldanix.base.callback.QDGroupCallBack
    public void updateNickName(String groupId, String account, String nickName) {
        if (groupId.equalsIgnoreCase(this.chatId)) {
            this.memberNickNames.put(account, nickName);
            this.chatAdapter.setGroupNicknames(this.memberNickNames);
            this.chatAdapter.notifyDataSetChanged();
        }
    }

    @Override // com.eldanix.base.callback.QDMessageCallBack
    public void onCmdMessageRead(String cmd, String fromId) {
    }

    @Override // com.eldanix.base.callback.QDMessageCallBack
    public void onMessageConfirmed(String msgId) {
    }

    @Override // com.eldanix.base.callback.QDMessageCallBack
    public void onMessageRead(String id, long msgNum) {
    }

    @Override // com.eldanix.base.callback.QDMessageCallBack
    public void onSecretMessageRead(String id, long msgNum) {
    }

    public final void markMessagesRead(List<QDMessage> list) {
        // Reverses the given list in place, so the scans below run from its original end to its
        // start. The first unread message found this way gets the read receipt.
        Collections.reverse(list);
        QDMessage firstUnread = null;
        for (QDMessage message : list) {
            if (message.getIsRead() == 0) {
                firstUnread = message;
                break;
            }
        }
        if (firstUnread != null) {
            // Only look for an unread @-mention when not opened at a specific message time
            if (this.messageTime == -1L) {
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    QDMessage message = list.get(i);
                    if (message.getIsAtSelf() == 1 && message.getIsRead() == 0) {
                        this.hasUnreadAtSelf = true;
                        this.unreadAtSelfIndex = size - 1 - i;
                        break;
                    }
                }
                if (!this.hasUnreadAtSelf) {
                    this.lastUnreadAtSelfMessage = QDMessageDao.getInstance().getLastUnreadAtSelfMessageByGroupId(this.chatId);
                }
            }
            QDClient.getInstance().setGMsgRead(firstUnread);
        }
        // After any receipt, every group message is marked read and the session count reset, even
        // when nothing was unread.
        QDMessageDao.getInstance().setMessageReadByGroupId(this.chatId);
        QDSessionDao.getInstance().updateSessionPoint(this.chatId, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so it is already true while the base class's onCreate runs.
        this.isGroup = true;
        super.onCreate(savedInstanceState);
        this.tvTitleName.setText(this.chatName);
        this.tvTitleName.setVisibility(View.VISIBLE);
        this.chatAdapter = new QDChatAdapter(this.context);
        this.chatAdapter.setAvatarKey(this.chatAvatar);
        this.messageList.setAdapter(this.chatAdapter);
        this.handler = new Handler();
        List<QDMessage> messages;
        // Opening at a given time loads every message after it, plus enough earlier ones to total
        // 20, never fewer than 5. For example, 8 after gives 12 before, and 30 after gives 0,
        // which is raised to 5.
        if (this.messageTime != -1) {
            messages = new ArrayList<>();
            List<QDMessage> afterList = QDMessageDao.getInstance().loadMoreMessageWithGroupIdAfterTime(this.chatId, this.messageTime, -1);
            int afterSize = afterList.size();
            int beforeCount = afterSize >= 20 ? 0 : 20 - afterSize;
            if (beforeCount < 5) {
                beforeCount = 5;
            }
            List<QDMessage> beforeList = QDMessageDao.getInstance().loadMoreMessageWithGroupIdBeforeTime(this.chatId, this.messageTime, beforeCount);
            // The earlier messages are reversed so they come first, and the selection lands on the
            // first message from the given time, at index beforeList.size().
            Collections.reverse(beforeList);
            messages.addAll(beforeList);
            messages.addAll(afterList);
            this.chatAdapter.setMessages(messages);
            this.scrollTargetPosition = beforeList.size();
            this.messageList.setSelection(this.scrollTargetPosition);
        } else {
            messages = QDMessageDao.getInstance().getMessagesByGroupId(this.chatId);
            this.chatAdapter.setMessages(messages);
        }
        // The maps must exist before refreshGroupMembers fills them. markMessagesRead must run
        // before updateAtSelfIndicator, which reads the fields it sets.
        showNoticeBar();
        this.memberNickNames = new HashMap<>();
        this.memberIcons = new HashMap<>();
        markMessagesRead(messages);
        setupListeners();
        updateAtSelfIndicator();

        // With no stored group, the settings icon and input bar are hidden and no members or top
        // messages are loaded.
        this.group = QDGroupDao.getInstance().getGroupById(this.chatId);
        if (this.group == null) {
            this.ivTitleRight.setVisibility(View.GONE);
            this.bottomLayout.setVisibility(View.GONE);
        } else {
            this.tvTitleName.setText(this.chatName + "(" + this.group.getUserCount() + ")");
            if (this.group.getType() == 4) {
                showGroupEvent();
            }
            // A changed group icon replaces the session's stored icon.
            if (!TextUtils.equals(this.chatAvatar, this.group.getIcon())) {
                this.chatAvatar = this.group.getIcon();
                QDSessionDao.getInstance().updateSessionIcon(this.chatId, this.chatAvatar);
            }
            refreshGroupMembers();
            loadTopMessages();
        }
        this.noticeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QDMessageDao.getInstance().setNoticeMessageReadByGroupId(QDGroupChatActivity.this.chatId);
                Intent intent = new Intent(QDGroupChatActivity.this.context, QDGroupNoticeActivity.class);
                intent.putExtra("groupId", QDGroupChatActivity.this.chatId);
                intent.putExtra("groupRole", QDGroupChatActivity.this.groupRole);
                QDGroupChatActivity.this.startActivity(intent);
                QDGroupChatActivity.this.noticeView.setVisibility(View.GONE);
                if (QDGroupChatActivity.this.topMessageView.getVisibility() == View.GONE && QDGroupChatActivity.this.topMessageIds != null && QDGroupChatActivity.this.topMessageIds.size() > 0) {
                    QDGroupChatActivity.this.topMessageView.setVisibility(View.VISIBLE);
                }
            }
        });
        // Callbacks are registered last, after the screen state they update has been set up.
        QDMessageCallBackManager.getInstance().addCallBack(this);
        QDGroupCallBackManager.getInstance().addCallBack(this);
        QDMeetingCallBackManager.getInstance().addCallBack(this);
    }

    public void openGroupFile(String fileId) {
        // Opens a group file screen with the file id, the user's role and the group id.
        Intent intent = new Intent(this.context, QDGroupFileActivity.class);
        intent.putExtra("fileId", fileId);
        intent.putExtra("groupRole", this.groupRole);
        intent.putExtra("groupId", this.chatId);
        startActivity(intent);
    }
}
