/*
 * Builds the settings screen for a one-to-one chat identified by the "chatId", "chatName" and
 * "chatAvatar" extras. The locally stored conversation of type 0 sets the starting state of the
 * pin and mute switches. Each toggle is sent through setConversation; on failure the switch is
 * flipped back without sending a second request. The rows that open other screens all pass chatId
 * on with isGroup false. Clearing history asks for confirmation first, then deletes only local
 * data and announces the change over EventBus.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDConversation;
import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.database.QDConversationDao;
import com.eldanix.base.database.QDMessageDao;
import com.eldanix.base.database.QDSessionDao;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.view.QDWarnDialog;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AppUtil;
import unnamed.ImageLoaderUtil;
import unnamed.SettingItemHolder;

/**
 * Settings of a one-to-one chat: the peer's profile, history search, pin, do-not-disturb, chat
 * background and clearing the history. Pin and mute are the conversation settings of type 0.
 */
public class QDPersonSettingActivity extends QDBaseActivity implements View.OnClickListener {
    public String chatId;
    public String chatName;
    public String chatAvatar;
    /**
     * Null when no conversation of type 0 is stored for chatId, in which case both switches start
     * off. Only onCreate reads it.
     */
    public QDConversation conversation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_setting);
        initTitleView();
        tvTitleBack.setText(R.string.str_setting);
        chatId = getIntent().getStringExtra("chatId");
        chatName = getIntent().getStringExtra("chatName");
        chatAvatar = getIntent().getStringExtra("chatAvatar");
        // Type 0 selects the one-to-one conversation, the same type the switch requests send as
        // conversion_type.
        conversation = QDConversationDao.getInstance().getConversationByIdAndType(chatId, 0);

        ImageLoaderUtil.getInstance().loadAvatar(context, chatId, chatName, chatAvatar, (ImageView) findViewById(R.id.iv_icon));
        ((TextView) findViewById(R.id.tv_name)).setText(chatName);
        initItem(R.id.view_history, R.string.search_chat_history);
        // The last argument is the server field the switch writes, and any nonzero stored value
        // counts as on.
        initSwitch(initItem(R.id.view_msg_top, R.string.msg_top), conversation != null && conversation.getIsTop() != 0, "is_top");
        initSwitch(initItem(R.id.view_msg_disturb, R.string.msg_disturb), conversation != null && conversation.getNoDisturbingStyle() != 0, "no_disturbing_style");
        initItem(R.id.view_background, R.string.set_chat_background);
        // Flag 128 removes the chat background entry, as in the group settings.
        if (AppUtil.hasCflag(128)) {
            findViewById(R.id.view_background).setVisibility(View.GONE);
        }
        findViewById(R.id.view_user).setOnClickListener(this);
        findViewById(R.id.view_history).setOnClickListener(this);
        findViewById(R.id.view_background).setOnClickListener(this);
        findViewById(R.id.tv_clear_history).setOnClickListener(this);
    }

    /**
     * Gives every row its title and a visible arrow; initSwitch runs afterwards on the returned
     * holder and replaces the arrow with the switch.
     */
    public final SettingItemHolder initItem(int viewId, int titleRes) {
        SettingItemHolder holder = new SettingItemHolder(findViewById(viewId));
        holder.titleText.setText(titleRes);
        holder.arrow.setVisibility(View.VISIBLE);
        return holder;
    }

    public final void initSwitch(SettingItemHolder holder, boolean checked, final String key) {
        holder.arrow.setVisibility(View.GONE);
        holder.switchView.setVisibility(View.VISIBLE);
        holder.switchView.setChecked(checked);
        holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // The listener keeps a reference to itself so the error path can detach it and
                // later reattach it around the revert.
                final CompoundButton.OnCheckedChangeListener listener = this;
                Map<String, Object> params = new HashMap<>();
                // Each request carries only the changed field plus the type and id. For example,
                // turning pin on sends is_top=1, conversion_type=0 and conversion_id=chatId.
                params.put(key, isChecked ? 1 : 0);
                params.put("conversion_type", 0);
                params.put("conversion_id", chatId);
                QDClient.getInstance().getSelfManager().setConversation(params, new QDResultCallBack<QDConversation>() {
                    @Override
                    public void onSuccess(QDConversation result) {
                        conversation = result;
                    }

                    @Override
                    public void onError(String error) {
                        // Detaching first stops the revert from calling onCheckedChanged again,
                        // which would send the opposite value to the server. Reattaching keeps
                        // later taps working.
                        buttonView.setOnCheckedChangeListener(null);
                        buttonView.setChecked(!isChecked);
                        buttonView.setOnCheckedChangeListener(listener);
                        QDUtil.showToast(context, error);
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        // All four clickable views route here and are told apart by their view id.
        int id = v.getId();
        if (id == R.id.view_user) {
            Intent intent = new Intent(context, QDUserDetailActivity.class);
            intent.putExtra("userId", chatId);
            startActivity(intent);
        } else if (id == R.id.view_history) {
            Intent intent = new Intent(context, QDGroupSearchActivity.class);
            intent.putExtra("chatId", chatId);
            intent.putExtra("isGroup", false);
            startActivity(intent);
        } else if (id == R.id.view_background) {
            Intent intent = new Intent(context, QDSetChatBackgroundActivity.class);
            intent.putExtra("chatId", chatId);
            intent.putExtra("isGroup", false);
            startActivity(intent);
        } else if (id == R.id.tv_clear_history) {
            getWarnDialog().setShowCancel(true);
            getWarnDialog().setContent(R.string.warn_clear_person_history);
            getWarnDialog().setConfirmListener(new QDWarnDialog.DeleteConfirmListener() {
                @Override
                public void onSure() {
                    clearHistory();
                }
            });
            getWarnDialog().showDialog();
        }
    }

    /**
     * Removes this chat's messages and subject; the open chat screen empties on "clearHistory".
     */
    public final void clearHistory() {
        // Collects the ids of every stored message for chatId so they can be deleted in a single
        // list call. Nothing is sent to the server.
        List<String> msgIds = new ArrayList<>();
        for (QDMessage message : QDMessageDao.getInstance().getMessagesByAccount(chatId)) {
            msgIds.add(message.getMsgId());
        }
        QDMessageDao.getInstance().deleteMessageByMsgIdList(msgIds);
        // Sets the session subject for this chat to an empty string along with the message
        // deletion.
        QDSessionDao.getInstance().updateSessionSubject(chatId, "");
        // The event is a plain String, so each String subscriber receives it and has to compare
        // the value itself.
        EventBus.getDefault().post("clearHistory");
        QDUtil.showToast(context, R.string.clear_success);
    }
}
