/*
 * Backs a chat screen's list by turning an ordered list of chat messages into rows: incoming,
 * outgoing, or centred notice rows. Two parallel lists, `messages` and `msgIds`, always change
 * together, so an id's index in `msgIds` is also its index in `messages`. `getView` picks a layout
 * by view type and then hands off to one of three binders: notices, revoked messages, or normal
 * messages. Normal messages reuse per-id content views held in `viewCache` and drive send-status,
 * selection and 30-second read-and-vanish countdowns. Notice text is built by appending names to a
 * `TextView`, recording each name's offset, and then wrapping the text in a `SpannableString` with
 * clickable spans at those offsets.
 */
package com.garvavan.teamwork.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldanix.base.bean.QDFileBody;
import com.eldanix.base.bean.QDGroupMember;
import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.database.QDGroupMemberDao;
import com.eldanix.base.database.QDMessageDao;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.util.QDAtClickSpan;
import com.eldanix.base.util.QDStringUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.activity.QDChatActivity;
import com.garvavan.teamwork.activity.QDGroupChatActivity;
import com.garvavan.teamwork.activity.QDGroupMemberListActivity;
import com.garvavan.teamwork.activity.QDReadStatusActivity;
import com.garvavan.teamwork.activity.QDUserDetailActivity;
import com.garvavan.teamwork.view.countdownview.CountdownView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.ChatViewHolder;
import unnamed.ChatItemViews;
import unnamed.DateFormatUtil;
import unnamed.AppUtil;
import unnamed.LinkSpan;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import unnamed.ImageLoaderUtil;
import unnamed.MultiClickListener;

/**
 * 聊天记录列表adapter
 */
public class QDChatAdapter extends BaseAdapter {

    /**
     * Many click handlers cast this to `QDChatActivity`, so the adapter must be created with that
     * activity (or a subclass), or those clicks throw `ClassCastException`.
     */
    public Context context;
    /**
     * Only compared against 1 and 2, which are the roles allowed to see member-left notices in
     * `bindNotifyMessage`.
     */
    public int userRole;

    /**
     * Starts true and is cleared only by the `disable_showreadstatus` config flag; when false,
     * `bindStatus` hides the read/unread label entirely.
     */
    public boolean showReadStatus;

    /**
     * A single shared task, posted from `bindRevokedMessage` when a self-revoked message's re-edit
     * window runs out, so the row is rebound without the re-edit link.
     */
    public Runnable revokeRunnable = new Runnable() {
        @Override
        public void run() {
            removeStaleRevoke();
        }
    };


    // 缓存消息内容View
    public Map<String, View> viewCache;
    // 消息集合
    public List<QDMessage> messages;
    /**
     * Ids in the same order as `messages`; used for duplicate checks and index lookups, so every
     * add or remove must touch both lists at the same index.
     */
    public List<String> msgIds;
    // 昵称
    public Map<String, String> groupNicknames;
    // 群成员的头像
    public Map<String, String> senderIcons;

    // 进入已读不回模式
    public boolean isSecretMode;
    // 撤回的消息
    public List<String> revokedIds;
    // 选择模式, 0为非选择模式
    public int selectMode;
    // 已选择的消息id
    public List<String> selectedIds;
    // 已选择的消息
    public List<QDMessage> selectedMessages;

    // 单聊对方头像
    public String avatarKey;

    /**
     * Returns the live list, kept index-aligned with `selectedIds` by `selectMessage` and
     * `deselectMessage`.
     */
    public List<QDMessage> getSelectedMessages() {
        return selectedMessages;
    }

    /**
     * Does not refresh the list; callers must call `notifyDataSetChanged` so `bindMessage` shows
     * or hides the selection checkboxes.
     */
    public void setSelectMode(int selectMode) {
        this.selectMode = selectMode;
    }

    /**
     * 构造
     */
    public QDChatAdapter(Context context) {
        this.context = context;
        viewCache = new HashMap<>();
        messages = new ArrayList<>();
        msgIds = new ArrayList<>();
        groupNicknames = new HashMap<>();
        senderIcons = new HashMap<>();
        selectedIds = new ArrayList<>();
        selectedMessages = new ArrayList<>();
        revokedIds = new ArrayList<>();
        showReadStatus = true;

        // 是否显示已读未读状态
        String json = QDLoginInfo.getInstance().getConfig();
        // The login config is a JSON object whose `client_ext` value is itself a JSON string, so
        // it is parsed twice; only a `disable_showreadstatus` value of exactly 1 turns read status
        // off.
        if (!TextUtils.isEmpty(json)) {
            JsonObject jsonObject = QDGson.getGson().fromJson(json, JsonObject.class);
            if (jsonObject.has("client_ext")) {
                json = jsonObject.get("client_ext").getAsString();
                jsonObject = QDGson.getGson().fromJson(json, JsonObject.class);
                if (jsonObject.has("disable_showreadstatus")) {
                    if (jsonObject.get("disable_showreadstatus").getAsInt() == 1) {
                        showReadStatus = false;
                    }
                }
            }
        }
    }

    //根据消息id替换消息
    public void replaceMessage(QDMessage message) {
        // Looks the id up in `msgIds` and swaps the object at the same index, so the replacement
        // must carry the same id or the two lists drift apart; unknown ids are ignored.
        String id = message.getMsgId();
        int index = msgIds.indexOf(id);

        if (index != -1) {
            messages.remove(index);
            messages.add(index, message);
            notifyDataSetChanged();
        }
    }

