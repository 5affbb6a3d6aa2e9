/*
 * Runs one conversation screen. onCreate reads the chat id, name and avatar from the launching
 * Intent, builds the input bar, the three stacked panels (faces, function items, quick replies)
 * and the message list, then restores any draft and cited message for this chat. User input
 * becomes QDMessage objects that are added to chatAdapter first and then sent through QDClient, as
 * a single or group message depending on isGroup. Messages that carry files go through
 * uploadMessageFile and are sent only after the upload succeeds. Picker screens report back
 * through onActivityResult by request code, and returns from permission-settings screens arrive
 * there with RESULT_CANCELED so the original action can resume.
 */
package com.garvavan.teamwork.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.amap.api.services.core.PoiItem;
import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDConversation;
import com.eldanix.base.bean.QDFileBody;
import com.eldanix.base.bean.QDGroupMember;
import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.bean.QDSession;
import com.eldanix.base.bean.QDSourceMessage;
import com.eldanix.base.callback.QDFileCallBack;
import com.eldanix.base.callback.QDFileDownLoadCallBack;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.database.QDConversationDao;
import com.eldanix.base.database.QDGroupMemberDao;
import com.eldanix.base.database.QDMessageDao;
import com.eldanix.base.database.QDSessionDao;
import com.eldanix.base.database.QDSourceMessageDao;
import com.eldanix.base.http.QDFileManager;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.util.QDAtClickSpan;
import com.eldanix.base.util.QDBadWordUtil;
import com.eldanix.base.util.QDLog;
import com.eldanix.base.util.QDUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.adapter.QDChatAdapter;
import com.garvavan.teamwork.entity.Photo;
import com.garvavan.teamwork.entity.QDCallMember;
import com.garvavan.teamwork.entity.QDContact;
import com.garvavan.teamwork.entity.QDTopMessageEntity;
import com.garvavan.teamwork.utils.QDRecorderUtil;
import com.garvavan.teamwork.utils.QDWXShare;
import com.garvavan.teamwork.view.QDWarnDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import unnamed.AppUtil;
import unnamed.BottomActionSheet;
import unnamed.PhotoHelper;
import unnamed.ChatFacePanel;
import unnamed.ChatFunctionItems;
import unnamed.ChatFunctionPanel;
import unnamed.ChatViewHolder;
import unnamed.CloudSelection;
import unnamed.EmojiHelper;
import unnamed.ImageLoaderUtil;
import unnamed.ImageUtil;
import unnamed.ListUtil;
import unnamed.MultiItemClickListener;
import unnamed.PermissionHelper;
import unnamed.QuickReplyAdapter;
import unnamed.StoragePaths;
import unnamed.VoiceRecorder;
import com.yanzhenjie.permission.AndPermission;
import org.greenrobot.eventbus.Subscribe;
import com.google.gson.reflect.TypeToken;
import unnamed.FileCallback;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.yanzhenjie.permission.runtime.Permission;
import org.greenrobot.eventbus.EventBus;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

/**
 * Listens to three sources: taps on function-panel items arrive in onFunctionClick, taps on the
 * views wired in initView arrive in onClick, and edits of inputEdit arrive in onTextChanged. The
 * fields below are shared state that those callbacks, the send paths and the lifecycle methods
 * read and write.
 */
public class QDChatActivity extends QDBaseActivity implements ChatFunctionPanel.OnFunctionClickListener, View.OnClickListener, TextWatcher {

    /**
     * 多选后的删除和转发布局
     */
    public LinearLayout delLayout;
    /**
     * 会议进行中提示
     */
    public TextView callingText;
    /**
     * 背景图
     */
    public ImageView backImage;
    /**
     * 聊天id
     */
    public String chatId;
    /**
     * 聊天名称
     */
    public String chatName;
    /**
     * 聊天头像
     */
    public String chatAvatar;
    /**
     * 是否是群聊
     */
    public boolean isGroup;
    /**
     * 是否是保密会话
     */
    public boolean isSecret;
    /**
     * Set in onCreate by comparing chatId with the logged-in user id, ignoring case. It is
     * computed before initFacePanel runs, so buildFuncItems already sees it, and it removes call,
     * location, card, collect and shake items from a one-to-one chat with oneself.
     */
    public boolean isSelfChat;
    /**
     * 消息发送时间
     */
    public long messageTime;
    /**
     * 消息列表
     */
    public ListView messageList;
    /**
     * Pull-down refresh loads older history pages in setListener; load-more is turned off in
     * onCreate, so only the downward pull is active.
     */
    public SmartRefreshLayout refreshLayout;
    /**
     * Every send path adds the new message here before the network call, so it shows at once;
     * resend, upload failure and revoke paths then update the same entry.
     */
    public QDChatAdapter chatAdapter;
    /**
     * 首次加载后是否需要滚动定位
     */
    public boolean autoScrollEnabled = true;
    /**
     * 是否已经滚动到最后一个
     */
    public boolean atBottom = false;
    public boolean hasNewMessage;
    /**
     * 消息输入框
     */
    public EditText inputEdit;
    /**
     * 是否可以发送正在输入状态
     */
    public boolean canSendWriting;
    /**
     * Created in onCreate and used only to post writingResetTask after the 3000 ms throttle delay.
     */
    public Handler handler;
    /**
     * Reopens the typing-status throttle. Example: a keystroke at t=0 sends the status and posts
     * this task, later keystrokes until t=3000 send nothing, and the first keystroke after this
     * runs sends again.
     */
    public Runnable writingResetTask = new Runnable() {
        @Override
        public void run() {
            canSendWriting = true;
        }
    };
    /**
     * Shown while inputEdit has text and swapped with funcImage in onTextChanged, so the send
     * button and the function button never show together.
     */
    public Button sendButton;
    /**
     * 表情面板、功能面板、快捷回复面板
     */
    public LinearLayout faceFuncLayout;
    /**
     * 底部输入框和按钮布局
     */
    public LinearLayout bottomLayout;
    /**
     * 表情面板
     */
    public ChatFacePanel facePanel;
    /**
     * 功能面板
     */
    public ChatFunctionPanel funcPanel;
    /**
     * 所有功能项提供类
     */
    public ChatFunctionItems funcDataProvider;
    /**
     * 表情、功能和快捷回复开关
     */
    public boolean faceShown, funcShown, replyShown;
    /**
     * 切换语音、表情、@、功能、快捷回复图标
     */
    public ImageView switchImage, faceImage, atImage, funcImage, replyImage;
    /**
     * 语音录入按钮
     */
    public Button voiceButton;
    public boolean voicePressed;
    /**
     * 听筒播放提示Dialog
     */
    public Dialog earVoiceDialog;
    /**
     * 语音录音使用，判断上划取消发送录音，松开发送录音
     */
    public float touchStartY, touchCurrentY;
    /**
     * 语音录音时间、@符号光标位置 当前滚动位置
     */
    public long pressStartTime, pressEndTime;
    /**
     * cursorPos is saved by openGroupMemberPicker before leaving the screen and read back by
     * handleMentionResult; scrollTargetPosition of -1 means the first positioning goes to the last
     * row.
     */
    public int cursorPos, scrollTargetPosition = -1;
    /**
     * 聊天类型描述
     */
    public String[] chatMsgSubjects;
    /**
     * 通知View、事件View、置顶 View、At My view
     */
    public View noticeView, eventView, topMessageView;
    public TextView atSelfText;
    /**
     * 引用布局 引用发送者 引用内容
     */
    public ConstraintLayout citeLayout;
    public TextView citeSenderText, citeContentText;
    /**
     * 引用的消息体
     */
    public QDSourceMessage citedMessage;
    //会话草稿
    public HashMap<String, String> drafts;
    /**
     * One-shot flag raised before a programmatic setText; onTextChanged checks it to avoid opening
     * the member picker for that edit and then clears it at its end.
     */
    public boolean skipTextChange;
    //会议成员数据
    public List<QDCallMember> callMembers;
    //会议房间id
    public String sipRoomId, roomId;
    /**
     * 快捷转发弹窗
     */
    public BottomActionSheet forwardPopup;
    //快捷回复
    public ListView quickReplyList;
    public QuickReplyAdapter quickReplyAdapter;//快捷回复适配器
    //置顶消息列表
    public List<QDTopMessageEntity> topMessages;
    /**
     * Ids of the pinned messages from the last loadTopMessages call; toggleTopMessage pins a
     * message when its id is missing here and unpins it when present.
     */
    public List<String> topMessageIds;
    //防止快速点击功能项
    public long lastClickTime;

    /**
     * 聊天界面控件初始化
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void initView() {
        // Every later method assumes these views are non-null, so onCreate runs initView before
        // setListener, initFacePanel and initQuickReply.
        messageList = findViewById(R.id.lv_list);
        inputEdit = findViewById(R.id.et_input);
        sendButton = findViewById(R.id.btn_send);
        refreshLayout = findViewById(R.id.refresh_layout);
        faceFuncLayout = findViewById(R.id.ll_chat_face_and_func);
        bottomLayout = findViewById(R.id.ll_bottom_layout);
        switchImage = findViewById(R.id.iv_switch);
        faceImage = findViewById(R.id.iv_face);
        atImage = findViewById(R.id.iv_at);
        funcImage = findViewById(R.id.iv_func);
        replyImage = findViewById(R.id.iv_reply);
        voiceButton = findViewById(R.id.btn_voice);
        noticeView = findViewById(R.id.view_notice);
        eventView = findViewById(R.id.view_event);
        topMessageView = findViewById(R.id.view_top_message);
        atSelfText = findViewById(R.id.tv_at_self);
        citeLayout = findViewById(R.id.cl_cite_layout);
        citeSenderText = findViewById(R.id.tv_cite_sender_name);
        citeContentText = findViewById(R.id.tv_cite_content);
        delLayout = findViewById(R.id.ll_del_layout);
        callingText = findViewById(R.id.tv_on_calling);
        backImage = findViewById(R.id.iv_back);

        // The @ button is only ever made visible here, for group chats; its hidden state otherwise
        // comes from the layout.
        if (isGroup) {
            atImage.setVisibility(View.VISIBLE);
        }
        atImage.setOnClickListener(this);
        switchImage.setOnClickListener(this);
        faceImage.setOnClickListener(this);
        funcImage.setOnClickListener(this);
        replyImage.setOnClickListener(this);
        inputEdit.setOnClickListener(this);
        callingText.setOnClickListener(this);

        // The cite-close, delete and forward buttons share onClick with the input-bar icons, which
        // dispatches on the view id.
        findViewById(R.id.iv_cite_close).setOnClickListener(this);
        inputEdit.addTextChangedListener(this);
        findViewById(R.id.tv_del).setOnClickListener(this);
        findViewById(R.id.tv_forward).setOnClickListener(this);

        // The listener returns true for every event, so the button keeps receiving MOVE and UP
        // after DOWN. Recording starts on DOWN only if isIdle() allows it. UP and CANCEL act
        // only while isIdle() is false, that is, once a recording has started.
        voiceButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (VoiceRecorder.getInstance().isIdle()) {
                            // The press position and time saved here are the references for the
                            // cancel-by-slide test and the one-second minimum on release.
                            touchStartY = event.getRawY();
                            pressStartTime = System.currentTimeMillis();
                            VoiceRecorder.getInstance().startRecording(context);
                            voiceButton.setBackgroundResource(R.drawable.bg_chat_voice_pressed);
                            voiceButton.setText(R.string.release_end);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        voiceButton.setBackgroundResource(R.drawable.bg_chat_voice);
                        voiceButton.setText(R.string.hold_to_talk);
                        if (!VoiceRecorder.getInstance().isIdle()) {
                            touchCurrentY = event.getRawY();
                            VoiceRecorder.getInstance().stopRecording();
                            pressEndTime = System.currentTimeMillis();
                            // Worked example: pressing at t=10000 and releasing at t=10700 gives
                            // 700 ms, under the 1000 ms minimum, so a toast is shown and the file
                            // is deleted instead of sent.
                            if (pressEndTime - pressStartTime < 1000) {
                                QDUtil.showToast(context, R.string.less_1_sec);
                                VoiceRecorder.getInstance().deleteRecording();
                            } else if (Math.abs(touchCurrentY - touchStartY) > 50) {
                                VoiceRecorder.getInstance().deleteRecording();
                            } else {
                                String audioPath = VoiceRecorder.getInstance().getOutputPath();
                                File audioFile = new File(audioPath);
                                // Nothing is sent if the recorder produced no file at
                                // getOutputPath().
                                if (audioFile.exists()) {
                                    // The duration handed on is the press span in milliseconds,
                                    // e.g. 3200 for a press from t=1000 to t=4200, and it ends up
                                    // in the upload map as "duration".
                                    sendAudioMessage(audioPath, pressEndTime - pressStartTime);
                                }
                            }
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (!VoiceRecorder.getInstance().isIdle()) {
                            touchCurrentY = event.getRawY();
                            // Applies the same 50 px threshold as the release branch, so the
                            // cancel state shown by the recorder matches what release will do.
                            if (Math.abs(touchCurrentY - touchStartY) > 50) {
                                VoiceRecorder.getInstance().updateCancelState(true);
                            } else {
                                VoiceRecorder.getInstance().updateCancelState(false);
                            }
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * 初始化表情面板
     */
    public final void initFacePanel() {
        // The face panel goes to index 0 of faceFuncLayout before initFuncPanel inserts at index 1
        // and initQuickReply at index 2; the show methods then toggle these three children inside
        // the one container.
        facePanel = new ChatFacePanel(context, getSupportFragmentManager());
        faceFuncLayout.addView(facePanel.getView(), 0);
        initFuncPanel(buildFuncItems());
        facePanel.setOnFaceClickListener(facePanelListener);
    }