    // 刷新缓存的消息内容view
    public final void refreshContentView(QDMessage message) {
        // Re-applies styling or menus to an already cached content view, so it does nothing for
        // messages whose view has not been built yet.
        if (!viewCache.containsKey(message.getMsgId())
                || viewCache.get(message.getMsgId()) == null) {
            return;
        }

        switch (message.getType()) {
            case "text":
                // Flag 4 text messages are rendered with the sign view by `createContentView`, so
                // they get the same styling as the other view-based types, not the text menu.
                if (message.getFlag() == 4) {
                    ChatItemViews.applyMessageStyle(context,
                            viewCache.get(message.getMsgId()), message);
                } else {
                    ChatItemViews.showMessageMenu(context,
                            viewCache.get(message.getMsgId()).findViewById(R.id.tv_content), message, true);
                }
                break;
            case "confirmed":
            case "mergeforward":
            case "location":
            case "file":
            case "audio":
            case "video":
            case "image":
            case "emots":
                ChatItemViews.applyMessageStyle(context,
                        viewCache.get(message.getMsgId()), message);
                break;
            case "custom":
                // Custom messages keep their subtype in the ext data JSON; only the `personcard`
                // and `grouppoptip` subtypes are restyled.
                JsonObject params = QDGson.getGson().fromJson(message.getExtData(), JsonObject.class);
                if (params.get("type").getAsString().equalsIgnoreCase("personcard")
                        || params.get("type").getAsString().equalsIgnoreCase("grouppoptip")) {
                    ChatItemViews.applyMessageStyle(context,
                            viewCache.get(message.getMsgId()), message);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty, though the constructor always creates one.
        return messages == null ? 0 : messages.size();
    }

    @Override
    public QDMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 0 for sent and 1 for received, taken from the message direction, or 2 for
        // notices, revocations and folder files. These three values must match `getViewTypeCount`
        // and the layout choice in `getView`.
        QDMessage item = messages.get(position);
        if (item.getType().equalsIgnoreCase("file")
                && !TextUtils.isEmpty(item.getFileInfo())) {
            QDFileBody body = QDGson.getGson().fromJson(item.getFileInfo(), QDFileBody.class);
            if (body.getIsFolder() == 1) {
                return 2;
            }
        }

        if (item.getType().equalsIgnoreCase("notify")
                || item.getType().equalsIgnoreCase("cancel")) {
            return 2;
        } else {
            return item.getDirection();
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must match the three values `getItemViewType` can return, or the list would hand a
        // recycled view of the wrong layout to `getView`.
        return 3;
    }

    /**
     * 创建View
     */

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatViewHolder holder;
        // A recycled view is only passed back for the same view type, so the holder stored in its
        // tag always matches the inflated layout.
        if (convertView == null) {

            //创建View
            if (getItemViewType(position) == 1) {
                // 接收消息
                convertView = LayoutInflater.from(context).inflate(R.layout.item_chat_left, null);
            } else if (getItemViewType(position) == 0) {
                // 发送消息
                convertView = LayoutInflater.from(context).inflate(R.layout.item_chat_right, null);
            } else {
                // 通知类消息
                convertView = LayoutInflater.from(context).inflate(R.layout.item_chat_notify, null);
            }

            //获取ViewHolder
            holder = new ChatViewHolder(convertView);
            // The holder is cached in the tag so recycled rows skip the `findViewById` lookups.
            convertView.setTag(holder);
        } else {
            holder = (ChatViewHolder) convertView.getTag();
        }

        // Routing repeats the checks in `getItemViewType`: folder files get only a warning line in
        // the notice layout, and everything else goes to `bindMessage`.
        QDMessage message = messages.get(position);

        if (message.getType().equalsIgnoreCase("notify")) {
            // 群操作通知
            bindNotifyMessage(message, holder);
        } else if(message.getType().equalsIgnoreCase("cancel")) {
            bindRevokedMessage(message, holder);
        } else if (message.getType().equalsIgnoreCase("file")
                && !TextUtils.isEmpty(message.getFileInfo())) {
            QDFileBody body = QDGson.getGson().fromJson(message.getFileInfo(), QDFileBody.class);
            if (body.getIsFolder() == 1) {
                showFolderWarning(holder);
            } else {
                bindMessage(message, holder, position);
            }
        } else {
            // 绑定消息
            bindMessage(message, holder, position);
        }

        // Tapping any row closes the activity's input panels and keyboard; this needs `context` to
        // be a `QDChatActivity`.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((QDChatActivity) context).hidePanels();
                ((QDChatActivity) context).hideSoftInput();
            }
        });
        return convertView;
    }

    /**
     * Pops queued revoked ids one at a time from the front. Ids no longer in the list are skipped
     * through recursion, and only the first id still present triggers a single refresh; an empty
     * queue does nothing.
     */
    public final void removeStaleRevoke() {
        if (revokedIds.size() == 0) {
            return;
        }

        String id = revokedIds.get(0);
        int index = msgIds.indexOf(id);
        revokedIds.remove(0);

        // The recursion ends because each call removes one entry before recursing.
        if (index == -1) {
            removeStaleRevoke();
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Expects entries of the form `id;name` separated by `|`, and compares only the id part,
     * ignoring case. For example, `u1;Ann|u2;Bob` matches user `U2` but not `u`.
     */
    private boolean containsCurrentUser(String usersInfo) {
        for (String user : usersInfo.split("\\|")) {
            if (user.split(";")[0].equalsIgnoreCase(QDLoginInfo.getInstance().getUserId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Folder files cannot be shown as messages, so the notice row shows a fixed warning and hides
     * the secondary line.
     */
    public final void showFolderWarning(ChatViewHolder holder) {
        holder.sendButton.setText(R.string.folder_message_warn);
        holder.replyIcon.setVisibility(View.GONE);
    }

    /***
     * 通知消息
     * @param message 消息
     * @param holder 消息承载者
     */
    @SuppressLint("StringFormatMatches")
    public final void bindNotifyMessage(QDMessage message, ChatViewHolder holder) {
        JsonObject json;
        // The secondary line is hidden and the main line made visible first, because a recycled
        // row may still carry state from a member-list or member-left notice.
        holder.replyIcon.setVisibility(View.GONE);
        holder.sendButton.setVisibility(View.VISIBLE);
        String content = message.getContent();
        if (TextUtils.isEmpty(content)) {
            holder.sendButton.setText(message.getSubject());
        } else {

            // 设置点击可见超链接
            holder.sendButton.setMovementMethod(LinkMovementMethod.getInstance());
            holder.replyIcon.setMovementMethod(LinkMovementMethod.getInstance());

            // 先清空sendButton中的数据，再追加其他数据
            holder.sendButton.setText("");

            // The message content is parsed as generic JSON; non-object content, or an object
            // without `optype`, falls back to the plain subject text.
            JsonElement data = QDGson.getGson().fromJson(content, JsonElement.class);
            //判断是否是json对象
            if (!data.isJsonObject()) {
                holder.sendButton.setText(message.getSubject());
            } else {
                json = data.getAsJsonObject();
                if (!json.has("optype")) {
                    holder.sendButton.setText(message.getSubject());
                    return;
                }

                String optype = json.get("optype").getAsString();
                // Each `optype` branch builds the text by appending to `sendButton`, which was
                // just cleared. So the first span built starts at offset 0.
                if (optype.equalsIgnoreCase("shake")) {
                    if (message.getDirection() == 0) {
                        holder.sendButton.setText(R.string.self_send_shake);
                    } else {
                        holder.sendButton.setText(message.getSenderName() + context.getString(R.string.send_shake));
                    }
                } else if (optype.equalsIgnoreCase("group_joinuser")) {       // 多人拉人到群

                    // The userinfo string is split into entries and each id is compared as a
                    // whole.
                    if (containsCurrentUser(json.get("userinfo").getAsString())) {
                        bindGroupNotify(json, holder.sendButton, holder.replyIcon, message);
                    } else if (json.get("operaid").getAsString().equalsIgnoreCase(QDLoginInfo.getInstance().getUserId())) {
                        // 邀请入群提示
                        holder.sendButton.setText(context.getString(R.string.self_has_invite));
                        // `appendUsers` appends each invited user as a clickable name after the
                        // prefix, then the suffix text, then applies all spans together.
                        this.appendUsers(json, holder.sendButton, context.getString(R.string.join_group1));
                    } else {
                        // The operator span is recorded at offset 0 before `setText` replaces the
                        // text. It therefore covers the first `operaname.length()` characters of
                        // the formatted string and is only applied later by `appendWithSpan`.
                        QDAtClickSpan span = buildUserSpan(json.get("operaid").getAsString(),
                                json.get("operaname").getAsString(), holder.sendButton);
                        String name = json.get("operaname").getAsString();
                        holder.sendButton.setText(context.getString(R.string.somebody_invite, name));
                        this.appendWithSpan(json, holder.sendButton, context.getString(R.string.join_group), span);
                    }
                } else if (optype.equalsIgnoreCase("group_create")) {
                    // 创建群
                    if (json.get("owner").getAsString().equalsIgnoreCase(QDLoginInfo.getInstance().getUserId())) {
                        // When the current user is the owner, the notice is plain text with the
                        // group name; otherwise `bindGroupNotify` builds the linked version.
                        holder.sendButton.setText(context.getString(R.string.self_create_group, json.get("name").getAsString()));
                    } else {
                        bindGroupNotify(json, holder.sendButton, holder.replyIcon, message);
                    }
                } else if (optype.equalsIgnoreCase("group_setmanager")) {
                    // 设置管理员
                    int role = json.get("role").getAsInt();
                    // Role 1 marks a manager being set; any other value is shown as the manager
                    // role being removed.
                    if (role == 1) {
                        this.appendUsers(json, holder.sendButton, context.getString(R.string.set_manager));
                    } else {
                        this.appendUsers(json, holder.sendButton, context.getString(R.string.cancel_manager));
                    }
                } else if (optype.equalsIgnoreCase("group_changeowner")) {
                    //转让群组
                    String groupId = json.get("id").getAsString();
                    String account = json.get("owner").getAsString();
                    // The new owner is looked up in the local member table by group id and
                    // account. If the member is missing, the raw subject is shown instead of a
                    // linked name.
                    QDGroupMember member = QDGroupMemberDao.getInstance().getMemberByGroupIdAndAccount(groupId, account);
                    if (member == null) {
                        holder.sendButton.setText(message.getSubject());
                    } else {
                        holder.sendButton.setText(context.getString(R.string.change_owner));
                        QDAtClickSpan span = this.buildUserSpan(member.getAccount(), member.getName(), holder.sendButton);
                        this.applySpan(holder.sendButton, span);
                    }
                } else if (optype.equalsIgnoreCase("group_sharefile")) {    // 群分享文件

                    // Builds uploader name + upload text + file name in that order, so both spans
                    // keep their recorded offsets when applied together.
                    QDAtClickSpan span = buildUserSpan(json.get("create_uid").getAsString(),
                            json.get("create_uname").getAsString(), holder.sendButton);
                    holder.sendButton.append(context.getString(R.string.upload_group_file));

                    LinkSpan linkSpan = buildLinkSpan(json.get("file_id").getAsString(),
                            json.get("url").getAsString(), json.get("file_name").getAsString(), holder.sendButton);

                    applyUserAndLinkSpans(holder.sendButton, span, linkSpan);
                } else if (optype.equalsIgnoreCase("jielong_post")) {
                    // 接龙

                    String subject = "";
                    int state = 0;
                    String groupId = "";
                    // The relay details come from the ext data, not the content. If reading `data`
                    // fails, `update_msgid` is used as the id for the detail link, and the subject
                    // stays empty with state 0.
                    json = QDGson.getGson().fromJson(message.getExtData(), JsonObject.class);
                    try {
                        subject = json.get("data").getAsJsonObject().get("subject").getAsString();
                        groupId = json.get("data").getAsJsonObject().get("gid").getAsString();
                        state = json.get("data").getAsJsonObject().get("status").getAsInt();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (json != null && json.has("update_msgid")) {
                            groupId = json.get("update_msgid").getAsString();
                        }
                    }
                    // State 1 shows the "ended" text; any other state shows the sender and
                    // subject. Both variants end with a "view detail" link.
                    if (state == 1) {
                        holder.sendButton.setText(context.getString(R.string.succession_has_ended));
                    } else {
                        holder.sendButton.setText(context.getString(R.string.had_succession_notice_text,
                                message.getSenderName(), subject));
                    }
                    QDAtClickSpan span = buildDetailSpan(holder.sendButton, groupId);
                    applySpan(holder.sendButton, span);
                } else if (optype.equalsIgnoreCase("group_removeuser")) {
                    // 从群中踢人
                    if (json.has("operaid")) {
                        if (json.get("operaid").getAsString().equalsIgnoreCase(QDLoginInfo.getInstance().getUserId())) {
                            holder.sendButton.setText(context.getString(R.string.self_has));
                            appendUsers(json, holder.sendButton, context.getString(R.string.remove_group));
                        } else {
                            QDAtClickSpan span = buildUserSpan(json.get("operaid").getAsString(),
                                    json.get("operaname").getAsString(), holder.sendButton);
                            String name = json.get("operaname").getAsString();
                            holder.sendButton.setText(context.getString(R.string.str_has, name));
                            appendWithSpan(json, holder.sendButton, context.getString(R.string.remove_group), span);
                        }
                    } else {
                        holder.sendButton.setText(message.getSubject());
                    }

                } else if (optype.equalsIgnoreCase("group_userleave")) {
                    // 群成员退群通知
                    if (userRole == 1 || userRole == 2) {
                        // Only roles 1 and 2 see who left; for anyone else the whole notice line
                        // is hidden.
                        this.appendUsers(json, holder.sendButton, context.getString(R.string.have_exit_group));
                    } else {
                        holder.sendButton.setVisibility(View.GONE);
                    }
                } else {
                    holder.sendButton.setText(message.getSubject());
                }
            }
        }
    }

    //绑定状态
    public final void bindStatus(QDMessage message, ChatViewHolder holder) {
        // The progress view's background must be an `AnimationDrawable`. It runs only in state 0
        // and is stopped in every other state so recycled rows do not keep spinning.
        AnimationDrawable animationDrawable = (AnimationDrawable) holder.inputEdit.getBackground();
        switch (message.getStatus()) {
            case 0:                    // 发送中
                holder.inputEdit.setVisibility(View.VISIBLE);
                holder.switchIcon.setVisibility(View.GONE);
                holder.delLayout.setVisibility(View.GONE);
                animationDrawable.start();
                break;
            case 2:                   // 发送失败
                holder.inputEdit.setVisibility(View.GONE);
                holder.switchIcon.setVisibility(View.VISIBLE);
                holder.delLayout.setVisibility(View.GONE);
                animationDrawable.stop();
                break;
            case 3:               // 已读
                holder.inputEdit.setVisibility(View.GONE);
                holder.switchIcon.setVisibility(View.GONE);
                animationDrawable.stop();
                // The read label (grey) and the unread label (blue) are both hidden when the
                // config disables read status.
                if (showReadStatus) {
                    holder.delLayout.setVisibility(View.VISIBLE);
                    holder.delLayout.setTextColor(Color.parseColor("#909090"));
                    holder.delLayout.setText(R.string.msg_read);
                } else {
                    holder.delLayout.setVisibility(View.GONE);
                }
                break;

            case 1:             // 未读
                holder.inputEdit.setVisibility(View.GONE);
                holder.switchIcon.setVisibility(View.GONE);
                animationDrawable.stop();
                if (showReadStatus) {
                    holder.delLayout.setVisibility(View.VISIBLE);
                    holder.delLayout.setTextColor(Color.parseColor("#6A99F9"));
                    // In one-to-one chats the unread label is plain text. In groups it opens the
                    // read-status screen for this message instead.
                    if (TextUtils.isEmpty(message.getGroupId())) {
                        holder.delLayout.setText(R.string.msg_unread);
                    } else {
                        holder.delLayout.setText(R.string.read_status);
                        holder.delLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent readStatusIntent = new Intent(context, QDReadStatusActivity.class);
                                readStatusIntent.putExtra("message", message);
                                context.startActivity(readStatusIntent);
                            }
                        });
                    }
                } else {
                    holder.delLayout.setVisibility(View.GONE);
                }
                break;
            // Unknown status codes hide all three indicators.
            default:
                holder.switchIcon.setVisibility(View.GONE);
                holder.delLayout.setVisibility(View.GONE);
                holder.inputEdit.setVisibility(View.GONE);
                animationDrawable.stop();
        }
    }

    // 判断已读不回的消息是否已经到时限
    public final boolean isCountdownExpired(QDMessage message) {
        // Uses the same arithmetic as `bindCountdown` without touching views, so
        // `removeExpiredMessages` can test every message. Only read outgoing messages and read
        // incoming messages can expire.
        int direction = message.getDirection();
        long currentTime = System.currentTimeMillis();
        if (direction == 0
                && message.getStatus() == 3) {
            // `extData1` holds the read time scaled by 1000 relative to `System.currentTimeMillis`
            // (see `addUnreadMessages`), so dividing brings it back to milliseconds. A missing or
            // zero value falls back to the server-adjusted create time.
            long createTime = QDStringUtil.strToLong(message.getExtData1()) / 1000;
            if (createTime == 0) {
                long serverOffsetTime = QDLoginInfo.getInstance().getOffsetTime();
                createTime = (message.getCreateTime() / 1000) - serverOffsetTime;
            }
            // Remaining seconds out of 30. For example, a read time 42 s ago gives `30 - 42 =
            // -12`, so the message counts as expired.
            int diffTime = (int) (30 - (currentTime - createTime) / 1000);
            if (diffTime <= 0) {
                return true;
            }
        } else if (direction == 1) {
            if (message.getIsRead() == 1) {
                long readTime = QDStringUtil.strToLong(message.getExtData1()) / 1000;
                int diffTime = (int) (30 - (currentTime - readTime) / 1000);
                if (diffTime <= 0) {
                    return true;
                }
            }
        }

        return false;
    }

    //绑定通知类消息，群操作消息通知
    public final void bindGroupNotify(JsonObject json, TextView sendButton, TextView replyIcon, QDMessage message) {
        // Without `memberinfo` only the subject is shown.
        if (json.has("memberinfo")) {
            String usersInfo = json.get("memberinfo").getAsString();
            if (json.get("optype").getAsString().equalsIgnoreCase("group_create")) {
                boolean isInclude = containsCurrentUser(usersInfo);

                // For a group creation that did not include the current user, only "creator
                // created group" is shown and the member list stays hidden.
                if (!isInclude) {
                    QDAtClickSpan span = buildUserSpan(json.get("operaid").getAsString(),
                            json.get("operaname").getAsString(), sendButton);
                    sendButton.append(context.getString(R.string.somebody_create_group, json.get("name").getAsString()));
                    applySpan(sendButton, span);
                    return;
                }
            }

            // Otherwise the line reads as the operator pulling the user into the named group, and
            // the secondary line lists the other members.
            sendButton.setText(R.string.have_been);
            if (json.has("operaid")) {
                QDAtClickSpan span = buildUserSpan(json.get("operaid").getAsString(), json.get("operaname").getAsString(), sendButton);
                applySpan(sendButton, span);
            }
            sendButton.append(context.getString(R.string.pull_into_group, json.get("name").getAsString()));
            replyIcon.setVisibility(View.VISIBLE);
            int count = json.get("user_count").getAsInt();
            // Past 11 members, the group id is passed so `appendMemberInfo` adds an ellipsis and a
            // "see more" link; otherwise an empty id suppresses it.
            if (count > 11) {
                String groupId = json.get("id").getAsString();
                appendMemberInfo(usersInfo, replyIcon, groupId);
            } else {
                appendMemberInfo(usersInfo, replyIcon, "");
            }
        } else {
            sendButton.setText(message.getSubject());
        }
    }

    /**
     * 移除已读不回模式下已过期的消息
     */
    public void removeExpiredMessages() {

        // Must run on a thread with a `Looper`, because the no-argument `Handler` constructor
        // binds to the current thread's looper.
        if (messages == null || messages.size() == 0) {
            return;
        }

        // Expired ids are collected, and the delayed run removes them from both lists together.
        final List<String> expiredIds = new ArrayList<>();

        for (QDMessage m : messages) {
            if (isCountdownExpired(m)) {
                expiredIds.add(m.getMsgId());
            }
        }

        // 删除过期的消息
        QDMessageDao.getInstance().deleteMessageTimeOut();

        // Ids are gathered before the 300 ms delay, so messages added in between are not removed.
        // Database rows are deleted right away, but the list rows are removed only when the delay
        // ends.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (String id : expiredIds) {
                    removeMessage(id);
                }
                notifyDataSetChanged();
            }
        }, 300);
    }

    // 设置单聊对方头像
    public void setAvatarKey(String avatarKey) {
        this.avatarKey = avatarKey;
    }

    public int getSelectMode() {
        return selectMode;
    }

    public List<String> getSelectedIds() {
        return selectedIds;
    }

    public void setUserRole(int mUserRole) {
        this.userRole = mUserRole;
    }

    /**
     * 设置属性方法
     */
    public void setSecretMode(boolean isSecret) {
        this.isSecretMode = isSecret;
    }

    /**
     * Replaces the map reference instead of copying it, so later changes by the caller show up on
     * the next bind.
     */
    public void setGroupNicknames(Map<String, String> nicknames) {
        groupNicknames = nicknames;
    }

    /**
     * Same reference semantics as `setGroupNicknames`; values are passed as the icon argument to
     * `loadAvatar` for group senders.
     */
    public void setSenderIcons(Map<String, String> senderIcons) {
        this.senderIcons = senderIcons;
    }

    /**
     * 设置消息
     *
     * @param messages 消息集合
     */
    public void setMessages(List<QDMessage> messages) {
        // Clears both parallel lists, then keeps only the first message for each id. For example,
        // ids `[a, b, a]` produce two rows.
        this.messages.clear();
        this.msgIds.clear();

        for (QDMessage message : messages) {
            String msgId = message.getMsgId();
            if (!msgIds.contains(msgId)) {
                msgIds.add(msgId);
                this.messages.add(message);
            }
        }
        notifyDataSetChanged();
    }

    public List<QDMessage> getMessages() {
        return messages;
    }

    /**
     * 绑定消息
     */
    public final void bindMessage(final QDMessage message, final ChatViewHolder holder, int position) {
        // 显示或隐藏时间
        long serverTime = QDLoginInfo.getInstance().getOffsetTime();
        // Times are scaled by 1000 and shifted by the server offset, the same scaling the
        // countdown code compares with `System.currentTimeMillis`. So the 60 * 1000 gap below is
        // one minute.
        long currentTime = message.getCreateTime() / 1000 - serverTime;
        String displayTime = DateFormatUtil.formatChatTime(context, currentTime);

        holder.refreshLayout.setText(displayTime);
        if (position == 0) {
            holder.refreshLayout.setVisibility(View.VISIBLE);
        } else {
            QDMessage pre = messages.get(position - 1);
            long preMsgTime = pre.getCreateTime() / 1000 - serverTime;
            // The time header shows for the first row and whenever the gap to the previous message
            // is a minute or more. For example, messages at 10:00:00 and 10:00:45 share one
            // header.
            if (currentTime - preMsgTime < 60 * 1000) {
                holder.refreshLayout.setVisibility(View.GONE);
            } else {
                holder.refreshLayout.setVisibility(View.VISIBLE);
            }
        }

        // In secret mode every avatar becomes the secret icon, and incoming sender names are
        // hidden.
        if (isSecretMode) {
            if (message.getDirection() == 1) {
                holder.bottomLayout.setVisibility(View.GONE);
            }
            ImageLoaderUtil.getInstance().loadImage(context, R.mipmap.ic_secret_icon, holder.faceFuncLayout);
        } else {
            if (message.getDirection() == 0) {
                ImageLoaderUtil.getInstance().loadAvatar(context, QDLoginInfo.getInstance().getUserId(),
                        QDLoginInfo.getInstance().getUserName(),
                        QDLoginInfo.getInstance().getUserIcon(), holder.faceFuncLayout);
            } else {
                if (TextUtils.isEmpty(message.getGroupId())) {
                    holder.bottomLayout.setVisibility(View.GONE);
                    // The `viradmin_sys` sender in one-to-one chats gets a fixed system icon.
                    // Other one-to-one senders use `avatarKey`.
                    if (message.getSenderAccount().equalsIgnoreCase("viradmin_sys")) {
                        holder.faceFuncLayout.setImageResource(R.mipmap.ic_chat_system);
                    } else {
                        ImageLoaderUtil.getInstance().loadAvatar(context, message.getSenderAccount(),
                                message.getSenderName(), avatarKey, holder.faceFuncLayout);
                    }
                } else {
                    holder.bottomLayout.setVisibility(View.VISIBLE);
                    // A group nickname, when present, overrides the sender's name in the label.
                    if (TextUtils.isEmpty(groupNicknames.get(message.getSenderAccount()))) {
                        holder.bottomLayout.setText(message.getSenderName());
                    } else {
                        holder.bottomLayout.setText(groupNicknames.get(message.getSenderAccount()));
                    }
                    // Accounts starting with `virrobot` get the robot icon and label, which
                    // overwrite the name set just above.
                    if (message.getSenderAccount().startsWith("virrobot")) {
                        ImageLoaderUtil.getInstance().loadImage(context, R.mipmap.ic_group_robot, holder.faceFuncLayout);
                        holder.bottomLayout.setText(R.string.group_robot);
                    } else {
                        ImageLoaderUtil.getInstance().loadAvatar(context, message.getSenderAccount(),
                                message.getSenderName(),
                                senderIcons.get(message.getSenderAccount()), holder.faceFuncLayout);
                    }
                }
            }
        }

        if (!isSecretMode) {
            if (message.getDirection() == 1
                    && !message.getSenderAccount().equalsIgnoreCase("viradmin_sys")) {
                // Tapping an incoming avatar opens the user detail screen, except for robots,
                // which are checked when clicked, not when bound.
                holder.faceFuncLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 机器人头像
                        if (message.getSenderAccount().startsWith("virrobot")) {
                            return;
                        }
                        Intent chatIntent = new Intent(context, QDUserDetailActivity.class);
                        chatIntent.putExtra("userId", message.getSenderAccount());
                        context.startActivity(chatIntent);
                    }
                });
            }
        }

        if (!TextUtils.isEmpty(message.getGroupId())
                && message.getDirection() == 1) {
            // A long press on a group sender's avatar inserts an @ mention using the name
            // currently shown in the label, which may be a nickname or the robot label.
            holder.faceFuncLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ((QDChatActivity) context).appendAtMention(message.getSenderAccount(),
                            holder.bottomLayout.getText().toString());
                    return true;
                }
            });
        }

        // 绑定select
        if (selectMode == 0) {
            // Select mode 0 hides the checkbox. Any other value shows it, checked when the id is
            // in `selectedIds`.
            holder.atIcon.setVisibility(View.GONE);
        } else {
            holder.atIcon.setVisibility(View.VISIBLE);
            if (selectedIds.contains(message.getMsgId())) {
                holder.atIcon.setSelected(true);
            } else {
                holder.atIcon.setSelected(false);
            }
        }

        // Toggling changes both selection lists and then refreshes every row so the checkbox
        // states update.
        holder.atIcon.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                String msgId = message.getMsgId();
                if (selectedIds.contains(msgId)) {
                    deselectMessage(msgId);
                } else {
                    selectMessage(message);
                }
                notifyDataSetChanged();
            }
        });

        //绑定消息体内容
        String msgId = message.getMsgId();
        // Content views are built once per message id and reused. So a cached view keeps showing
        // its old content until its entry is removed, as `confirmMessage` and `revokeMessage` do.
        View contentView = viewCache.get(msgId);
        if (contentView == null) {

            contentView = createContentView(message);
            if (contentView != null) {
                viewCache.put(msgId, contentView);
                // Types with no builder return null, are never cached, and leave the container
                // showing whatever it held before.
                attachContentView(holder.listView, contentView);
            }
        } else {
            // Cached relay (`jielong`) cards are the exception: their `data` is re-read from ext
            // data on every bind so status changes show up.
            if (message.getType().equalsIgnoreCase("custom")) {
                JsonObject json = QDGson.getGson().fromJson(message.getExtData(), JsonObject.class);
                if (json.has("type") && json.get("type").getAsString().equalsIgnoreCase("jielong")) {
                    ChatItemViews.updateSuccessionView(context, contentView, QDGson.getGson().fromJson(json.get("data")
                            .getAsJsonObject().toString(), JsonObject.class));
                }
            }
            attachContentView(holder.listView, contentView);
        }
        // Runs after attaching, so the style is applied to the view that is now on screen.
        refreshContentView(message);

        // 绑定发送状态
        if (message.getDirection() == 0) {
            bindStatus(message, holder);
            // 文件未找到时显示为发送失败
            if (message.getFileStatus() == 2) {
                // A file status of 2 overrides whatever `bindStatus` chose and shows the
                // failed/resend icon.
                AnimationDrawable drawable = (AnimationDrawable) holder.inputEdit.getBackground();
                holder.inputEdit.setVisibility(View.GONE);
                holder.switchIcon.setVisibility(View.VISIBLE);
                holder.delLayout.setVisibility(View.GONE);
                drawable.stop();
            }
            // Resending is handled by the activity and blocked in secret mode.
            holder.switchIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 进入已读不回模式，发送失败不能再重发消息
                    if (isSecretMode) {
                        return;
                    }
                    ((QDChatActivity) context).confirmResendMessage(message);
                }
            });
        }

        // 绑定已读不回功能
        holder.faceIcon.setVisibility(View.GONE);
        // Both countdown views start hidden because rows are recycled. Only `bindCountdown` shows
        // them, and only when a timer applies.
        holder.backIcon.setVisibility(View.GONE);
        if (isSecretMode) {
            // When any visible countdown finishes, the whole list is swept for expired messages,
            // not just this row.
            holder.faceIcon.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {
                @Override
                public void onEnd(CountdownView cv) {
                    removeExpiredMessages();
                }
            });

            bindCountdown(holder.faceIcon, holder.backIcon, message);

        }
    }

    // 绑定已读不回倒计时功能
    public final void bindCountdown(CountdownView countdownView, TextView backIcon, QDMessage message) {
        // Starts a countdown of the remaining part of 30 seconds, measured from the read time or,
        // when that is missing, the create time. For example, a read 12 s ago starts an 18000 ms
        // countdown.
        int direction = message.getDirection();
        long currentTime = System.currentTimeMillis();
        if (direction == 0
                && message.getStatus() == 3) {
            countdownView.setVisibility(View.VISIBLE);
            backIcon.setVisibility(View.VISIBLE);
            // A read time of 0 means it was never recorded, so the server-adjusted create time is
            // used instead.
            long createTime = QDStringUtil.strToLong(message.getExtData1()) / 1000;
            // 没有已读时间时以创建时间为开始时间
            if (createTime == 0) {
                long serverOffsetTime = QDLoginInfo.getInstance().getOffsetTime();
                createTime = (message.getCreateTime() / 1000) - serverOffsetTime;
            }
            // 倒计时剩余时间
            int diffTime = (int) (30 - (currentTime - createTime) / 1000);
            countdownView.start(diffTime * 1000);
            // Already-expired messages trigger a sweep immediately, because a countdown started at
            // zero or below may never fire its end callback.
            if (diffTime <= 0) {
                removeExpiredMessages();
            }
        } else if (direction == 1) {
            if (message.getIsRead() == 1) {
                countdownView.setVisibility(View.VISIBLE);
                backIcon.setVisibility(View.VISIBLE);
                long readTime = QDStringUtil.strToLong(message.getExtData1()) / 1000;
                int diffTime = (int) (30 - (currentTime - readTime) / 1000);
                countdownView.start(diffTime * 1000);
                if (diffTime <= 0) {
                    removeExpiredMessages();
                }
            }
        }
    }

    // 根据消息类型创建内容view
    public final View createContentView(QDMessage message) {
        // Maps each message type to a builder; types not listed, such as `notify` and `cancel`,
        // get null.
        View contentView = null;
        switch (message.getType()) {
            case "text":
                // 需确认的消息
                if (message.getFlag() == 4) {
                    contentView = ChatItemViews.createSignView(context, message);
                } else {
                    contentView = ChatItemViews.createTextView(context, message);
                }
                break;
            case "image":
                contentView = ChatItemViews.createImageMessageView(context, message);
                // For images, the inner `ImageView` is what gets cached and attached when present.
                // `attachContentView` later detaches it from its wrapper.
                ImageView imageView = (ImageView) contentView.findViewById(R.id.iv_img);
                if (imageView != null) {
                    contentView = imageView;
                }
                break;
            case "location":
                contentView = ChatItemViews.createLocationView(context, message);
                break;
            case "custom":
                contentView = ChatItemViews.createCustomView(context, message);
                break;
            case "file":
                contentView = ChatItemViews.createFileView(context, message);
                break;
            case "netaudio":
            case "netvideo":
                contentView = ChatItemViews.createMediaTextView(context, message);
                break;
            case "emots":
                contentView = ChatItemViews.createRemoteImageView(context, message);
                break;
            case "video":
                contentView = ChatItemViews.createVideoView(context, message);
                break;
            case "audio":
                contentView = ChatItemViews.createVoiceView(context, message);
                break;
            case "formview":
                contentView = ChatItemViews.createFormView(context, message);
                break;
            case "mergeforward":
                contentView = ChatItemViews.createMergeView(context, message);
                break;
            case "confirmed":
                contentView = ChatItemViews.createSignView(context, message);
                break;
            default:
                break;
        }

        return contentView;
    }

    /**
     * A view can have only one parent, so a cached view is removed from its previous container
     * before being added here. Without this, `addView` would throw `IllegalStateException`.
     */
    public final void attachContentView(FrameLayout container, View contentView) {
        container.removeAllViews();
        // Clearing the old parent works because each container holds just one content view.
        ViewGroup parent = (ViewGroup) contentView.getParent();
        if (parent != null) {
            parent.removeAllViews();
        }
        container.addView(contentView);
    }

    /**
     * 添加单条消息
     *
     * @param message 消息
     */
    public void addMessage(QDMessage message) {
        // Null messages and already-present ids are ignored; otherwise the message is appended at
        // the end.
        if (message == null) {
            return;
        }

        if (!msgIds.contains(message.getMsgId())) {
            msgIds.add(message.getMsgId());
            messages.add(message);
            notifyDataSetChanged();
        }
    }

    /**
     * 添加多条消息
     *
     * @param messages 消息集合队列
     */
    public void addMessages(List<QDMessage> messages) {

        // Appends the messages in their given order, skipping ids already present, and refreshes
        // once at the end.
        for (QDMessage m : messages) {
            String msgId = m.getMsgId();
            if (!msgIds.contains(msgId)) {
                msgIds.add(msgId);
                this.messages.add(m);
            }
        }
        notifyDataSetChanged();
    }

    public void updateExtData(String msgId, String extData) {
        // Changes the message in place without refreshing, and the cached content view is not
        // rebuilt.
        int index = msgIds.indexOf(msgId);
        if (index != -1) {
            messages.get(index).setExtData(extData);
        }
    }

    /**
     * 增加历史消息
     */
    public void prependMessages(List<QDMessage> messages) {
        // Inserting each message at index 0 reverses the input at the head. For example, `[A, B,
        // C]` ends up as `C, B, A` before the existing messages.
        if (messages.size() == 0) {
            return;
        }

        for (QDMessage m : messages) {
            String msgId = m.getMsgId();
            if (!msgIds.contains(msgId)) {
                msgIds.add(0, msgId);
                this.messages.add(0, m);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Only the two message lists are cleared; the view cache and selection lists stay as they are.
     */
    public void clearMessages() {
        messages.clear();
        msgIds.clear();
        notifyDataSetChanged();
    }

    /**
     * 删除消息
     */
    public void removeMessage(String msgId) {
        // Unknown ids are ignored; otherwise the entry is removed from both lists at the same
        // index.
        if (msgIds.contains(msgId)) {
            int index = msgIds.indexOf(msgId);

            msgIds.remove(index);
            messages.remove(index);
            notifyDataSetChanged();
        }
    }

    /**
     * 删除选中的消息
     */
    public void removeSelected() {
        // `selectedIds` is not cleared here, so the caller is responsible for resetting the
        // selection.
        if (selectedIds.size() == 0) {
            return;
        }

        for (String msgId : selectedIds) {
            int index = msgIds.indexOf(msgId);
            if (index != -1) {
                msgIds.remove(index);
                messages.remove(index);
            }
        }

        // After deletion, the session subject becomes that of the last remaining message, or empty
        // when none are left.
        if (messages.size() == 0) {
            ((QDChatActivity) context).updateSessionSubject("");
        } else {
            ((QDChatActivity) context).updateSessionSubject(messages.get(msgIds.size() - 1).getSubject());
        }
        notifyDataSetChanged();
    }

    public void confirmMessage(String msgId) {
        // Turns the message into a `confirmed` message and drops its cached view, so the next bind
        // builds a fresh sign view.
        int index = msgIds.indexOf(msgId);
        if (index != -1) {
            QDMessage message = messages.get(index);
            message.setType("confirmed");
            message.setFlag(0);

            messages.remove(index);
            messages.add(index ,message);
            viewCache.remove(msgId);
            notifyDataSetChanged();
        }
    }

    // 添加消息并标记为已读
    public void addUnreadMessages(List<QDMessage> unreadMessages) {
        for (QDMessage m : unreadMessages) {
            if (!msgIds.contains(m.getMsgId())) {
                msgIds.add(m.getMsgId());
                m.setIsRead(1);
                // Marks each new message as read now, storing the time scaled by 1000, which is
                // the scale `bindCountdown` expects. That is what starts its 30-second countdown.
                m.setExtData1(String.valueOf(System.currentTimeMillis() * 1000));
                messages.add(m);
            }
        }
        notifyDataSetChanged();
    }

    public int indexOfMessage(String msgId) {
        return msgIds.indexOf(msgId);
    }

    /**
     * Does not check for duplicates; the click handler calls it only for ids not already selected.
     */
    public void selectMessage(QDMessage message) {
        selectedIds.add(message.getMsgId());
        selectedMessages.add(message);
    }

    /**
     * Removes the same index from both lists so the ids and message objects stay aligned.
     */
    public void deselectMessage(String msgId) {
        int index = selectedIds.indexOf(msgId);
        if (index != -1) {
            selectedIds.remove(index);
            selectedMessages.remove(index);
        }
    }

    // 修改view样式
    public final void applySpans(TextView textView, List<QDAtClickSpan> spans) {
        // Wraps the current text and applies each span at its recorded offset, so the text must
        // not have been shortened before a span's end since that span was built.
        SpannableString content = new SpannableString(textView.getText());

        for (QDAtClickSpan span : spans) {
            content.setSpan(span, span.getStartIndex(),
                    span.getStartIndex() + span.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(content);
    }

    public final void applySpan(TextView textView, QDAtClickSpan span) {
        SpannableString content = new SpannableString(textView.getText());

        content.setSpan(span, span.getStartIndex(),
                span.getStartIndex() + span.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(content);
    }

    public final void applyUserAndLinkSpans(TextView textView, QDAtClickSpan atSpan, LinkSpan linkSpan) {
        // Applies the user span and the file link span together in one pass, since both offsets
        // refer to the same text.
        SpannableString content = new SpannableString(textView.getText());

        content.setSpan(atSpan, atSpan.getStartIndex(),
                atSpan.getStartIndex() + atSpan.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        content.setSpan(linkSpan, linkSpan.getStartIndex(),
                linkSpan.getStartIndex() + linkSpan.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(content);
    }

    /**
     * Records the current end of the text as the span start, then appends the name. For example,
     * with text "Ann、" and name "Bob", the span covers offsets 4–7. The span is not attached; a
     * later `applySpan` call must do that.
     */
    public final QDAtClickSpan buildUserSpan(String userId, String name, TextView textView) {
        QDAtClickSpan span = new QDAtClickSpan(context.getResources().getColor(R.color.colorBlue),
                userId, name, new QDAtClickSpan.OnAtClickListener() {
            @Override
            public void onClick(String userId, String name) {
                Intent chatIntent = new Intent(context, QDUserDetailActivity.class);
                chatIntent.putExtra("userId", userId);
                context.startActivity(chatIntent);
            }
        });
        span.setStartIndex(textView.getText().length());
        span.setLength(name.length());
        textView.append(name);

        return span;
    }

    /**
     * Same offset recording as `buildUserSpan`, but the link opens a group file, and only when the
     * context is a `QDGroupChatActivity`.
     */
    public final LinkSpan buildLinkSpan(String fileId, String url, String title, TextView textView) {
        LinkSpan span = new LinkSpan(context.getResources().getColor(R.color.colorBlue), fileId, url,
                new LinkSpan.OnLinkClickListener() {
                    @Override
                    public void onClick(String userId, String name) {
                        if (context instanceof QDGroupChatActivity) {
                            ((QDGroupChatActivity) context).openGroupFile(userId);
                        }
                    }
                });
        span.setStartIndex(textView.getText().length());
        span.setLength(title.length());
        textView.append(title);

        return span;
    }

    public final QDAtClickSpan buildDetailSpan(TextView textView, final String gid) {

        String title = context.getString(R.string.view_detail);
        // The detail link opens a web page built from the app's web API base URL and the relay id;
        // it carries no user data of its own.
        QDAtClickSpan span = new QDAtClickSpan(context.getResources().getColor(R.color.colorBlue),
                "", "", new QDAtClickSpan.OnAtClickListener() {
            @Override
            public void onClick(String userId, String name) {
                AppUtil.openUrl(context, AppUtil.getWebApiUrl() + "/addon_jielong/index/detail?token=[token]&id=" + gid);
            }
        });
        span.setStartIndex(textView.getText().length());
        span.setLength(title.length());
        textView.append(title);

        return span;
    }

    public final void appendWithSpan(JsonObject json, TextView textView, String append, QDAtClickSpan span) {
        // The invited users are appended first, then the suffix text, and then their spans are
        // applied together with the operator span built earlier.
        String userIds = json.get("userinfo").getAsString();

        List<QDAtClickSpan> spans = buildUserSpans(userIds, textView);
        spans.add(span);
        textView.append(append);

        applySpans(textView, spans);
    }

    public final void appendUsers(JsonObject json, TextView textView, String append) {
        // Appends the users from `userinfo` as clickable names, then the suffix text, then applies
        // all their spans at once.
        String userInfo = json.get("userinfo").getAsString();
        List<QDAtClickSpan> spans = buildUserSpans(userInfo, textView);
        textView.append(append);
        applySpans(textView, spans);
    }

    public final void appendMemberInfo(String usersInfo, TextView textView, final String groupId) {
        // Resets the secondary line to a prefix before appending members, so a recycled row's old
        // list is discarded.
        textView.setText(R.string.other_member_info);
        List<QDAtClickSpan> spans = buildUserSpans(usersInfo, textView);

        // 判断群成员总数超过11
        if (!TextUtils.isEmpty(groupId)) {
            // The "see more" link is added only when a group id was passed, which
            // `bindGroupNotify` does for groups of more than 11 members.
            textView.append("... ...");
            String title = context.getString(R.string.see_more);
            QDAtClickSpan span = new QDAtClickSpan(context.getResources().getColor(R.color.colorBlue),
                    "", "", new QDAtClickSpan.OnAtClickListener() {
                @Override
                public void onClick(String userId, String name) {
                    Intent memberListIntent = new Intent(context, QDGroupMemberListActivity.class);
                    memberListIntent.putExtra("groupId", groupId);
                    context.startActivity(memberListIntent);
                }
            });
            span.setStartIndex(textView.getText().length());
            span.setLength(title.length());
            textView.append(title);

            spans.add(span);
        }

        applySpans(textView, spans);
    }

    public final List<QDAtClickSpan> buildUserSpans(String usersInfo, TextView textView) {
        List<QDAtClickSpan> spans = new ArrayList<>();
        // Multi-user strings are split on `|` and joined with "、", skipping the current user. A
        // single entry without `|` is always shown, even if it is the current user.
        if (usersInfo.contains("|")) {
            String[] users = usersInfo.split("\\|");
            int len = users.length;
            for (int i = 0; i < len; i++) {
                String[] userInfo = users[i].split(";");
                if (userInfo[0].equalsIgnoreCase(QDLoginInfo.getInstance().getUserId())) {
                    // When the current user is the last entry, the "、" already appended after the
                    // previous name is trimmed off. For example, `a;Ann|me;Me` gives "Ann", not
                    // "Ann、".
                    if (i == len - 1) {
                        String spile = textView.getText().toString();
                        textView.setText(spile.substring(0, spile.length() - 1));
                    }
                    continue;
                }
                QDAtClickSpan span = buildUserSpan(userInfo[0], userInfo[1], textView);
                spans.add(span);
                if (i != len - 1) {
                    textView.append("、");
                }
            }
        } else {
            // A single entry must contain a `;` and a name, or indexing `userInfo[1]` throws.
            String[] userInfo = usersInfo.split(";");
            QDAtClickSpan span = buildUserSpan(userInfo[0], userInfo[1], textView);
            spans.add(span);
        }

        return spans;
    }

    public final void bindRevokedMessage(QDMessage message, ChatViewHolder holder) {
        // Self-revoked messages get a re-edit link for 5 minutes after the cancel time; others see
        // "<sender> revoked a message".
        holder.replyIcon.setVisibility(View.GONE);
        if (message.getDirection() == 0) {
            // 自己撤回的消息, 5分钟内可重新编辑
            holder.sendButton.setText(context.getResources().getString(R.string.self_revoke_msg));
            // For example, a message revoked 2 minutes ago gives a `diffTime` of 120000 ms, which
            // is inside the 300000 ms window, so the link is shown.
            long diffTime = System.currentTimeMillis() - message.getCancelTime();
            long allowTime = 1000 * 60 * 5;
            if (diffTime < allowTime) {
                // The id is queued every time the row is bound inside the window;
                // `removeStaleRevoke` later drains the queue from the front.
                revokedIds.add(message.getMsgId());

                holder.sendButton.append(",");

                // 重新编辑标签使可点
                holder.sendButton.setMovementMethod(LinkMovementMethod.getInstance());
                SpannableString span = new SpannableString(context.getResources().getString(R.string.str_reedit));

                // The re-edit span restores the original text and content through the activity. It
                // is drawn blue and without an underline.
                ClickableSpan cSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // 重新编辑
                        ((QDChatActivity) context).reEditMessage(message.getText(),
                                message.getContent());
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                        ds.setColor(context.getResources().getColor(R.color.colorBlue));
                    }
                };

                span.setSpan(cSpan, 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.sendButton.append(span);

                // 移除之前的刷新任务
                holder.sendButton.removeCallbacks(revokeRunnable);

                // Any earlier post of the shared task is cancelled first, and the task is then
                // posted for the rest of the window. In the 2-minute example, that is 180000 ms,
                // so a refresh drops the link right when it expires.
                holder.sendButton.postDelayed(revokeRunnable, allowTime - diffTime);
            }
        } else {
            // 他人撤回的消息
            String senderName = message.getSenderName();
            // The format string receives the sender name as its only argument.
            holder.sendButton.setText(String.format(context.getResources()
                            .getString(R.string.other_revoke_msg),
                    senderName));
        }
    }

    public void revokeMessage(String msgId, boolean isRevoke) {
        boolean isNeedRefresh = false;
        // When flag 33554432 is set and this is not a revoke, the message is deleted from the
        // lists and the database. Otherwise it becomes a `cancel` notice stamped with the current
        // time, which starts the re-edit window.
        if (msgIds.contains(msgId)) {
            // 当前消息撤回, 更新消息的类型，并更新撤回时间
            int index = msgIds.indexOf(msgId);
            if (AppUtil.hasCflag(33554432) && !isRevoke) {
                msgIds.remove(index);
                messages.remove(index);

                QDMessageDao.getInstance().deleteMessageByMsgId(msgId);
            } else {
                QDMessage message = messages.get(index);
                message.setType("cancel");
                message.setCancelTime(System.currentTimeMillis());
            }
            isNeedRefresh = true;
        }

        // 清空来源为该消息的消息扩展数据
        for (int i = 0; i < messages.size(); i++) {
            // Messages whose source is the revoked id lose their ext data and their cached view,
            // so they are rebuilt without the revoked content.
            QDMessage message = messages.get(i);
            if (TextUtils.equals(message.getSourceMsgId(), msgId)) {
                message.setExtData("");
                messages.set(i, message);

                viewCache.remove(message.getMsgId());
                isNeedRefresh = true;
            }
        }

        // A single refresh covers both the revoked message and any dependent messages; nothing is
        // refreshed when neither was found.
        if (isNeedRefresh) {
            notifyDataSetChanged();
        }
    }
}