    /**
     * 初始化功能面板
     *
     * @param funcItems 功能项
     */
    public final void initFuncPanel(ArrayList<Integer> funcItems) {
        // Rebuilding removes the old panel view first so that repeated calls replace it at index 1
        // instead of stacking a second panel.
        if (funcPanel != null) {
            faceFuncLayout.removeView(funcPanel.getView());
        }
        // funcDataProvider and funcPanel are built from the same funcItems list, so the position
        // reported by onFunctionClick maps to the right icon id through getItemId.
        funcDataProvider = new ChatFunctionItems(this, funcItems);
        funcPanel = new ChatFunctionPanel(this, 2, funcItems, funcDataProvider.getItemNames());
        funcPanel.setOnFunctionClickListener(this);
        faceFuncLayout.addView(funcPanel.getView(), 1);
    }

    /**
     * 构造功能项列表并返回
     *
     * @return List
     */
    public final ArrayList<Integer> buildFuncItems() {
        //单聊且不是和自己聊天时添加
        ArrayList<Integer> funcItems = new ArrayList<>();
        // Each item is identified by its mipmap resource id, which handleFunctionItem compares
        // later; list order is display order. With no flags set and every isMsgAceEnabled check
        // false, a one-to-one chat with another user gets 10 items (sign, image, photo, voice,
        // video, location, file, card, collect, shake), a chat with oneself gets 3 (image, photo,
        // file) and a group gets 8 (image, photo, location, file, card, collect, succession,
        // meeting).
        if (!isGroup && !isSelfChat) {
            funcItems.add(R.mipmap.im_chat_func_sgin);
        }
        //照片、拍摄
        funcItems.add(R.mipmap.im_chat_func_image);
        funcItems.add(R.mipmap.im_chat_func_photo);
        if (!isGroup) {
            // A call item appears only when its hasCflag check and its isMsgAceEnabled check are
            // both false; either one being true removes it.
            if (!isSelfChat && !AppUtil.hasCflag(16) && !AppUtil.isMsgAceEnabled(2)) {//不是和自己聊天时按权限添加语音通话
                funcItems.add(R.mipmap.im_chat_func_voice);
            }
            if (!isSelfChat && !AppUtil.hasCflag(32) && !AppUtil.isMsgAceEnabled(4)) {//不是和自己聊天时按权限添加视频通话
                funcItems.add(R.mipmap.im_chat_func_video);
            }
        } else {
            // Group voice calls need one extra flag to be set on top of the same two checks used
            // for one-to-one calls; groups never get a video item here.
            if (AppUtil.hasCflag(8388608) && !AppUtil.hasCflag(16) && !AppUtil.isMsgAceEnabled(2)) {//群聊按权限添加语音通话
                funcItems.add(R.mipmap.im_chat_func_voice);
            }
        }
        // For a group this condition is true regardless of isSelfChat, so only a one-to-one chat
        // with oneself loses the location item; the same holds for card, collect and cloud below.
        if (!isSelfChat || isGroup) {
            funcItems.add(R.mipmap.im_chat_func_location);
        }
        funcItems.add(R.mipmap.im_chat_func_file);
        if (!isSelfChat || isGroup) {
            funcItems.add(R.mipmap.im_chat_func_card);
            funcItems.add(R.mipmap.im_chat_func_collect);
        }
        if (isGroup) {
            //按权限添加日程和投票
            if (AppUtil.hasCflag(4)) {
                funcItems.add(R.mipmap.im_chat_func_schedule);
            }
            if (AppUtil.hasCflag(2)) {
                funcItems.add(R.mipmap.im_chat_func_vote);
            }
        } else {
            if (!isSelfChat) {
                funcItems.add(R.mipmap.im_chat_func_shake);
            }
        }

        if (isGroup) {
            funcItems.add(R.mipmap.ic_chat_func_succession);
            if (!AppUtil.isMsgAceEnabled(512)) {
                funcItems.add(R.mipmap.ic_chat_func_meeting);
            }
        }

        if ((!isSelfChat || isGroup) && AppUtil.hasCflag(2097152)) {
            funcItems.add(R.mipmap.im_chat_func_cloud);
        }
        return funcItems;
    }

    /**
     * 初始化快捷回复
     */
    public final void initQuickReply() {
        // The stored value is either "-1", meaning the built-in quick_reply_list array, or the
        // user's phrases joined by '|'. Example: "Yes|No|Later" gives three items.
        String quickReply = AppUtil.readReply();//获取保存的快捷回复
        if (!TextUtils.isEmpty(quickReply)) {
            List<String> replyList;
            if (quickReply.equalsIgnoreCase("-1")) {//使用默认快捷回复
                replyList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.quick_reply_list)));
            } else {
                //使用自定义的快捷回复
                replyList = new ArrayList<>(Arrays.asList(quickReply.split("\\|")));
            }
            // The list is built only when replies exist; otherwise quickReplyList stays null and
            // replyImage is hidden, which is why showFacePanel and showFuncPanel test
            // quickReplyList for null.
            quickReplyList = new ListView(context);
            quickReplyList.setDivider(null);
            quickReplyList.setVerticalScrollBarEnabled(false);
            quickReplyAdapter = new QuickReplyAdapter(context, replyList, true);
            quickReplyList.setAdapter(quickReplyAdapter);
            faceFuncLayout.addView(quickReplyList, 2);
            quickReplyList.setOnItemClickListener(new MultiItemClickListener() {
                @Override
                public void OnMultiItemClickListener(AdapterView<?> parent, View view, int position, long id) {
                    // The chosen phrase is appended at the end of the input rather than at the
                    // cursor, and the panel closes so the keyboard can take its place.
                    String quickReply = quickReplyAdapter.getItem(position);
                    inputEdit.append(quickReply);
                    hidePanels();
                    showSoftInput(inputEdit);
                }
            });
        } else {
            //快捷回复为空，则隐藏快捷回复图标
            replyImage.setVisibility(View.GONE);
        }
    }

    /**
     * Order matters: views and listeners are set up before the Intent extras are read, isSelfChat
     * is computed before initFacePanel builds the function list, and the draft and cited message
     * are restored after the panels exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        canSendWriting = true;
        handler = new Handler();
        drafts = new HashMap<>();
        topMessageIds = new ArrayList<>();
        initView();
        initTitleView();
        setListener();

        // The Intent must carry chatId, because isSelfChat dereferences it a few lines below;
        // chatName and chatAvatar may be absent and are only copied into messages and sessions.
        chatId = getIntent().getStringExtra("chatId");
        chatName = getIntent().getStringExtra("chatName");
        chatAvatar = getIntent().getStringExtra("chatAvatar");
        // -1 is the default when the launcher supplied no message time.
        messageTime = getIntent().getLongExtra("messageTime", -1);
        chatMsgSubjects = context.getResources().getStringArray(R.array.chat_msg_subject);

        isSelfChat = chatId.equalsIgnoreCase(QDLoginInfo.getInstance().getUserId());
        // Registers this chat id with QDClient for the screen's lifetime; onDestroy resets it to
        // an empty string.
        QDClient.getInstance().setDoNotRemindId(chatId);

        tvTitleBack.setText(R.string.str_back);
        tvTitleBack.setVisibility(View.VISIBLE);
        ivTitleRight.setVisibility(View.VISIBLE);
        ivTitleRight.setImageResource(R.mipmap.ic_title_more);
        initFacePanel();
        initQuickReply();
        //加载草稿
        loadDraft();
        //加载引用消息
        citedMessage = QDSourceMessageDao.getInstance().getSourceMessageById(chatId);
        if (citedMessage != null) {
            showCitePreview();
        }

        refreshLayout.setEnableLoadMore(false);
        refreshBackground();
        // The voice/text switch icon is hidden when isMsgAceEnabled(256) holds, which leaves the
        // text input as the only way to type.
        if (AppUtil.isMsgAceEnabled(256)) {
            switchImage.setVisibility(View.GONE);
        }

        // Paired with EventBus.getDefault().unregister(this) in onDestroy.
        EventBus.getDefault().register(this);
    }

    /**
     * 表情面板监听器
     */
    public ChatFacePanel.OnFaceClickListener facePanelListener = new ChatFacePanel.OnFaceClickListener() {
        // panelType selects one of three branches: 0 is the built-in emoji grid, 1 is the
        // custom-emoji grid and 2 is a sticker set; other values do nothing.
        @Override
        public void onFaceClick(int panelType, int position, boolean isDelete, String emojiText, String path) {
            if (panelType == 0) {//面板类型为表情
                // Deletion goes through deleteLastCharacter so the input behaves as if backspace
                // had been pressed, including onTextChanged running.
                if (isDelete) {
                    //删除表情
                    deleteLastCharacter();
                } else {
                    //插入表情
                    insertText(EmojiHelper.getInstance().getEmoji(position));
                }
            } else if (panelType == 1) {//面板类型为自定义表情
                // Position 0 of the custom grid is the add tile; its result returns with request
                // code 144, which refreshes this panel.
                if (position == 0) {//添加自定义表情
                    startActivityForResult(new Intent(context, QDAddCustomEmojiActivity.class), 144);
                } else {
                    String customEmojiPath = emojiText;
                    // An empty path means emojiText names a local image, which is compressed and
                    // uploaded like a picked photo; otherwise path already holds uploaded file
                    // info and the message is sent without an upload.
                    if (TextUtils.isEmpty(path)) {
                        compressThenSendImage(customEmojiPath);
                    } else {
                        QDMessage cusEmojiMessage;
                        //是群聊，则发送自定义表情到群聊
                        if (isGroup) {
                            cusEmojiMessage = QDClient.getInstance().createGFileMessage(chatId, chatName, "image", context.getResources().getStringArray(R.array.chat_msg_subject)[0], "");
                        } else {
                            //不是群聊，发送自定义表情到单聊
                            cusEmojiMessage = QDClient.getInstance().createFileMessage(chatId, chatName, "image", context.getResources().getStringArray(R.array.chat_msg_subject)[0], "");
                        }
                        // Marking fileStatus 1 with the ready file info and saving it means
                        // confirmResendMessage later resends this message directly instead of
                        // uploading again, since it re-uploads only at status 2.
                        cusEmojiMessage.setFileInfo(path);
                        cusEmojiMessage.setFileStatus(1);
                        QDMessageDao.getInstance().updateMessage(cusEmojiMessage);
                        chatAdapter.addMessage(cusEmojiMessage);
                        if (isGroup) {
                            sendGroupMessage(cusEmojiMessage);
                        } else {
                            sendSingleMessage(cusEmojiMessage);
                        }
                    }
                }
            } else if (panelType == 2) {
                //表情包
                QDMessage emojiMessage;
                if (isGroup) {
                    // Stickers carry only emojiText and path, so they are sent at once with no
                    // upload step.
                    emojiMessage = QDClient.getInstance().createGEmotsMessage(chatId, chatName, emojiText, path);
                } else {
                    emojiMessage = QDClient.getInstance().createEmotsMessage(chatId, chatName, emojiText, path);
                }
                chatAdapter.addMessage(emojiMessage);
                if (isGroup) {
                    sendGroupMessage(emojiMessage);
                } else {
                    sendSingleMessage(emojiMessage);
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The listener is attached again on every resume, so the face panel keeps reporting to
        // this activity after another screen has been in front.
        if (facePanel != null) {
            facePanel.setOnFaceClickListener(facePanelListener);
        }
    }

    /**
     * 加载草稿
     */
    public final void loadDraft() {
        // All chats' drafts live in one serialized string. It is parsed off the UI thread, this
        // chat's entry is shown, then removed and the rest written back, so a draft is consumed on
        // open and only saveDraft on back press stores it again.
        String draft = AppUtil.readDraft();//获取保存的草稿信息
        if (!TextUtils.isEmpty(draft)) {
            //开启子线程查询草稿
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The drafts field is replaced from this worker thread, and saveDraft later
                    // reuses the same map for the write-back.
                    drafts = AppUtil.parseKeyValueMap(draft);
                    String draftStr = drafts.get(chatId);
                    if (!TextUtils.isEmpty(draftStr)) {//获取到的草稿信息不为空，则显示到编辑框并光标移到最后
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // setText produces one onTextChanged call; the flag keeps a
                                // restored draft of exactly "@" from opening the member picker.
                                skipTextChange = true;//跳过文本更改
                                inputEdit.setText(draftStr);
                                inputEdit.setSelection(inputEdit.length());
                            }
                        });
                    }
                    // The entry is removed and the map saved even when this chat had no draft,
                    // which leaves the other chats' drafts as they were.
                    drafts.remove(chatId);
                    AppUtil.saveDraft(AppUtil.serializeMap(drafts));//移除当前会话的草稿并保存
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //消息类型恢复
                            QDSessionDao.getInstance().clearSessionMsgType(chatId);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * 处理其他页面返回的结果
     *
     * @param requestCode requestCode
     * @param resultCode  resultCode
     * @param data        data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Two groups of request codes: RESULT_OK carries picker results, while RESULT_CANCELED
        // marks a return from the permission-settings screen opened by
        // PermissionHelper.showPermissionSettingsDialog, where the matching code rechecks the
        // permission and resumes the action.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 102://拍摄
                    // From the capture screen, data carries a video path and duration; no data
                    // means a still photo was written to the camera output path read by
                    // sendCapturedPhoto.
                    if (data != null) {
                        sendVideoFromFile(data.getStringExtra("filePath"), data.getIntExtra("duration", 0));
                    } else {
                        sendCapturedPhoto();
                    }
                    break;
                case 103://选择照片
                    if (data != null) {
                        String filePath1 = data.getStringExtra("filePath");
                        if (TextUtils.isEmpty(filePath1)) {
                            QDUtil.showToast(context, context.getResources().getString(R.string.camera_empty));
                        } else {
                            compressThenSendImage(filePath1);
                        }
                    } else {
                        // Without data, the album picks are read from
                        // PhotoHelper.selectedPhotos.
                        handlePickedPhotos();
                    }
                    break;
                case 104://选择文件
                    // The file chooser returns either a local path, which is validated and
                    // uploaded, or a ready QDMessage, which sendNewMessage stamps as a new
                    // outgoing message of this chat.
                    String filePath2 = data.getStringExtra("filePath");
                    if (TextUtils.isEmpty(filePath2)) {
                        QDMessage fileMessage = data.getParcelableExtra("message");
                        if (fileMessage != null) {
                            sendNewMessage(fileMessage);
                        }
                    } else {
                        sendFileMessage(filePath2);
                    }
                    break;
                case 105://拍摄视频
                    sendVideoFromFile(data.getStringExtra("filePath"), data.getIntExtra("duration", 0));
                    break;
                case 106://选择位置
                    sendLocationMessage((PoiItem) data.getParcelableExtra("locationInfo"));
                    break;
                case 107://名片
                    sendContactCard((QDContact) data.getParcelableExtra("contact"));
                    break;
                case 120://@群成员
                    handleMentionResult(data);
                    break;
                case 126://发送收藏的消息
                    QDMessage forwardMessage = data.getParcelableExtra("message");
                    // QDClient.forwardMessage builds a copy of the collected message addressed to
                    // this chat; isGroup chooses the send path.
                    QDMessage sourceMessage1 = QDClient.getInstance().forwardMessage(chatId, chatName, isGroup, forwardMessage);
                    chatAdapter.addMessage(sourceMessage1);
                    if (isGroup) {
                        sendGroupMessage(sourceMessage1);
                    } else {
                        sendSingleMessage(sourceMessage1);
                    }
                    break;
                case 132://创建并发送sign消息
                    String subjectText = data.getStringExtra("info");
                    // The sign item is offered only in one-to-one chats by buildFuncItems, so this
                    // result is sent through sendSingleMessage with flag 4.
                    QDMessage signMessage = QDClient.getInstance().createSignMessage(chatId, chatName, subjectText);
                    signMessage.setFlag(4);
                    chatAdapter.addMessage(signMessage);
                    sendSingleMessage(signMessage);
                    break;
                case 144://自定义表情
                    refreshFacePanel();
                    break;
                case 145://刷新置顶消息
                    loadTopMessages();
                    break;
                case 146:
                    compressThenSendImage(data.getStringExtra("filePath"));
                    break;
                case 155://拍照或相册
                    // Code 155 combines camera and album: no data means album picks are read from
                    // PhotoHelper, isCamera with a filePath means a video, isCamera without one
                    // means a photo, and an album result needs filePath.
                    if (data == null) {
                        handlePickedPhotos();
                    } else {
                        if (data.getBooleanExtra("isCamera", false)) {
                            //camera intents
                            if (data.hasExtra("filePath")) {
                                String filePath = data.getStringExtra("filePath");
                                int duration = data.getIntExtra("duration", 0);
                                sendVideoFromFile(filePath, duration);
                            } else {
                                sendCapturedPhoto();
                            }
                        } else {
                            //photo albums
                            if (data.hasExtra("filePath")) {
                                String filePath = data.getStringExtra("filePath");
                                if (TextUtils.isEmpty(filePath)) {
                                    QDUtil.showToast(context, context.getResources().getString(R.string.camera_empty));
                                } else {
                                    compressThenSendImage(filePath);
                                }
                            }
                        }
                    }
                    break;
            }
        } else if (resultCode == RESULT_CANCELED) {
            //从权限设置页返回后重新检查权限
            switch (requestCode) {
                // Code 146 sends the returned image path for RESULT_CANCELED as well as RESULT_OK.
                case 146:
                    compressThenSendImage(data.getStringExtra("filePath"));
                    break;
                case 147:
                    //存储权限
                    if (AndPermission.hasPermissions(context, Permission.Group.STORAGE)) {
                        openPhotoAlbum();
                    }
                    break;
                case 148:
                    //相机和存储权限
                    if (AndPermission.hasPermissions(context, Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        PhotoHelper.openCamera(context, true);
                    }
                    break;
                case 150:
                    //定位
                    if (AndPermission.hasPermissions(context, Permission.Group.LOCATION)) {
                        openLocationPicker();
                    }
                    break;
                case 151:
                    //拍摄
                    if (AndPermission.hasPermissions(context, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) {
                        openShootCamera();
                    }
                    break;
                case 152:
                    //视频
                    if (AndPermission.hasPermissions(context, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) {
                        openAvCall(false);
                    }
                    break;
                case 153:
                    //语音
                    if (AndPermission.hasPermissions(context, Manifest.permission.RECORD_AUDIO)) {
                        openAvCall(true);
                    }
                    break;
                case 154:
                    //录音
                    if (AndPermission.hasPermissions(context, Manifest.permission.RECORD_AUDIO)) {
                        //切换输入框
                        voiceButton.setVisibility(View.VISIBLE);
                        inputEdit.setVisibility(View.GONE);
                        switchImage.setImageResource(R.mipmap.ic_chat_text);
                    }
                    break;
            }
        }
    }

    /**
     * 打开文件选择
     */
    public final void openFileSelector() {
        Intent intent = new Intent(context, QDFilesActivity.class);
        intent.putExtra("isFromChat", true);
        // Request code 104 is handled in onActivityResult, where a path or a ready message is
        // expected back.
        startActivityForResult(intent, 104);
    }

    /**
     * 打开定位
     */
    public final void openLocationPicker() {
        // The picked PoiItem comes back under "locationInfo" with request code 106.
        startActivityForResult(new Intent(context, QDGaodeLocationActivity.class), 106);
    }

    /**
     * 打开相册
     */
    public final void openPhotoAlbum() {
        Intent intent = new Intent(context, QDPhotosActivity.class);
        intent.putExtra("isFromChat", true);
        startActivityForResult(intent, 103);
    }

    /**
     * 打开拍摄
     */
    public final void openShootCamera() {
        startActivityForResult(new Intent(context, QDShootActivity.class), 105);
    }

    /**
     * 打开音视频通话
     */
    public final void openAvCall(boolean isAudio) {
        // Starts an outgoing call to chatId; no result is expected, so startActivity is used.
        // isAudio false means video.
        Intent intent = new Intent(context, QDAVActivity.class);
        intent.putExtra("isOut", true);
        intent.putExtra("userId", chatId);
        intent.putExtra("isAudio", isAudio);
        startActivity(intent);
    }

    @Override
    public void onPause() {
        // Stops any voice-message playback so audio does not continue while another screen is in
        // front.
        QDRecorderUtil.stopPlayback();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // While messages are being selected, back only leaves selection mode; when selection mode
        // is 0 it saves the draft and then finishes.
        if (chatAdapter.getSelectMode() != 0) {
            setMultiSelectMode(false);
        } else {
            saveDraft();//保存草稿信息
            super.onBackPressed();
        }
    }

    @Subscribe
    public void onBackgroundChange(String event) {
        // EventBus delivers every posted String to this subscriber, so all event strings other
        // than "changeBackground" are ignored here.
        if (event.equalsIgnoreCase("changeBackground")) {
            refreshBackground();
        }
    }

    @Subscribe
    public void onForwardMessage(QDMessage message) {
        // The forwarded message may be posted from any thread, so the adapter is touched on the UI
        // thread. It is shown only when it belongs to this chat, by receiver account for single
        // chats and group id for groups.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isGroup && message.getReceiverAccount().equalsIgnoreCase(chatId)) {
                    chatAdapter.addMessage(message);
                }
                if (isGroup && message.getGroupId().equalsIgnoreCase(chatId)) {
                    chatAdapter.addMessage(message);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Undoes both registrations made in onCreate before the activity is torn down.
        QDClient.getInstance().setDoNotRemindId("");
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * 初始化跟聊天页面相关的监听器
     */
    public final void setListener() {
        inputEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focusing the input brings the newest message into view and closes the panels so
                // the keyboard does not overlap them.
                if (hasFocus) {
                    if (!atBottom) {//如果列表没有滚动到最后，则滚动到底部
                        scrollToBottom();
                    }
                    hidePanels();//隐藏面板
                }
            }
        });

        messageList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Both reaching rest and the start of a finger drag close the panels and the
                // keyboard.
                if (scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    hidePanels();
                    hideSoftInput();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: first visible 10, visible 8, total 18 gives 18 == 18, so atBottom is
                // true; the show-panel methods and the focus listener use it to skip a scroll.
                atBottom = (firstVisibleItem + visibleItemCount == totalItemCount);
                // Runs once, on the first scroll callback that has items. If every row fits on
                // screen nothing is moved, but the flag is still cleared; a longer list stacks
                // from the bottom and goes to the last row or to scrollTargetPosition.
                if (totalItemCount > 0 && autoScrollEnabled) {
                    autoScrollEnabled = false;
                    if (totalItemCount > visibleItemCount) {
                        messageList.setStackFromBottom(true);
                        if (scrollTargetPosition == -1) {
                            scrollToBottom();
                        } else {
                            scrollToPosition(scrollTargetPosition);
                        }
                    }
                }
            }
        });

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {

                // An empty list has no oldest time to page from, so refresh is finished and
                // disabled.
                if (chatAdapter.getCount() == 0) {
                    refreshLayout.finishRefresh(true);
                    refreshLayout.setEnableRefresh(false);
                    return;
                }
                // The oldest loaded message's createTime is the upper bound of the next page;
                // secret chats, groups, chats with oneself and other one-to-one chats each use
                // their own query.
                long endTime = chatAdapter.getItem(0).getCreateTime();
                List<QDMessage> messageList;
                if (isSecret) {
                    messageList = QDMessageDao.getInstance().loadMoreSecretMessageWithAccountBeforeTime(chatId, endTime);
                } else {
                    if (isGroup) {
                        messageList = QDMessageDao.getInstance().loadMoreMessageWithGroupIdBeforeTime(chatId, endTime);
                    } else {
                        if (isSelfChat) {
                            messageList = QDMessageDao.getInstance().loadMoreMessageWithSelfBeforeTime(endTime);
                        } else {
                            messageList = QDMessageDao.getInstance().loadMoreMessageWithAccountBeforeTime(chatId, endTime);
                        }
                    }
                }
                // A page smaller than 20 rows is taken as the end of history. Example: 20 rows
                // keep pull enabled, 7 rows disable it.
                if (messageList.size() < 20) {
                    refreshLayout.setEnableRefresh(false);
                }
                chatAdapter.prependMessages(messageList);
                // After prepending, the row that was on top now sits at index messageList.size();
                // selecting it keeps the reader's place. Example: 20 older messages make the old
                // first row index 20.
                QDChatActivity.this.messageList.setSelection(messageList.size());
                refreshLayout.finishRefresh(true);
            }
        });
    }

    /**
     * 发送正在输入状态
     */
    public final void sendWritingStatus() {
        // Sends at most one typing notice per 3000 ms: the flag drops here and writingResetTask
        // raises it again.
        if (canSendWriting) {
            canSendWriting = false;
            QDClient.getInstance().sendWritingCmd(chatId, chatName);
            handler.postDelayed(writingResetTask, 3000);
        }
    }

    /**
     * 刷新聊天背景
     */
    public final void refreshBackground() {
        //权限控制最优先
        if (AppUtil.hasCflag(128)) {
            // hasCflag(128) takes precedence over any per-conversation background and puts a
            // watermark drawable on refreshLayout instead.
            refreshLayout.setBackground(AppUtil.createWatermark(
                    context, getResources().getColor(R.color.colorActivityBackground)));
        } else {
            // The conversation is looked up with type 1 for groups and 0 for single chats; an
            // empty background leaves backImage as it was.
            int type = isGroup ? 1 : 0;
            QDConversation conversation =
                    QDConversationDao.getInstance().getConversationByIdAndType(chatId, type);
            if (conversation != null) {
                String bg = conversation.getBackground();
                if (!TextUtils.isEmpty(bg)) {
                    ImageLoaderUtil.getInstance().loadImage(context, bg, backImage);
                }
            }
        }
    }

    /**
     * 显示引用的消息
     */
    public final void showCitePreview() {
        // Reads citedMessage, so callers set it first; the sender name gets a trailing colon and
        // the subject is shown with emoji codes parsed.
        citeLayout.setVisibility(View.VISIBLE);
        citeSenderText.setText(citedMessage.getSenderName() + ":");
        citeContentText.setText(EmojiHelper.getInstance().parseEmoji(citedMessage.getSubject()));
    }

    /**
     * 为消息附加引用信息
     *
     * @param message message
     * @return QDMessage
     */
    public QDMessage attachCitedSource(QDMessage message) {
        // Without a pending cite the message is returned unchanged.
        if (citedMessage == null) {
            return message;
        }
        //保存引用消息
        message.setSourceMsgId(citedMessage.getMsgId());
        // The cited message's fields become the message's extData JSON; content and file are
        // parsed so they are embedded as JSON values rather than strings. Any extData the message
        // already had is replaced.
        JsonObject citeTtaObj = new JsonObject();
        citeTtaObj.addProperty("extdata", citedMessage.getExtData());
        citeTtaObj.addProperty("type", citedMessage.getMsgType());
        citeTtaObj.addProperty("text", citedMessage.getText());
        citeTtaObj.add("content", QDGson.getGson().fromJson(citedMessage.getContent(), JsonElement.class));
        citeTtaObj.add("file", QDGson.getGson().fromJson(citedMessage.getFile(), JsonElement.class));
        citeTtaObj.addProperty("sendername", citedMessage.getSenderName());
        citeTtaObj.addProperty("subject", citedMessage.getSubject());
        message.setExtData(QDGson.getGson().toJson(citeTtaObj));
        // The message is saved with its cite, and the cite is cleared so it attaches to this
        // message only.
        QDMessageDao.getInstance().insertMessage(message);
        clearCite();
        return message;
    }

    public void clearCite() {
        // Clears the cite in memory, in its persisted row and on screen, so onCreate will not
        // restore it.
        citedMessage = null;
        QDSourceMessageDao.getInstance().deleteSourceMessageById(chatId);
        citeLayout.setVisibility(View.GONE);
    }

    /**
     * 构造转发快捷菜单
     */
    public final void showForwardMenu() {
        // The sheet is built once and reused; its click handler reads the adapter's selection at
        // click time.
        if (forwardPopup == null) {
            BottomActionSheet.BottomActionSheetBuilder itemsBuilder =
                    new BottomActionSheet.BottomActionSheetBuilder();
            itemsBuilder.setContext(context);
            itemsBuilder.setItems(getResources().getString(R.string.forward_item_by_item),
                    getResources().getString(R.string.forward_merge));
            itemsBuilder.setShowCancel(true);
            itemsBuilder.setOnItemClickListener(new BottomActionSheet.OnActionSheetItemClickListener() {
                @Override
                public void onItemClick(String itemTitle, int position) {
                    List<QDMessage> list = new ArrayList<>();
                    // The selection is sorted and copied before setMultiSelectMode(false) clears
                    // the adapter's selected lists. Position 0 sends the list to the contact
                    // picker for one-by-one forwarding; position 1 merges it.
                    List<QDMessage> selectedMessageList = chatAdapter.getSelectedMessages();
                    ListUtil.sortMessages(selectedMessageList);
                    list.addAll(selectedMessageList);
                    if (position == 0) {
                        openContactPickerForMessageList(list);
                    } else {
                        buildMergedForward(list);
                    }
                    setMultiSelectMode(false);
                }
            });
            forwardPopup = itemsBuilder.build();
        }
        forwardPopup.showSheet();
    }

    /**
     * 构造合并转发列表，过滤不支持转发的消息类型
     *
     * @param messageList 消息列表
     */
    public final void buildMergedForward(List<QDMessage> messageList) {
        // Only text, image, file, video and location messages are merged; any other type sets
        // cannotForward. The loop stops once 20 supported messages are collected. Example: 25 text
        // messages give a merge of the first 20 and no warning.
        boolean cannotForward = false;
        List<QDMessage> list = new ArrayList<>();
        //消息数量限制在20条以内
        for (QDMessage message : messageList) {
            String type = message.getType();
            if (type.equalsIgnoreCase("text") || type.equalsIgnoreCase("image")
                    || type.equalsIgnoreCase("file") || type.equalsIgnoreCase("video")
                    || type.equalsIgnoreCase("location")) {
                list.add(message);
            } else {
                cannotForward = true;
            }
            if (list.size() >= 20) {
                break;
            }
        }
        // If nothing supported was selected, a toast is shown and no picker opens.
        if (list.size() <= 0) {
            QDUtil.showToast(context, R.string.forward_message_zero);
        } else {
            QDMessage forwardMessage = QDClient.getInstance().createMergeMessage(list, isGroup);
            forwardMessage.setSubject(getResources().getString(R.string.chat_history));
            // When some messages were left out, the dialog lets the user continue with the rest;
            // the picker opens only on confirm.
            if (cannotForward) {
                getWarnDialog().setContentText(R.string.cannot_forward);
                getWarnDialog().showCancelButton(true);
                getWarnDialog().setSureText(R.string.ignore_and_continue);
                getWarnDialog().setOnSureListener(new QDWarnDialog.DeleteConfirmListener() {
                    @Override
                    public void onSure() {
                        openContactPickerForForward(forwardMessage);
                    }
                });
                getWarnDialog().showDialog();
            } else {
                openContactPickerForForward(forwardMessage);
            }
        }
    }

    /**
     * 动画效果
     *
     * @param view view
     */
    public final void flashView(View view) {
        // Fades from opaque to clear in 300 ms and reverses 4 more times, five passes over 1500 ms
        // in all: three fade-outs and two fade-ins.
        Animation alphaAnim = new AlphaAnimation(1, 0);
        alphaAnim.setDuration(300);
        alphaAnim.setInterpolator(new LinearInterpolator());
        alphaAnim.setRepeatCount(4);
        alphaAnim.setRepeatMode(Animation.REVERSE);
        view.startAnimation(alphaAnim);
    }

    public void scrollToBottom() {
        // getCount is read when the runnable runs 100 ms later, so messages added in between are
        // included in the target row.
        messageList.postDelayed(new Runnable() {
            @Override
            public void run() {
                messageList.setSelection(chatAdapter.getCount() - 1);
            }
        }, 100);
    }

    /**
     * 滚动到指定位置
     *
     * @param position 位置
     */
    public void scrollToPosition(int position) {
        messageList.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clamps a stale position to the last row. Example: position 30 in a list of 25
                // selects index 24.
                if (position >= chatAdapter.getCount()) {
                    messageList.setSelection(chatAdapter.getCount() - 1);
                } else {
                    messageList.setSelection(position);
                }
            }
        }, 100);
    }

    /**
     * 显示听筒播放提示弹窗
     */
    public void showEarVoiceDialog() {
        // The dialog is created once and reused on later calls.
        if (earVoiceDialog == null) {
            earVoiceDialog = new Dialog(context, R.style.DialogStyle);
            earVoiceDialog.setContentView(R.layout.dialog_ear_voice);
        }
        earVoiceDialog.show();
    }

    public void dismissEarVoiceDialog() {
        Dialog dialog = earVoiceDialog;
        if (dialog != null && dialog.isShowing()) {
            earVoiceDialog.dismiss();
        }
    }

    /**
     * 引用此消息
     *
     * @param message 当前消息
     */
    public void citeMessage(QDMessage message) {
        // Builds a snapshot of the message for the preview and for attachCitedSource; the live
        // message is not kept.
        citedMessage = new QDSourceMessage();
        citedMessage.setChatId(chatId);
        citedMessage.setContent(message.getContent());
        citedMessage.setMsgId(message.getMsgId());
        citedMessage.setMsgType(message.getType());
        citedMessage.setText(message.getText());
        citedMessage.setExtData(message.getExtData());
        citedMessage.setFile(message.getFileInfo());
        citedMessage.setSenderName(message.getSenderName());
        // In groups the member's group nickname, when set, replaces the sender name in the
        // preview.
        if (isGroup) {
            //找出群成员的昵称
            QDGroupMember member = QDGroupMemberDao.getInstance().getMemberByGroupIdAndAccount(chatId, message.getSenderAccount());
            if (member != null && !TextUtils.isEmpty(member.getNickName())) {
                citedMessage.setSenderName(member.getNickName());
            }
        }
        // The subject is extended for files with the file name from fileInfo and for locations
        // with the title from the content JSON. Text messages use their text instead, cut to 80
        // characters: a 100-character text keeps its first 80.
        String subject = message.getSubject();
        if (message.getType().equalsIgnoreCase("file")) {
            String fileInfo = message.getFileInfo();
            if (!TextUtils.isEmpty(fileInfo)) {
                QDFileBody fileBody = QDGson.getGson().fromJson(fileInfo, QDFileBody.class);
                subject += fileBody.getName();
            }
        } else if (message.getType().equalsIgnoreCase("location")) {
            JsonObject jsonObject = QDGson.getGson().fromJson(message.getContent(), JsonObject.class);
            String poiTitle = jsonObject.get("title").getAsString();
            subject += poiTitle;
        }
        citedMessage.setSubject(subject);
        if (message.getType().equalsIgnoreCase("text")) {
            String text = message.getText();
            int length = text.length();
            if (length > 80) {
                citedMessage.setSubject(text.substring(0, 80));
            } else {
                citedMessage.setSubject(text);
            }
        }
        // Persisting by chat id lets onCreate restore the cite after the screen is left and
        // reopened.
        QDSourceMessageDao.getInstance().insertSourceMessage(citedMessage);
        showCitePreview();
    }

    /**
     * 进入多选模式并选中该消息
     *
     * @param message 消息
     */
    public void addLocalMessage(QDMessage message) {
        // Selects the message, switches the adapter to select mode 1 and shows the delete/forward
        // bar.
        chatAdapter.selectMessage(message);
        chatAdapter.setSelectMode(1);
        chatAdapter.notifyDataSetChanged();
        setMultiSelectMode(true);
    }

    public void confirmResendMessage(QDMessage message) {
        getWarnDialog().showCancelButton(true);
        getWarnDialog().setContentText(R.string.is_resend_message);
        getWarnDialog().setSureText(R.string.str_sure);
        getWarnDialog().setOnSureListener(new QDWarnDialog.DeleteConfirmListener() {
            @Override
            public void onSure() {
                // fileStatus 2 is set by onUploadFailed, so such a message goes back through the
                // upload, whose success then sends it; others are resent at once, routed by
                // whether groupId is set.
                if (message.getFileStatus() == 2) {
                    uploadMessageFile(message);
                    return;
                }
                if (!TextUtils.isEmpty(message.getGroupId())) {
                    sendGroupMessage(message);
                } else {
                    sendSingleMessage(message);
                }
            }
        });
        getWarnDialog().showDialog();
    }

    /**
     * 切换多选模式
     */
    public final void setMultiSelectMode(boolean state) {
        // true hides the input bar and title action and shows the delete/forward bar; it does not
        // change the adapter's mode, which callers such as addLocalMessage set. false restores the
        // bar and clears the adapter's mode and both selected lists.
        if (state) {
            tvTitleBack.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            tvTitleBack.setText(R.string.str_cancel);
            delLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.GONE);
            ivTitleRight.setVisibility(View.GONE);
            hideSoftInput();
        } else {
            tvTitleBack.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_title_white_back, 0, 0, 0);
            tvTitleBack.setText(R.string.str_back);
            delLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            ivTitleRight.setVisibility(View.VISIBLE);
            chatAdapter.setSelectMode(0);
            chatAdapter.getSelectedIds().clear();
            chatAdapter.getSelectedMessages().clear();
            chatAdapter.notifyDataSetChanged();
        }
    }

    public final void confirmDeleteMessages() {
        getWarnDialog().setContentText(R.string.is_del);
        getWarnDialog().showCancelButton(true);
        getWarnDialog().setSureText(R.string.str_sure);
        getWarnDialog().setOnSureListener(new QDWarnDialog.DeleteConfirmListener() {
            @Override
            public void onSure() {
                // Rows are deleted from the database by the selected ids, then removed from the
                // adapter, and only then is selection mode left, because leaving it clears those
                // ids.
                QDMessageDao.getInstance().deleteMessageByMsgIdList(chatAdapter.getSelectedIds());
                chatAdapter.removeSelected();
                setMultiSelectMode(false);
            }
        });
        getWarnDialog().showDialog();
    }

    /**
     * 选择联系人转发消息
     */
    public void forwardMessage(QDMessage message) {
        // selectMode 1001 with a single "message" extra asks the contact picker to forward this
        // message.
        Intent intent = new Intent(context, QDSelectContactActivity.class);
        intent.putExtra("selectMode", 1001);
        intent.putExtra("message", message);
        startActivity(intent);
    }

    /**
     * 打开聊天转发的联系人选择
     */
    public final void openContactPickerForForward(QDMessage message) {
        Intent intent = new Intent(context, QDSelectContactActivity.class);
        intent.putExtra("selectMode", 1001);
        intent.putExtra("message", message);
        startActivity(intent);
    }

    /**
     * 打开聊天多选转发的联系人选择
     */
    public final void openContactPickerForMessageList(List<QDMessage> messageList) {
        Intent intent = new Intent(context, QDSelectContactActivity.class);
        intent.putExtra("selectMode", 1001);
        // The cast needs an ArrayList; showForwardMenu passes one built with new ArrayList.
        intent.putParcelableArrayListExtra("messageList", (ArrayList<? extends Parcelable>) messageList);
        startActivity(intent);
    }

    /**
     * 发送自定义消息
     */
    public void sendCustomMessage(String show, String subject) {
        // show is the JSON body of the message and subject the short summary text; isGroup chooses
        // both the factory and the send path.
        QDMessage message;
        if (isGroup) {
            message = QDClient.getInstance().createGCustomMessage(chatId, chatName, show, subject);
        } else {
            message = QDClient.getInstance().createCustomMessage(chatId, chatName, show, subject);
        }
        chatAdapter.addMessage(message);
        if (isGroup) {
            sendGroupMessage(message);
        } else {
            sendSingleMessage(message);
        }
    }

    /**
     * 发送名片消息
     */
    public final void sendContactCard(QDContact contact) {
        // Builds {"type":"personcard","style":"","data":{...}} with the card label from item 7 of
        // im_chat_function_item_info. A missing icon is written as an empty string, so the field
        // is always a string, and the subject becomes that label in brackets.
        String[] functionItems = context.getResources().getStringArray(R.array.im_chat_function_item_info);
        JsonObject datajob = new JsonObject();
        datajob.addProperty("name", functionItems[7]);
        datajob.addProperty("title", contact.getName());
        datajob.addProperty("desc", "");
        if (TextUtils.isEmpty(contact.getIcon())) {
            datajob.addProperty("icon", "");
        } else {
            datajob.addProperty("icon", contact.getIcon());
        }
        datajob.addProperty("ext_data", "");
        datajob.addProperty("userid", contact.getId());
        JsonObject job = new JsonObject();
        job.addProperty("type", "personcard");
        job.addProperty("style", "");
        job.add("data", datajob);
        sendCustomMessage(job.toString(), "[" + functionItems[7] + "]");
    }

    /**
     * 视频文件
     */
    public final void sendVideoFromFile(String filePath, int duration) {
        // The thumbnail is generated from the video file and named after it before the video
        // message is built and uploaded.
        String thumbnailPath = AppUtil.createVideoThumbnail(new File(filePath).getName(), filePath);
        sendVideoMessage(filePath, duration, thumbnailPath);
    }

    /**
     * 切换成文本、语音输入框
     */
    public final void toggleVoiceInput() {
        hideSoftInput();
        hidePanels();
        // Switching to voice needs record-audio permission; on denial the settings dialog is
        // opened with request code 154, which onActivityResult handles on return. Switching back
        // to text gives the input focus.
        if (voiceButton.getVisibility() == View.GONE) {
            PermissionHelper.requestAudioPermission(context, new QDResultCallBack() {
                @Override
                public void onError(String errorString) {
                    PermissionHelper.showPermissionSettingsDialog(context, 154, "录音", new String[]{Manifest.permission.RECORD_AUDIO});
                }

                @Override
                public void onSuccess(Object object) {
                    voiceButton.setVisibility(View.VISIBLE);
                    inputEdit.setVisibility(View.GONE);
                    switchImage.setImageResource(R.mipmap.ic_chat_text);
                }
            });
        } else {
            voiceButton.setVisibility(View.GONE);
            inputEdit.setVisibility(View.VISIBLE);
            switchImage.setImageResource(R.mipmap.ic_chat_voice);
            inputEdit.requestFocus();
        }
    }

    /**
     * 压缩后发送图片消息，压缩失败则发送原图
     *
     * @param path path
     */
    public final void compressThenSendImage(final String path) {
        // If compression fails, the original file is sent, so a picked image is not dropped.
        PhotoHelper.compressImage(context, path, StoragePaths.compressPath, new FileCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(File file) {
                sendImageMessage(file.getPath());
            }

            @Override
            public void onError(Throwable e) {
                sendImageMessage(path);
            }
        });
    }

    public final void sendLocationMessage(PoiItem locationInfo) {
        QDMessage sourceMessage;
        if (isGroup) {
            // Latitude and longitude come from the PoiItem's point; the subject uses entry 4 of
            // chat_msg_subject.
            sourceMessage = QDClient.getInstance().createGLocationMessage(chatId, chatName,
                    locationInfo.getLatLonPoint().getLatitude(), locationInfo.getLatLonPoint().getLongitude(),
                    locationInfo.getTitle(), locationInfo.getSnippet(), chatMsgSubjects[4]);
        } else {
            sourceMessage = QDClient.getInstance().createLocationMessage(chatId, chatName,
                    locationInfo.getLatLonPoint().getLatitude(), locationInfo.getLatLonPoint().getLongitude(),
                    locationInfo.getTitle(), locationInfo.getSnippet(), chatMsgSubjects[4]);
        }
        chatAdapter.addMessage(sourceMessage);
        if (isGroup) {
            sendGroupMessage(sourceMessage);
        } else {
            sendSingleMessage(sourceMessage);
        }
    }

    /**
     * 查找群成员插入@消息体
     *
     * @param data data
     */
    public final void handleMentionResult(Intent data) {
        // When the picker was opened by typing '@', the typed '@' just before cursorPos is removed
        // because insertAtMention adds its own. Example: "hi @" with cursorPos 4 becomes "hi " and
        // cursorPos 3.
        if (!data.getBooleanExtra("isWithoutSymbol", false)) {
            //删除输入的@符号
            inputEdit.getText().delete(cursorPos - 1, cursorPos);
            cursorPos--;
        }
        inputEdit.setMovementMethod(LinkMovementMethod.getInstance());
        List<QDGroupMember> selectedList = data.getParcelableArrayListExtra("selectedList");
        // A null list leaves the input as it is after the '@' removal; an empty list inserts an
        // @-all mention with account "*".
        if (selectedList == null) {
            return;
        }
        if (selectedList.size() == 0) {
            insertAtMention("*", getResources().getString(R.string.all_people), cursorPos);
        } else {
            // Mentions are inserted one after another from the saved cursor. Example: "Ann" then
            // "Bo" at 3: "@Ann " has length 5, so "@Bo " goes in at 8. Members with role 3 are
            // sent as "ID_FOR_ROBOT".
            int substring = cursorPos;//光标位置
            for (QDGroupMember member : selectedList) {
                String account = member.getAccount();
                if (member.getRole() == 3) {
                    account = "ID_FOR_ROBOT";
                }
                int length = insertAtMention(account, member.getName(), substring);
                substring += length;
            }
            inputEdit.setSelection(inputEdit.length());
        }
    }

    /**
     * 群聊@的人处理，插入被@人的name和account
     *
     * @param account 账号，被@人账号
     * @param name    name，被@人名称
     * @param cursor  cursor，光标位置
     * @return 被@字符串的长度
     */
    public final int insertAtMention(String account, String name, int cursor) {
        // The span covers "@name" but not the trailing space, so text typed after the space is not
        // part of the mention; the returned length includes the space.
        QDAtClickSpan span = new QDAtClickSpan(getResources().getColor(R.color.colorBlue), account, name);
        SpannableString spanString = new SpannableString("@" + name + " ");
        spanString.setSpan(span, 0, spanString.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        inputEdit.getText().insert(cursor, spanString);
        return spanString.length();
    }

    /**
     * 在输入框末尾追加@某人
     *
     * @param id   id，被@人帐号
     * @param name name，被@人名称
     */
    public void appendAtMention(String id, String name) {
        // Ids starting with "virrobot" are sent as "ID_FOR_ROBOT". Here the span covers the whole
        // "@name" and the space is appended separately.
        String account = id;
        if (id.startsWith("virrobot")) {
            account = "ID_FOR_ROBOT";
        }
        QDAtClickSpan span = new QDAtClickSpan(getResources().getColor(R.color.colorBlue), account, name);
        SpannableString spanString = new SpannableString("@" + name);
        spanString.setSpan(span, 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        inputEdit.append(spanString);
        inputEdit.append(" ");
    }

    public final void openGroupMemberPicker(boolean withoutSymbol) {
        // The cursor is saved before leaving the screen because handleMentionResult needs it; a
        // selection of -1 becomes 0.
        cursorPos = inputEdit.getSelectionStart();
        if (cursorPos < 0) {
            cursorPos = 0;
        }
        Intent intent = new Intent(context, QDGroupMemberListActivity.class);
        intent.putExtra("groupId", chatId);
        intent.putExtra("selectMode", 4);
        intent.putExtra("isWithoutSymbol", withoutSymbol);
        startActivityForResult(intent, 120);
    }

    /**
     * 检测敏感词，上报并屏蔽一级敏感词
     *
     * @param str str
     * @return string
     */
    public String checkBadWords(String str) {

        // Detection runs on the emoji-converted text and only when hasCflag(32768) holds. Every
        // bad word found in the original text is reported, but only level-1 words are masked.
        // Example: words "x" (level 1) and "y" (level 2) give the subject "x、y", level 1, and only
        // x masked.
        String emojiStr = EmojiHelper.getInstance().convertEmojiText(str);
        if (AppUtil.hasCflag(32768) && QDBadWordUtil.isContainBadWord(emojiStr)) {
            Iterator<String> iterator = QDBadWordUtil.getBadWord(str).iterator();
            StringBuilder msgLevel2 = new StringBuilder();
            String maskedStr = str;
            int minLevel = 0;
            while (iterator.hasNext()) {
                String badWord = iterator.next();
                QDLog.e("111", "the bad word is: " + badWord);
                String trimmedWord = badWord.replaceAll(" ", "");
                msgLevel2.append(trimmedWord);
                msgLevel2.append("、");
                if (QDBadWordUtil.getLevel(trimmedWord) == 1) {
                    maskedStr = maskBadWord(maskedStr, badWord);
                    minLevel = 1;
                }
            }
            // Drops the trailing '、' added after the last word.
            String subject = msgLevel2.toString().substring(0,
                    msgLevel2.toString().length() - 1);

            Map<String, Object> parames = new HashMap<>();
            parames.put("send_id", QDLoginInfo.getInstance().getUserId());
            parames.put("send_name", QDLoginInfo.getInstance().getUserName());
            parames.put("send_dept", QDLoginInfo.getInstance().getScname());
            parames.put("send_subject", subject);
            parames.put("send_content", str);
            parames.put("recv_id", chatId);
            parames.put("recv_name", chatName);
            if (isGroup) {
                parames.put("service_type", 1);
            } else {
                parames.put("service_type", 0);
            }
            // level stays 0 unless a level-1 word was found, in which case it is 1.
            parames.put("level", minLevel);
            QDClient.getInstance().getSelfManager().sendBadWordNotice(parames);
            str = maskedStr;
        }
        return str;
    }

    /**
     * 用*替换敏感词，"/:"之后的表情代码保持不变
     */
    public final String maskBadWord(String str, String badWord) {
        List<Integer> noBreakPosition = new ArrayList<>();
        while (str.contains(badWord)) {
            int index = str.indexOf(badWord);
            if (index != 0 && index != 1 && str.substring(index - 2, index).equalsIgnoreCase("/:")) {
                noBreakPosition.add(index);
            }
            str = str.replaceFirst(Pattern.quote(badWord),
                    QDBadWordUtil.getReplaceChars("*", badWord.length()));
        }
        if (noBreakPosition.size() != 0) {
            StringBuilder stringBuilder = new StringBuilder(str);
            for (int position : noBreakPosition) {
                stringBuilder.replace(position, position + badWord.length(), badWord);
            }
            str = stringBuilder.toString();
        }
        return str;
    }

    @Override
    public void onClick(View v) {
        // The face, function and reply icons toggle their panel: the first tap opens it through
        // the matching show method, a second tap hides the whole container and resets that icon
        // and flag.
        switch (v.getId()) {
            /**
             * 选择表情
             */
            case R.id.iv_face:
                if (!faceShown) {
                    faceShown = true;
                    showFacePanel();
                } else {
                    faceShown = false;
                    faceFuncLayout.setVisibility(View.GONE);
                    faceImage.setImageResource(R.mipmap.ic_chat_face_close);
                }
                break;
            /**
             * 选择更多（照片等功能项）
             */
            case R.id.iv_func:
                if (!funcShown) {
                    funcShown = true;
                    showFuncPanel();
                } else {
                    funcShown = false;
                    faceFuncLayout.setVisibility(View.GONE);
                    funcImage.setImageResource(R.mipmap.ic_chat_func_close);
                }
                break;
            /**
             * @成员
             */
            case R.id.iv_at:
                // Opened with withoutSymbol true, so handleMentionResult does not delete an '@';
                // the input is then forced back to text mode with focus.
                openGroupMemberPicker(true);
                hideSoftInput();
                hidePanels();
                voiceButton.setVisibility(View.GONE);
                inputEdit.setVisibility(View.VISIBLE);
                switchImage.setImageResource(R.mipmap.ic_chat_voice);
                inputEdit.requestFocus();
                break;
            /**
             * 切换语音录入
             */
            case R.id.iv_switch:
                toggleVoiceInput();
                break;
            /**
             * 快捷回复面板
             */
            case R.id.iv_reply:
                if (!replyShown) {
                    replyShown = true;
                    showQuickReplyPanel();
                } else {
                    replyShown = false;
                    faceFuncLayout.setVisibility(View.GONE);
                    replyImage.setImageResource(R.mipmap.ic_chat_reply_close);
                }
                break;
            /**
             * 引用消息关闭
             */
            case R.id.iv_cite_close:
                clearCite();
                break;
            /**
             * 打开多人会议
             */
            case R.id.tv_on_calling:
                openMultiCall();
                break;
            case R.id.tv_del:
                confirmDeleteMessages();
                break;
            case R.id.tv_forward://转发
                showForwardMenu();
                break;
            // Tapping the input closes the panels and brings the newest message into view.
            case R.id.et_input:
                hidePanels();
                scrollToBottom();
                break;
        }
    }

    public final void showFacePanel() {
        // All three show methods follow the same steps: scroll to the bottom if needed, hide the
        // keyboard, show the container, hide the other children, leave voice mode, then set icons
        // and flags. In secret chats the function icon and flag are left unchanged here.
        if (!atBottom) {//如果列表没有滚动到最后，则滚动到底部
            scrollToBottom();
        }
        hideSoftInput();
        if (faceFuncLayout.getVisibility() == View.GONE) {
            faceFuncLayout.setVisibility(View.VISIBLE);
        }
        if (funcPanel.getView().getVisibility() == View.VISIBLE) {
            funcPanel.getView().setVisibility(View.GONE);
        }
        if (quickReplyList != null && quickReplyList.getVisibility() == View.VISIBLE) {
            quickReplyList.setVisibility(View.GONE);
        }
        if (voiceButton.getVisibility() == View.VISIBLE) {
            voiceButton.setVisibility(View.GONE);
            inputEdit.setVisibility(View.VISIBLE);
            switchImage.setImageResource(R.mipmap.ic_chat_voice);
        }
        facePanel.getView().setVisibility(View.VISIBLE);
        faceImage.setImageResource(R.mipmap.ic_chat_face_open);
        replyImage.setImageResource(R.mipmap.ic_chat_reply_close);
        replyShown = false;
        if (!isSecret) {
            funcImage.setImageResource(R.mipmap.ic_chat_func_close);
            funcShown = false;
        }
    }

    public final void showFuncPanel() {
        if (!atBottom) {//如果列表没有滚动到最后，则滚动到底部
            scrollToBottom();
        }
        hideSoftInput();
        if (faceFuncLayout.getVisibility() == View.GONE) {
            faceFuncLayout.setVisibility(View.VISIBLE);
        }
        if (facePanel.getView().getVisibility() == View.VISIBLE) {
            facePanel.getView().setVisibility(View.GONE);
        }
        if (quickReplyList != null && quickReplyList.getVisibility() == View.VISIBLE) {
            quickReplyList.setVisibility(View.GONE);
        }
        if (voiceButton.getVisibility() == View.VISIBLE) {
            voiceButton.setVisibility(View.GONE);
            inputEdit.setVisibility(View.VISIBLE);
            switchImage.setImageResource(R.mipmap.ic_chat_voice);
        }
        funcPanel.getView().setVisibility(View.VISIBLE);
        faceImage.setImageResource(R.mipmap.ic_chat_face_close);
        funcImage.setImageResource(R.mipmap.ic_chat_func_open);
        faceShown = false;
        replyImage.setImageResource(R.mipmap.ic_chat_reply_close);
        replyShown = false;
    }

    public final void showQuickReplyPanel() {
        if (!atBottom) {//如果列表没有滚动到最后，则滚动到底部
            scrollToBottom();
        }
        hideSoftInput();
        if (faceFuncLayout.getVisibility() == View.GONE) {
            faceFuncLayout.setVisibility(View.VISIBLE);
        }
        if (funcPanel.getView().getVisibility() == View.VISIBLE) {
            funcPanel.getView().setVisibility(View.GONE);
        }
        if (facePanel.getView().getVisibility() == View.VISIBLE) {
            facePanel.getView().setVisibility(View.GONE);
        }
        if (voiceButton.getVisibility() == View.VISIBLE) {
            voiceButton.setVisibility(View.GONE);
            inputEdit.setVisibility(View.VISIBLE);
            switchImage.setImageResource(R.mipmap.ic_chat_voice);
        }
        // quickReplyList is not null-checked here; this method is reached through replyImage,
        // which initQuickReply hides when the list was not built.
        quickReplyList.setVisibility(View.VISIBLE);
        faceImage.setImageResource(R.mipmap.ic_chat_face_close);
        replyImage.setImageResource(R.mipmap.ic_chat_reply_open);
        faceShown = false;
        if (!isSecret) {
            funcImage.setImageResource(R.mipmap.ic_chat_func_close);
            funcShown = false;
        }
    }

    /**
     * 隐藏表情、功能和快捷回复面板
     */
    public void hidePanels() {
        // Acts only when the container is visible; it then resets all three open flags and icons
        // together.
        if (faceFuncLayout.getVisibility() == View.VISIBLE) {
            faceFuncLayout.setVisibility(View.GONE);
            faceShown = false;
            funcShown = false;
            replyShown = false;
            faceImage.setImageResource(R.mipmap.ic_chat_face_close);
            replyImage.setImageResource(R.mipmap.ic_chat_reply_close);
            if (!isSecret) {
                funcImage.setImageResource(R.mipmap.ic_chat_func_close);
            }
        }
    }

    public void refreshFacePanel() {
        facePanel.refreshCustomEmoji();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // The send button shows for any text and the function icon otherwise.
        if (s.length() > 0) {
            sendButton.setVisibility(View.VISIBLE);
            funcImage.setVisibility(View.GONE);
        } else {
            sendButton.setVisibility(View.GONE);
            funcImage.setVisibility(View.VISIBLE);
        }

        if (isGroup) {
            //删除字符时，整体删除以此处结尾的@内容
            if (before != 0) {
                QDAtClickSpan[] spans = inputEdit.getText().getSpans(0, inputEdit.length(), QDAtClickSpan.class);
                for (QDAtClickSpan span : spans) {
                    int end = inputEdit.getText().getSpanEnd(span);
                    if (end == start) {
                        int spanStart = inputEdit.getText().getSpanStart(span);
                        inputEdit.getText().delete(spanStart, start);
                    }
                }
            } else {
                if (s.length() > 0) {
                    // A single typed '@' opens the member picker unless the change came from a
                    // programmatic setText.
                    String wordStr = s.subSequence(start, start + count).toString();
                    if (wordStr.equalsIgnoreCase("@")) {
                        if (!skipTextChange) {//跳过文本监听
                            openGroupMemberPicker(false);
                        }
                    }
                }
            }
        } else {
            // Typing notices are sent only in one-to-one chats with someone else; groups never
            // send them.
            if (!chatId.equalsIgnoreCase(QDLoginInfo.getInstance().getUserId())) {//不是自己给自己的单聊
                sendWritingStatus();
            }
        }
        // Cleared after every change, so skipTextChange covers just the one callback that follows
        // the setText that set it.
        skipTextChange = false;
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    public final void handlePickedPhotos() {
        // Album picks are read from PhotoHelper's static fields; isOriginal sends images as
        // picked, otherwise each is compressed. Entries whose type contains "video" get a
        // thumbnail and are sent as video.
        boolean isRaw = PhotoHelper.isOriginal;
        List<Photo> photos = PhotoHelper.selectedPhotos;
        for (int i = 0; i < photos.size(); i++) {
            Photo photoModel = photos.get(i);
            if (!photoModel.getType().contains("video")) {//不是视频
                if (isRaw) {//原图
                    sendImageMessage(photoModel.getPath());
                } else {
                    compressThenSendImage(photoModel.getPath());
                }
            } else {
                String videoUri = photoModel.getPath();
                String thumbPath = AppUtil.createVideoThumbnail(new File(videoUri).getName(), videoUri);
                sendVideoMessage(videoUri, photoModel.getDuration(), thumbPath);
            }
        }
    }

    /**
     * 保存草稿并更新会话
     */
    public final void saveDraft() {
        // Only non-empty input is saved; since loadDraft already removed this chat's entry, empty
        // input leaves no draft behind.
        String draftMsg = inputEdit.getText().toString();
        if (!TextUtils.isEmpty(draftMsg)) {
            drafts.put(chatId, draftMsg);
            AppUtil.saveDraft(AppUtil.serializeMap(drafts));
            // A session row is created when none exists so the draft can appear in the session
            // list; type is 2 for groups and 0 for single chats.
            QDSession session = QDSessionDao.getInstance().getSessionById(chatId);
            if (session == null) {
                session = new QDSession();
                session.setId(chatId);
                session.setName(chatName);
                session.setIcon(chatAvatar);
            }
            if (isGroup) {
                session.setType(2);
            } else {
                session.setType(0);
            }
            session.setExtData(draftMsg);
            // Stored as milliseconds times 1000, the same scale used for createTime in
            // sendNewMessage.
            session.setCreateTime(System.currentTimeMillis() * 1000L);
            session.setMsgType("draft");
            QDSessionDao.getInstance().insertSession(session);
        }
    }

    /**
     * 加入群里正在进行的多人通话
     */
    public final void openMultiCall() {
        // Uses roomId, sipRoomId and callMembers filled by showCallingInfo; it is reached from
        // callingText, which only showCallingInfo makes visible.
        Intent intent = new Intent(this, QDCallMultiActivity.class);
        intent.putExtra("groupId", chatId);
        intent.putExtra("roomId", roomId);
        intent.putExtra("sipRoomId", sipRoomId);
        intent.putExtra("isJoin", true);
        intent.putParcelableArrayListExtra("selectedUserList", (ArrayList) callMembers);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }

    /**
     * 上传消息附件，成功后发送消息
     */
    public void uploadMessageFile(QDMessage message) {
        // The file comes from the message's local path; body is parsed from fileInfo to read the
        // duration for audio and video.
        File file = new File(message.getFilePath());
        Map<String, String> map = new HashMap<>();
        map.put("name", file.getName());
        map.put("type", "file");
        QDFileBody body = QDGson.getGson().fromJson(message.getFileInfo(), QDFileBody.class);
        QDFileCallBack<QDFileBody> callBack = new QDFileCallBack<QDFileBody>() {
            @Override
            public void onUploadSuccess(QDFileBody fileBody) {
                // On success the server's file body, with the own org id added, replaces fileInfo,
                // status becomes 1 and the message is saved and then sent.
                message.setFileStatus(1);
                fileBody.setOrgId(QDUtil.getOwnOrgId());
                message.setFileInfo(fileBody.toString());
                QDMessageDao.getInstance().updateMessage(message);
                if (isGroup) {
                    sendGroupMessage(message);
                } else {
                    sendSingleMessage(message);
                }
            }

            @Override
            public void onUploadFailed(String error) {
                if (!TextUtils.isEmpty(chatAvatar)) {
                    QDSessionDao.getInstance().updateSessionIcon(chatId, chatAvatar);
                }
                // On failure status 2 is saved and the row redrawn; confirmResendMessage uses that
                // status to upload again.
                message.setFileStatus(2);
                QDMessageDao.getInstance().updateMessage(message);
                chatAdapter.replaceMessage(message);
            }

            @Override
            public void onUploading(String msgId, int progress) {
            }
        };
        switch (message.getType()) {
            case "file":
            case "audio":
            case "image":
                // Images add is_thumb "1" and audio adds its duration; video also uploads the
                // thumbnail from getThumbPath. Types not listed are neither uploaded nor sent.
                if (message.getType().equalsIgnoreCase("image")) {
                    map.put("is_thumb", "1");
                } else if (message.getType().equalsIgnoreCase("audio")) {
                    map.put("duration", String.valueOf(body.getDuration()));
                }
                QDClient.getInstance().getFileManager().uploadMsgFile(message.getMsgId(), file, map, callBack);
                break;
            case "video":
                map.put("duration", String.valueOf(body.getDuration()));
                QDClient.getInstance().getFileManager()
                        .uploadVideoFile(message.getMsgId(), new File(message.getThumbPath()), file, map, callBack);
                break;
            default:
                break;
        }
    }

    /**
     * 重新编辑文本，按扩展信息恢复@内容
     *
     * @param text    文本
     * @param extData 扩展信息
     */
    public void reEditMessage(String text, String extData) {
        // Text is parsed for emoji and appended at the end. An "at" array in extData restores
        // mention spans from start_position and length: {"start_position":0,"length":4} gives a
        // span over characters 0 to 4. A range that setSpan rejects is printed and skipped.
        CharSequence sequence = EmojiHelper.getInstance().parseEmoji(text);
        if (TextUtils.isEmpty(extData)) {
            inputEdit.append(sequence);
        } else {
            JsonObject extObject = QDGson.getGson().fromJson(extData, JsonObject.class);
            if (extObject.has("at") && extObject.get("at").isJsonArray()) {
                SpannableString spanString = new SpannableString(sequence);
                JsonArray atArray = extObject.getAsJsonArray("at");
                int size = atArray.size();
                for (int i = 0; i < size; i++) {
                    JsonObject atObject = atArray.get(i).getAsJsonObject();
                    String userId = atObject.get("userid").getAsString();
                    String userName = atObject.get("username").getAsString();
                    int startPosition = atObject.get("start_position").getAsInt();
                    int length = atObject.get("length").getAsInt();
                    try {
                        spanString.setSpan(new QDAtClickSpan(context.getResources()
                                .getColor(R.color.colorBlue), userId, userName), startPosition, length + startPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                inputEdit.append(spanString);
            } else {
                inputEdit.append(sequence);
            }
        }
        inputEdit.setSelection(inputEdit.length());
        inputEdit.requestFocus();
        showSoftInput(inputEdit);
    }

    public void sendSingleMessage(QDMessage message) {
        // The session icon is refreshed from chatAvatar when one is known, then the message is
        // sent with a callback object holding this activity and the message.
        if (!TextUtils.isEmpty(chatAvatar)) {
            QDSessionDao.getInstance().updateSessionIcon(chatId, chatAvatar);
        }
        QDClient.getInstance().sendMessage(message, new QDChatActivity$SendCallBack(this, message));
    }

    public void sendGroupMessage(QDMessage message) {
        if (!TextUtils.isEmpty(chatAvatar)) {
            QDSessionDao.getInstance().updateSessionIcon(chatId, chatAvatar);
        }
        QDClient.getInstance().sendGMessage(message, new QDChatActivity$GroupSendCallBack(this, message));
    }

    public void sendImageMessage(String path) {
        // Images not in a standard format are converted first and the converted path is used for
        // the message.
        String imagePath = !ImageUtil.isStandardImage(path) ? ImageUtil.convertImage(path) : path;
        QDMessage message;
        if (isGroup) {
            message = QDClient.getInstance().createGFileMessage(chatId, chatName, "image", chatMsgSubjects[0], imagePath);
        } else {
            message = QDClient.getInstance().createFileMessage(chatId, chatName, "image", chatMsgSubjects[0], imagePath);
        }
        chatAdapter.addMessage(message);
        uploadMessageFile(message);
    }

    public final void sendFileMessage(String filePath) {
        File file = new File(filePath);
        // Missing files and zero-length files are refused with a toast before any message is
        // created.
        if (!file.exists()) {
            QDUtil.showToast(context, R.string.file_not_exist);
            return;
        }
        if (file.length() == 0L) {
            QDUtil.showToast(context, R.string.file_length_is_zero);
            return;
        }
        QDMessage message;
        if (isGroup) {
            message = QDClient.getInstance().createGFileMessage(chatId, chatName, "file", chatMsgSubjects[2], filePath);
        } else {
            message = QDClient.getInstance().createFileMessage(chatId, chatName, "file", chatMsgSubjects[2], filePath);
        }
        chatAdapter.addMessage(message);
        uploadMessageFile(message);
    }

    public void sendAudioMessage(String filePath, long duration) {
        QDMessage message;
        if (isGroup) {
            message = QDClient.getInstance().createGAudioMessage(chatId, chatName, chatMsgSubjects[1], filePath, duration);
        } else {
            message = QDClient.getInstance().createAudioMessage(chatId, chatName, chatMsgSubjects[1], filePath, duration);
        }
        chatAdapter.addMessage(message);
        uploadMessageFile(message);
    }

    public void sendVideoMessage(String filePath, long duration, String thumbPath) {
        QDMessage message;
        if (isGroup) {
            message = QDClient.getInstance().createGVideoMessage(chatId, chatName, chatMsgSubjects[3], filePath, thumbPath, duration);
        } else {
            message = QDClient.getInstance().createVideoMessage(chatId, chatName, chatMsgSubjects[3], filePath, thumbPath, duration);
        }
        chatAdapter.addMessage(message);
        uploadMessageFile(message);
    }

    /**
     * 向群机器人发送消息
     */
    public void sendRobotMessage(String text) {
        // Builds "@<robot name> text" with a span over "@name" but not the space; setLength
        // records the length including the space. Example: a robot named "Bot" gives "@Bot hello"
        // and length 5. flag 16 is set before sending.
        QDAtClickSpan span = new QDAtClickSpan(getResources().getColor(R.color.colorBlue),
                "ID_FOR_ROBOT", getString(R.string.group_robot));
        SpannableString spanString = new SpannableString("@" + getString(R.string.group_robot) + " ");
        spanString.setSpan(span, 0, spanString.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setStartIndex(0);
        span.setLength(spanString.length());
        QDAtClickSpan[] spans = {span};
        String content = "@" + getString(R.string.group_robot) + " " + text;
        QDMessage message = QDClient.getInstance().createGAtMessage(chatId, chatName, content, spans);
        message.setFlag(16);
        chatAdapter.addMessage(message);
        sendGroupMessage(message);
    }

    /**
     * 以当前会话重新生成并发送已有消息
     */
    public final void sendNewMessage(QDMessage message) {
        // Re-stamps an existing message as a new outgoing one: fresh guid, current time plus the
        // login offset in milliseconds times 1000, sender set to the logged-in user, read, status
        // 1 so no upload, direction 0. Single chats set ctype 0 and receiver fields; groups set
        // ctype 1 and group fields with empty receiver.
        if (!isGroup) {
            message.setMsgId(QDUtil.newGuid());
            message.setCtype(0);
            message.setCreateTime((System.currentTimeMillis() + QDLoginInfo.getInstance().getOffsetTime()) * 1000L);
            message.setStatus(0);
            message.setSenderAccount(QDLoginInfo.getInstance().getUserId());
            message.setSenderName(QDLoginInfo.getInstance().getUserName());
            message.setIsRead(1);
            message.setFileStatus(1);
            message.setDirection(0);
            message.setGroupId("");
            message.setGroupName("");
            message.setReceiverAccount(chatId);
            message.setReceiverName(chatName);
            QDMessageDao.getInstance().insertMessage(message);
            QDClient.getInstance().replaceSession(message, chatId, chatName);
            chatAdapter.addMessage(message);
            sendSingleMessage(message);
        } else {
            message.setMsgId(QDUtil.newGuid());
            message.setCtype(1);
            message.setCreateTime((System.currentTimeMillis() + QDLoginInfo.getInstance().getOffsetTime()) * 1000L);
            message.setStatus(0);
            message.setSenderAccount(QDLoginInfo.getInstance().getUserId());
            message.setSenderName(QDLoginInfo.getInstance().getUserName());
            message.setIsRead(1);
            message.setFileStatus(1);
            message.setDirection(0);
            message.setGroupId(chatId);
            message.setGroupName(chatName);
            message.setReceiverAccount("");
            message.setReceiverName("");
            QDMessageDao.getInstance().insertMessage(message);
            QDClient.getInstance().replaceSession(message, chatId, chatName);
            chatAdapter.addMessage(message);
            sendGroupMessage(message);
        }
    }

    /**
     * 置顶或取消置顶消息
     */
    public void toggleTopMessage(QDMessage message) {
        // Pins when the id is not in topMessageIds and unpins otherwise; success reloads the
        // pinned list, which refreshes topMessageIds for the next toggle.
        final int topFlag = !topMessageIds.contains(message.getMsgId()) ? 1 : 0;
        QDResultCallBack callBack = new QDResultCallBack() {
            @Override
            public void onError(String errorMsg) {
                QDUtil.showToast(context, errorMsg);
            }

            @Override
            public void onSuccess(Object object) {
                if (topFlag == 1) {
                    QDUtil.showToast(context, R.string.top_success);
                } else {
                    QDUtil.showToast(context, R.string.un_top_success);
                }
                loadTopMessages();
            }
        };
        if (topFlag == 1) {
            String userIcon;
            // The avatar comes from the login info for own messages and from the "avatar" key of
            // senderInfo for others, or an empty string when the key is absent.
            if (message.getSenderAccount().equalsIgnoreCase(QDLoginInfo.getInstance().getUserId())) {
                userIcon = QDLoginInfo.getInstance().getUserIcon();
            } else {
                JsonObject senderInfo = QDGson.getGson().fromJson(message.getSenderInfo(), JsonObject.class);
                userIcon = senderInfo.has("avatar") ? senderInfo.get("avatar").getAsString() : "";
            }
            JsonObject msgData = new JsonObject();
            msgData.addProperty("gid", message.getMsgId());
            msgData.addProperty("type", message.getType());
            msgData.addProperty("subject", message.getSubject());
            msgData.addProperty("sendid", message.getSenderAccount());
            msgData.addProperty("sendname", message.getSenderName());
            msgData.addProperty("sendavatar", userIcon);
            msgData.addProperty("senddate", Long.valueOf(message.getCreateTime()));
            msgData.addProperty("text", message.getText());
            msgData.addProperty("content", message.getContent());
            msgData.addProperty("file", message.getFileInfo());
            msgData.addProperty("extdata", message.getExtData());
            QDClient.getInstance().getGroupManager()
                    .topOrUnTopMessage(chatId, message.getMsgId(), topFlag, QDGson.getGson().toJson(msgData), callBack);
        } else {
            QDClient.getInstance().getGroupManager().cancelTopMessage(chatId, message.getMsgId(), callBack);
        }
    }

    public void revokeMessage(QDMessage message) {
        // The callback object holds this activity and the message so the result can be applied to
        // that row.
        QDClient.getInstance().revokeMessage(message, new QDChatActivity$RevokeCallBack(this, message));
    }

    public void dropGroupMessage(QDMessage message) {
        QDClient.getInstance().dropGroupMessage(message, new QDChatActivity$DropCallBack(this, message));
    }

    /**
     * 获取文件的MIME类型
     */
    public static String getMimeType(String filePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String mimeType = "*/*";
        if (filePath != null) {
            try {
                retriever.setDataSource(filePath);
                mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            } catch (RuntimeException e) {
            }
        }
        try {
            retriever.release();
        } catch (Exception e) {
        }
        return mimeType;
    }

    /**
     * 通过系统分享发送文件
     */
    public final void shareFile(String filePath) {
        // The file is exposed through a content URI with a read grant, and the chooser lets the
        // user pick the target app.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, AndPermission.getFileUri(context, new File(filePath)));
        intent.setType(getMimeType(filePath));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_file)));
    }

    /**
     * 分享文件到微信，本地不存在时先下载
     */
    public void shareToWeChat(QDMessage message) {
        // Requires the app behind QDWXShare to be installed. An existing local file is shared at
        // once; otherwise the file is downloaded from fileInfo's url first.
        if (!QDWXShare.getInstance().getWxApi().isWXAppInstalled()) {
            QDUtil.showToast(context, R.string.install_wechat);
            return;
        }
        String filePath = message.getFilePath();
        File file = new File(filePath);
        if (!TextUtils.isEmpty(filePath) && file.exists()) {
            shareFile(filePath);
        } else {
            String fileInfo = message.getFileInfo();
            if (TextUtils.isEmpty(fileInfo)) {
                QDUtil.showToast(context, R.string.file_not_exist);
            } else {
                QDFileBody body = QDGson.getGson().fromJson(fileInfo, QDFileBody.class);
                // Only the last path component of the reported name is kept, and empty, "." and
                // ".." are refused, so the save path stays inside downloadPath. Example:
                // "a/b/report.pdf" saves as report.pdf.
                String fileName = body.getName() == null ? "" : new File(body.getName()).getName();
                if (TextUtils.isEmpty(fileName) || fileName.equals(".") || fileName.equals("..")) {
                    QDUtil.showToast(context, R.string.file_not_exist);
                    return;
                }
                String savePath = StoragePaths.downloadPath + fileName;
                // The waiting dialog is dismissed on both download outcomes.
                getWaitingDialog().showDialog();
                QDFileManager.getInstance().downloadFile(savePath, AppUtil.toAbsoluteUrl(body.getUrl()), new QDFileDownLoadCallBack() {
                    @Override
                    public void onDownLoadFailed(String error) {
                        getWaitingDialog().dismissDialog();
                        QDUtil.showToast(context, R.string.share_failed);
                    }

                    @Override
                    public void onDownLoadSuccess(String path) {
                        getWaitingDialog().dismissDialog();
                        shareFile(path);
                    }

                    @Override
                    public void onDownLoading(int progress) {
                    }
                });
            }
        }
    }

    public void shareToCloud(QDMessage message) {
        Intent intent = new Intent(context, QDCloudSelectActivity.class);
        intent.putExtra("message", message);
        startActivity(intent);
    }

    /**
     * 发送拍照得到的图片
     */
    public final void sendCapturedPhoto() {
        String imagePath;
        // Above API 28 the path is asked from PhotoHelper with the context; older versions use the
        // stored output path.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            imagePath = PhotoHelper.getCameraFilePath(context);
        } else {
            imagePath = PhotoHelper.getOutputPath();
        }
        QDLog.e("QDChatActivity", "the image path is:" + imagePath);
        if (TextUtils.isEmpty(imagePath)) {
            QDUtil.showToast(context, context.getResources().getString(R.string.camera_empty));
        } else {
            compressThenSendImage(imagePath);
        }
    }

    /**
     * 删除光标前的一个字符
     */
    public void deleteLastCharacter() {
        // A synthetic DEL key press makes the input delete before the cursor as a keyboard
        // backspace would, so onTextChanged also runs for it.
        inputEdit.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    /**
     * 在光标处插入文本，替换选中内容
     */
    public void insertText(CharSequence text) {
        // A selection is replaced by the text. Example: "hello" with 1 to 3 selected and "X"
        // inserted gives "hXlo" with the cursor at 2. A start of -1 is moved to 0 before
        // inserting.
        int selectionStart = inputEdit.getSelectionStart();
        int selectionEnd = inputEdit.getSelectionEnd();
        if (selectionStart != selectionEnd) {
            inputEdit.getText().delete(selectionStart, selectionEnd);
        }
        if (selectionStart < 0) {
            selectionStart = 0;
        }
        inputEdit.getText().insert(selectionStart, text);
        inputEdit.setSelection(selectionStart + text.length());
    }

    /**
     * 定位到指定消息，不在列表中时加载到该消息为止
     */
    public void scrollToMessage(String msgId) {
        // A loaded message is scrolled to and flashed. Otherwise it is looked up in the database
        // and every message from its time up to the current oldest row is prepended. Example:
        // oldest loaded at 500, target at 200, range 200 to 500. chatAdapter.getItem(0) is read,
        // so this branch expects at least one loaded row.
        int position = chatAdapter.indexOfMessage(msgId);
        if (position != -1) {
            scrollToPosition(position);
            flashItem(position);
        } else {
            QDMessage targetMessage = QDMessageDao.getInstance().getMessageByMsgId(msgId);
            if (targetMessage == null) {
                QDUtil.showToast(context, R.string.cite_message_not_exist);
            } else {
                long endTime = chatAdapter.getItem(0).getCreateTime();
                List<QDMessage> list = isGroup
                        ? QDMessageDao.getInstance()
                        .loadGroupMessageWithBtAndEt(chatId, targetMessage.getCreateTime(), endTime)
                        : QDMessageDao.getInstance()
                        .loadPersonMessageWithBtAndEt(chatId, targetMessage.getCreateTime(), endTime);
                chatAdapter.prependMessages(list);
                int newPosition = chatAdapter.indexOfMessage(msgId);
                if (newPosition != -1) {
                    scrollToPosition(newPosition);
                    flashItem(newPosition);
                } else {
                    QDUtil.showToast(context, R.string.cite_message_not_exist);
                }
            }
        }
    }

    /**
     * 闪烁指定位置的消息
     */
    public final void flashItem(int position) {
        // Waits 500 ms so the scroll posted by scrollToPosition has run, then flashes the listView
        // field of the row's ChatViewHolder.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                flashView(((ChatViewHolder) getItemView(position).getTag()).listView);
            }
        }, 500);
    }

    /**
     * 获取指定位置的列表项View
     */
    public View getItemView(int position) {
        // Rows on screen are reused. Example: first visible 10 and 6 children cover 10 to 15, so
        // position 12 is child 2. Other positions get a fresh view from the adapter that is not
        // attached to the list.
        int firstVisiblePosition = messageList.getFirstVisiblePosition();
        int lastVisiblePosition = messageList.getChildCount() + firstVisiblePosition - 1;
        if (position >= firstVisiblePosition && position <= lastVisiblePosition) {
            return messageList.getChildAt(position - firstVisiblePosition);
        }
        return chatAdapter.getView(position, null, messageList);
    }

    public int getListViewTop() {
        int[] location = new int[2];
        messageList.getLocationOnScreen(location);
        // Index 1 of the location array is the list's top edge in screen coordinates.
        return location[1];
    }

    public void removeMessage(String msgId) {
        // The row is deleted from the database before it is removed from the adapter.
        QDMessageDao.getInstance().deleteMessageByMsgId(msgId);
        chatAdapter.removeMessage(msgId);
    }

    public void updateSessionSubject(String subject) {
        QDSessionDao.getInstance().updateSessionSubject(chatId, subject);
    }

    @Override
    public void onFunctionClick(int page, int position, boolean selected) {
        //防止快速点击
        long currentTimeMillis = System.currentTimeMillis();
        // Taps within 1000 ms of the last accepted one are ignored. Example: accepted at 5000, a
        // tap at 5600 is dropped, one at 6100 passes. page and selected are not used.
        if (currentTimeMillis - lastClickTime < 1000L) {
            return;
        }
        lastClickTime = currentTimeMillis;
        handleFunctionItem(funcDataProvider.getItemId(position));
    }

    /**
     * 处理功能项点击
     *
     * @param iconRes 功能项图标
     */
    public void handleFunctionItem(int iconRes) {
        // Shakes are limited per chat through the stored duration cache: more than 10000 ms since
        // the last one is needed. Example: last at 20000, now 27000 gives 7000, so a warning is
        // shown.
        if (iconRes == R.mipmap.im_chat_func_shake) {
            //10秒内只能抖动一次
            Map<String, Long> shakeTimes = AppUtil.getDurationCache();
            if (shakeTimes.containsKey(chatId)) {
                long lastShakeTime = shakeTimes.get(chatId).longValue();
                if (System.currentTimeMillis() - lastShakeTime > 10000L) {
                    sendShake(shakeTimes);
                } else {
                    QDUtil.showToast(context, R.string.shake_warn);
                }
            } else {
                sendShake(shakeTimes);
            }
        } else if (iconRes == R.mipmap.im_chat_func_photo) {
            // The photo item opens PhotoHelper's camera after camera and audio permission; denial
            // opens the settings dialog with request code 151.
            PermissionHelper.requestCameraAndAudioPermission(context, new QDResultCallBack() {
                @Override
                public void onError(String errorString) {
                    PermissionHelper.showPermissionSettingsDialog(context, 151, "相机和录音",
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO});
                }

                @Override
                public void onSuccess(Object object) {
                    PhotoHelper.openCamera(context, true);
                }
            });
        } else if (iconRes != R.mipmap.im_chat_func_image && iconRes != R.mipmap.im_chat_func_file) {
            if (iconRes == R.mipmap.im_chat_func_shoot) {
                PermissionHelper.requestCameraAndAudioPermission(context, new QDResultCallBack() {
                    @Override
                    public void onError(String errorString) {
                        PermissionHelper.showPermissionSettingsDialog(context, 151, "相机和录音",
                                new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO});
                    }

                    @Override
                    public void onSuccess(Object object) {
                        openShootCamera();
                    }
                });
            } else if (iconRes == R.mipmap.im_chat_func_card) {
                Intent intent = new Intent(context, QDSelectContactActivity.class);
                intent.putExtra("selectMode", 1003);
                startActivityForResult(intent, 107);
            } else if (iconRes == R.mipmap.im_chat_func_location) {
                PermissionHelper.requestLocationPermission(context, new QDResultCallBack() {
                    @Override
                    public void onError(String errorString) {
                        PermissionHelper.showPermissionSettingsDialog(context, 150, "位置", Permission.Group.LOCATION);
                    }

                    @Override
                    public void onSuccess(Object object) {
                        openLocationPicker();
                    }
                });
            } else if (iconRes == R.mipmap.im_chat_func_sgin) {
                startActivityForResult(new Intent(context, QDCreateSignActivity.class), 132);
            } else if (iconRes != R.mipmap.im_chat_func_video && iconRes != R.mipmap.im_chat_func_voice) {
                if (iconRes == R.mipmap.im_chat_func_collect) {
                    Intent intent = new Intent(context, QDCollectionActivity.class);
                    intent.putExtra("chatId", chatId);
                    intent.putExtra("chatName", chatName);
                    intent.putExtra("chatAvatar", chatAvatar);
                    intent.putExtra("isGroup", isGroup);
                    startActivityForResult(intent, 126);
                } else if (iconRes == R.mipmap.im_chat_func_schedule) {
                    Intent intent = new Intent(context, QDScheduleCreateActivity.class);
                    intent.putExtra("groupId", chatId);
                    startActivity(intent);
                } else if (iconRes == R.mipmap.im_chat_func_vote) {
                    // The URL carries the group id; the "[token]" text is passed as it is to
                    // AppUtil.openUrl.
                    AppUtil.openUrl(context, AppUtil.getWebApiUrl() + "/app/#/vote/add?token=[token]&group_id=" + chatId);
                } else if (iconRes == R.mipmap.im_chat_func_cloud) {
                    // The cloud picker reads the target chat from these static fields instead of
                    // from Intent extras.
                    CloudSelection.chatId = chatId;
                    CloudSelection.chatName = chatName;
                    CloudSelection.isGroup = isGroup;
                    Intent intent = new Intent(context, QDCloudSelectActivity.class);
                    intent.putExtra("isMulti", true);
                    startActivity(intent);
                } else if (iconRes == R.mipmap.ic_chat_func_succession) {
                    AppUtil.openUrl(context, AppUtil.getWebApiUrl() + "/addon_jielong/index/create?token=[token]&group_id=" + chatId);
                } else if (iconRes == R.mipmap.ic_chat_func_meeting) {
                    Intent intent = new Intent(context, QDMeetingCreateActivity.class);
                    intent.putExtra("groupId", chatId);
                    startActivity(intent);
                }
            } else {
                //群语音通话
                if (isGroup && iconRes == R.mipmap.im_chat_func_voice) {
                    if (callingText.getVisibility() == View.GONE) {
                        Intent intent = new Intent(context, QDCallMultiMemberActivity.class);
                        intent.putExtra("groupId", chatId);
                        startActivity(intent);
                    }
                    return;
                }
                if (!QDUtil.isNetworkAvailable(context)) {
                    QDUtil.showToast(context,
                            context.getResources().getString(R.string.cannot_request_call_network_bad));
                    return;
                }
                // With hasCflag(8388608) the call goes to QDCallActivity without the media-server
                // and permission checks made here; otherwise a media server is required and
                // permissions are requested before openAvCall. Denial uses code 152 for video and
                // 153 for voice.
                boolean useCallActivity = AppUtil.hasCflag(8388608);
                if (!useCallActivity && TextUtils.isEmpty(QDLoginInfo.getInstance().getMediaServer())) {
                    QDUtil.showToast(context,
                            context.getResources().getString(R.string.cannot_request_call_service_empty));
                    return;
                }
                boolean isVideo;
                if (iconRes == R.mipmap.im_chat_func_voice) {
                    isVideo = false;
                } else {
                    isVideo = true;
                }
                if (useCallActivity) {
                    Intent intent = new Intent(context, QDCallActivity.class);
                    intent.putExtra("isOut", true);
                    intent.putExtra("userId", chatId);
                    intent.putExtra("isVideo", isVideo);
                    startActivity(intent);
                } else {
                    QDResultCallBack permissionCallBack = new QDResultCallBack() {
                        @Override
                        public void onError(String errorString) {
                            if (isVideo) {
                                PermissionHelper.showPermissionSettingsDialog(context, 152, "相机和录音",
                                        new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO});
                            } else {
                                PermissionHelper.showPermissionSettingsDialog(context, 153, "录音",
                                        new String[]{Manifest.permission.RECORD_AUDIO});
                            }
                        }

                        @Override
                        public void onSuccess(Object object) {
                            openAvCall(!isVideo);
                        }
                    };
                    if (isVideo) {
                        PermissionHelper.requestCameraAndAudioPermission(context, permissionCallBack);
                    } else {
                        PermissionHelper.requestAudioPermission(context, permissionCallBack);
                    }
                }
            }
        } else {
            //图片或文件
            if (iconRes == R.mipmap.im_chat_func_file && AppUtil.isMsgAceEnabled(1)) {
                QDUtil.showToast(context, R.string.server_ban_send_file);
                return;
            }
            // On Android 11 and later without all-files access, the settings screen is opened and
            // the item does nothing more; the user taps it again afterwards. Storage denial uses
            // code 147 for files and 149 for the album.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
                PermissionHelper.openAllFilesAccessSettings(context);
                return;
            }
            PermissionHelper.requestStoragePermission(context, new QDResultCallBack() {
                @Override
                public void onError(String errorString) {
                    if (iconRes == R.mipmap.im_chat_func_file) {
                        PermissionHelper.showPermissionSettingsDialog(context, 147, "文件存储", Permission.Group.STORAGE);
                    } else {
                        PermissionHelper.showPermissionSettingsDialog(context, 149, "文件存储", Permission.Group.STORAGE);
                    }
                }

                @Override
                public void onSuccess(Object object) {
                    if (iconRes == R.mipmap.im_chat_func_file) {
                        openFileSelector();
                    } else {
                        openPhotoAlbum();
                    }
                }
            });
        }
    }

    /**
     * 加载群信息，刷新会议状态和置顶消息
     */
    public void loadTopMessages() {
        QDClient.getInstance().getSelfManager().getChat("group", chatId, new QDResultCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                // Ids are cleared before parsing, so a reply without msg_top_list leaves
                // topMessageIds empty while topMessageView keeps its previous state.
                topMessageIds.clear();
                JsonObject chatInfo = QDGson.getGson().fromJson(result, JsonObject.class);
                if (chatInfo.has("media")) {
                    JsonObject media = chatInfo.get("media").getAsJsonObject();
                    showCallingInfo(media);
                }
                if (chatInfo.has("msg_top_list") && chatInfo.get("msg_top_list").isJsonArray()) {
                    topMessages = (List<QDTopMessageEntity>) QDGson.getGson()
                            .fromJson(chatInfo.get("msg_top_list").getAsJsonArray().toString(), new TypeToken<List<QDTopMessageEntity>>() {}.getType());
                    if (topMessages != null && topMessages.size() > 0) {
                        for (QDTopMessageEntity entity : topMessages) {
                            topMessageIds.add(entity.getMsgId());
                        }
                        // The pinned bar stays hidden when the notice and event views are both
                        // showing; otherwise it shows the subject of the first pinned message.
                        if (noticeView.getVisibility() == View.VISIBLE && eventView.getVisibility() == View.VISIBLE) {
                            topMessageView.setVisibility(View.GONE);
                        } else {
                            topMessageView.setVisibility(View.VISIBLE);
                        }
                        TextView nameText = topMessageView.findViewById(R.id.tv_name);
                        ((TextView) topMessageView.findViewById(R.id.tv_title)).setText(R.string.group_top_message);
                        nameText.setText(topMessages.get(0).getMsgData().getSubject());
                    } else {
                        topMessageView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onError(String errorMsg) {
            }
        });
    }

    /**
     * 显示群里正在进行的通话
     */
    @SuppressLint("StringFormatMatches")
    public void showCallingInfo(JsonObject media) {
        // An online count of 0 returns at once, leaving callingText as it was.
        int onlineCount = media.get("onlinecount").getAsInt();
        if (onlineCount == 0) {
            return;
        }
        callingText.setVisibility(View.VISIBLE);
        callMembers = (List<QDCallMember>) QDGson.getGson().fromJson(media.get("users").getAsJsonArray().toString(), new TypeToken<List<QDCallMember>>() {}.getType());
        roomId = media.get("id").getAsString();
        sipRoomId = media.get("md_room_id").getAsString();
        // If the logged-in user is among the call's users, the text names the creator with an
        // invitation; otherwise it shows the count, e.g. 3 online gives calling_member_count
        // formatted with 3.
        boolean isMember = false;
        Iterator<QDCallMember> iterator = callMembers.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getId().equalsIgnoreCase(QDLoginInfo.getInstance().getUserId())) {
                isMember = true;
                break;
            }
        }
        if (isMember) {
            callingText.setText(media.get("create_uname").getAsString()
                    + getResources().getString(R.string.invite_you_to_audio_call));
        } else {
            callingText.setText(getResources().getString(R.string.calling_member_count, Integer.valueOf(onlineCount)));
        }
    }

    /**
     * 发送抖一抖
     */
    public final void sendShake(Map<String, Long> shakeTimes) {
        // The time is stored before sending, so the 10 s window starts now. The shake goes out
        // through setCmdMessage, and the separate createCmdMessage copy is only added to the list.
        shakeTimes.put(chatId, System.currentTimeMillis());
        AppUtil.setDurationCache(shakeTimes);
        QDClient.getInstance().setCmdMessage(chatId, chatName, "shake");
        QDMessage message = QDClient.getInstance().createCmdMessage(chatId, chatName, "shake");
        chatAdapter.addMessage(message);
    }
}
