/*
 * The base activity that the app's screens extend. During creation it checks that the app has been
 * started (IntStateHolder) and otherwise restarts at QDSplashActivity. It then styles the status
 * bar, sets screenshot protection, locks the screen to portrait and registers for IM notices,
 * which onDestroy unregisters. It also provides shared helpers: title and empty views, lazily
 * created dialogs, routing of scanned QR text, rendering of user detail rows with masking,
 * upload-then-send of files, images and videos, single and batch message forwarding, and task
 * status toggling. Batch forwarding is a chain across the fields index, contactIndex and dataList:
 * forwardMessageList sends one message, its callback advances index and posts to handler, and
 * handler either sends the next message, moves on to the next contact, or dismisses the waiting
 * dialog and finishes.
 */
package com.garvavan.teamwork.activity;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDFileBody;
import com.eldanix.base.bean.QDFriend;
import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.bean.QDUser;
import com.eldanix.base.callback.QDFileCallBack;
import com.eldanix.base.callback.QDNoticeCallBack;
import com.eldanix.base.callback.QDNoticeCallBackManager;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.command.response.QDResponseGMSG;
import com.eldanix.base.command.response.QDResponseMSG;
import com.eldanix.base.config.QDSDKConfig;
import com.eldanix.base.database.QDFriendDao;
import com.eldanix.base.database.QDMessageDao;
import com.eldanix.base.database.QDSessionDao;
import com.eldanix.base.database.QDUserDao;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.model.QDSystemOption;
import com.eldanix.base.model.QDTask;
import com.eldanix.base.util.QDLog;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.QDApplication;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.entity.QDContact;
import com.garvavan.teamwork.utils.UriUtils;
import com.garvavan.teamwork.view.QDNoticeDialog;
import com.garvavan.teamwork.view.QDWaitingDialog;
import com.garvavan.teamwork.view.QDWarnDialog;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import unnamed.AppUtil;
import unnamed.PhotoHelper;
import unnamed.EmojiHelper;
import unnamed.FileCallback;
import unnamed.IntStateHolder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import unnamed.MultiClickListener;
import unnamed.RemoteFileFetcher;
import unnamed.StoragePaths;
import unnamed.TaskUpdateEvent;
import unnamed.UserDetailViewHolder;

/**
 * Implementing QDNoticeCallBack lets onNotice receive IM notices once onCreate registers this
 * instance. Implementing OnLayoutChangeListener lets decor view layout passes reapply the status
 * bar background through initStatusBar.
 */
public class QDBaseActivity extends AppCompatActivity implements QDNoticeCallBack, View.OnLayoutChangeListener {


    /**
     * The title views stay null until a subclass calls initTitleView, so its layout must contain
     * R.id.view_title with every child id that method looks up.
     */
    public View viewTitle;
    public TextView tvTitleBack;
    public TextView tvTitleClose;
    public TextView tvTitleName;
    public TextView tvTitleStatus;
    public TextView tvTitleRight;
    public ImageView ivTitleRight;
    public TextView tvTitleFunc;
    public ImageView ivTitleFunc;
    public ImageView ivTitlePoint;
    /**
     * These are filled only by initEmptyView.
     */
    public View viewEmpty;
    public TextView tvEmpty;
    public ImageView ivEmpty;
    /**
     * Set to this in onCreate and used for toasts, intents and inflation; it is null before
     * onCreate runs.
     */
    public Context context;
    /**
     * The dialogs are created on first use by the getters below, so code should go through the
     * getters. onPause is the one place that reads the field directly, so that it does not build a
     * dialog only to dismiss it.
     */
    public QDNoticeDialog noticeDialog;
    public QDWarnDialog warnDialog;
    public QDWaitingDialog waitingDialog;

    //全面屏相关
    public boolean isFromCreate;
    /**
     * Read right after super.onCreate in onCreate, so a subclass must set it before it calls
     * super.onCreate (or in a field initializer) to get the transparent, full-screen status bar.
     */
    public boolean isFullScreen;
    /**
     * Read only by initStatusBarWithNative, where true adds the light-status-bar flag so the bar
     * draws dark icons.
     */
    public boolean isDarkStatus;

    /**
     * Starts at 0 and is overwritten in onCreate from R.color.colorStatus. setStatusColor treats
     * -1 as the case that switches to the drawable background applied through the layout listener.
     */
    public int statusColor = 0;
    public View viewSearch;

    /**
     * 批量转发相关
     */
    public int index = 1;

    /**
     * The position in dataList of the contact currently receiving the batch. forwardMessageList
     * shows it plus one as the first number in the waiting text.
     */
    public int contactIndex = 0;

    /**
     * The contacts for a batch forward to several people, set by showForwardDialog(List, List).
     * When it is null, handler finishes after the current chat's last message.
     */
    public List<QDContact> dataList;

    /**
     * Receives one Message per send from forwardMessageList's callbacks: the bundle carries chat
     * id, name, avatar and group flag, and obj carries the message list. It is built with the
     * no-argument constructor as a field, so it is bound to the looper of the thread that creates
     * the activity. Example with 3 messages and 2 contacts: index runs 1 to 4; at 4, which is more
     * than 3, contactIndex becomes 1, which is less than 2, so index resets to 1 and the second
     * contact starts; after that contact's third message contactIndex becomes 2, the dialog is
     * dismissed, and the activity finishes with RESULT_OK.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            final String chatId = bundle.getString("chatId");
            final String chatName = bundle.getString("chatName");
            final String chatAvatar = bundle.getString("chatAvatar");
            final boolean isGroup = bundle.getBoolean("isGroup");
            final List<QDMessage> messages = (List<QDMessage>) msg.obj;
            final int what = msg.what;
            // The work is posted again to the same handler, so it runs in a later turn of the
            // looper rather than inside this dispatch.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // index has already been raised by the callback, so a value no greater than
                    // the list size means this chat still has messages to send.
                    if (index <= messages.size()) {
                        forwardMessageList(chatId, chatName, chatAvatar, isGroup, messages);
                    } else {
                        // The chat's avatar is stored only once all of its messages are done, and
                        // only when an avatar was given.
                        if (!TextUtils.isEmpty(chatAvatar)) {
                            QDSessionDao.getInstance().updateSessionIcon(chatId, chatAvatar);
                        }
                        contactIndex++;
                        /**
                         * 所有消息发送完毕
                         */
                        if (dataList != null && contactIndex < dataList.size()) {
                            index = 1;
                            QDContact contact = dataList.get(contactIndex);
                            forwardMessageList(contact.getId(), contact.getName(), contact.getIcon(), false, messages);
                        } else {
                            // Every contact is done, so the dialog closes and the caller receives
                            // RESULT_OK.
                            getWaitingDialog().dismissDialog();
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                }
            });

        }
    };


    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void onCreate(Bundle savedInstanceState) {
        // checkAppStatus may start the splash screen and call finish, but the rest of onCreate
        // still runs. The notice callback is therefore registered anyway, and onDestroy removes
        // it.
        super.onCreate(savedInstanceState);
        isFromCreate = true;
        checkAppStatus();
        context = this;
        // statusColor must be loaded before the status bar path is chosen, because setStatusColor
        // tests it against -1.
        statusColor = context.getColor(R.color.colorStatus);
        if (isFullScreen) {
            initStatusBarWithNative();
        } else {
            /**
             * 设置状态栏颜色
             */
            setStatusColor();
        }

        /**
         * *设置是否允许截图
         */
        isDisableScreenshot();
        /**
         * 设置竖屏
         */
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        /**
         * 设置IM事件
         */
        QDNoticeCallBackManager.getInstance().addCallBack(this);


    }

    /**
     * 校验应用状态，未初始化时回到启动页
     */
    private void checkAppStatus() {
        // getAction can be null, and TextUtils.isEmpty covers that. Share intents opened in
        // QDSelectContactActivity and any QDCallMultiMemberActivity mark the state as 1 and skip
        // the check, because they can be the first screen of the process. For every other screen,
        // a value of 0 sends the user to the splash screen.
        String action = getIntent().getAction();
        if (!TextUtils.isEmpty(action) && action.equalsIgnoreCase(Intent.ACTION_SEND) && this instanceof QDSelectContactActivity) {
            // Setting 1 here means later activities in the same process pass the check without
            // going through the splash screen.
            IntStateHolder.getInstance().setValue(1);
            return;
        }
        if (this instanceof QDCallMultiMemberActivity) {
            IntStateHolder.getInstance().setValue(1);
            return;
        }
        if (IntStateHolder.getInstance().getValue() == 0) {
            Intent intent = new Intent(this, QDSplashActivity.class);
            // NEW_TASK together with CLEAR_TASK removes every activity in the task, so Back cannot
            // return to this half-started screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * With a normal color, the light-status-bar flag is set so icons stay readable on the colored
     * bar. With -1, nothing is colored now; the decor view's layout listener calls initStatusBar
     * on each layout instead.
     */
    private void setStatusColor() {
        if (statusColor != -1) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(statusColor);
        } else {
            // onPause removes this listener once the activity is finishing.
            getWindow().getDecorView().addOnLayoutChangeListener(this);
        }
    }

    /**
     * Looks up the platform's own "statusBarBackground" view by name in the android package. When
     * that view is found, its background is replaced with R.drawable.bg_title; otherwise nothing
     * happens. onLayoutChange calls this on every decor view layout.
     */
    private void initStatusBar() {
        int statusBarId = getResources().getIdentifier("statusBarBackground", "id", "android");
        final View statusBarView = getWindow().findViewById(statusBarId);
        if (statusBarView != null) {
            statusBarView.setBackground(null);
            statusBarView.setBackgroundResource(R.drawable.bg_title);
        }
    }

    /**
     * 重设状态栏颜色
     */
    public void addLayoutChangeListener() {
        // Lets a subclass opt into reapplying the status bar drawable on layout changes at any
        // time. The listener is removed in onPause when the activity finishes.
        getWindow().getDecorView().addOnLayoutChangeListener(this);
    }

    /**
     * LAYOUT_FULLSCREEN lets content draw under the status bar. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
     * with the translucent flag cleared, is what allows setStatusBarColor to take effect, so the
     * bar becomes fully transparent and the navigation bar black. isDarkStatus adds
     * LIGHT_STATUS_BAR for dark icons.
     */
    private void initStatusBarWithNative() {
        /************状态栏透明*************/
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        View decorView = getWindow().getDecorView();
        if (isDarkStatus) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.BLACK);

    }

    /**
     * FLAG_SECURE stops the window from being captured in screenshots or recordings. It is set
     * when AppUtil.hasCflag passes or on QDSecretChatActivity, and cleared otherwise, so calling
     * this again updates the window.
     */
    public void isDisableScreenshot() {
        if (AppUtil.hasCflag(524288) || this instanceof QDSecretChatActivity) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Back goes through onBackPressed, so any override in a subclass still applies, while Close
     * calls finish directly. A layout missing any of these ids makes the listener setup below
     * throw.
     */
    public void initTitleView() {
        viewTitle = findViewById(R.id.view_title);
        tvTitleBack = viewTitle.findViewById(R.id.tv_title_back);
        tvTitleClose = viewTitle.findViewById(R.id.tv_title_close);
        tvTitleName = viewTitle.findViewById(R.id.tv_title_name);
        tvTitleStatus = viewTitle.findViewById(R.id.tv_title_status);
        tvTitleRight = viewTitle.findViewById(R.id.tv_title_right);
        ivTitleRight = viewTitle.findViewById(R.id.iv_title_right);
        tvTitleFunc = viewTitle.findViewById(R.id.tv_title_func);
        ivTitleFunc = viewTitle.findViewById(R.id.iv_title_func);
        ivTitlePoint = viewTitle.findViewById(R.id.iv_title_point);
        /**
         * 左侧返回按钮
         */
        tvTitleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        /**
         * 左侧关闭按钮
         */
        tvTitleClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Takes a drawable resource and a string resource for the empty state. The layout must contain
     * R.id.view_stub holding tv_empty and iv_empty.
     */
    public void initEmptyView(int iconRes, int textRes) {
        viewEmpty = findViewById(R.id.view_stub);
        tvEmpty = viewEmpty.findViewById(R.id.tv_empty);
        ivEmpty = viewEmpty.findViewById(R.id.iv_empty);
        tvEmpty.setText(textRes);
        ivEmpty.setImageResource(iconRes);
    }

    /**
     * One instance per activity. A new notice replaces the content of the same dialog rather than
     * stacking a second one.
     */
    public QDNoticeDialog getNoticeDialog() {
        if (noticeDialog == null) {
            noticeDialog = new QDNoticeDialog(this);
        }
        return noticeDialog;
    }

    /**
     * Shared by every showForwardDialog and by showShareDialog. Each one sets its own cancel flag,
     * content and confirm listener before showing it, replacing the previous listener.
     */
    public QDWarnDialog getWarnDialog() {
        if (warnDialog == null) {
            warnDialog = new QDWarnDialog(this);
        }
        return warnDialog;
    }

    /**
     * One waiting dialog serves the upload, forward, preview and task flows, so a flow that
     * dismisses it also hides it for any other flow in progress.
     */
    public QDWaitingDialog getWaitingDialog() {
        if (waitingDialog == null) {
            waitingDialog = new QDWaitingDialog(this);
        }
        return waitingDialog;
    }

    /**
     * Uses the same platform view lookup as initStatusBar and does nothing when the view is not
     * found.
     */
    public void setStatusAlpha(float alpha) {
        int statusBarId = getResources().getIdentifier("statusBarBackground", "id", "android");
        final View statusBarView = getWindow().findViewById(statusBarId);
        if (statusBarView != null) {
            statusBarView.setAlpha(alpha);
        }
    }

    /*************************event***************************/

    @Override
    public void onNotice(QDMessage message) {
        // Each incoming notice reuses the single notice dialog, which onPause dismisses.
        getNoticeDialog().setNoticeMessage(message);
        getNoticeDialog().showDialog();
    }

    @Override
    public void onResume() {
        // Login screens are exempt. When the client service exists but is offline, any screen
        // other than QDMainActivity closes on a resume after its first one. Example: open a chat,
        // go offline, switch away and come back: the second onResume finds isFromCreate false and
        // finishes.
        super.onResume();
        if (this instanceof QDLoginActivity || this instanceof QDLoginSettingActivity || this instanceof QDLoginByMobileActivity) {
            return;
        }
        if (QDClient.getInstance().getService() != null && !QDClient.getInstance().isOnline() && !(this instanceof QDMainActivity)) {
            if (isFromCreate) {
                /**
                 * 如果是从oncreate里面过来的则不关闭
                 */
                isFromCreate = false;
            } else {
                finish();
                return;
            }
        }
        // Cleared on every path that gets here, so only the first resume after onCreate gets the
        // exemption.
        isFromCreate = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The field is tested instead of the getter, so a dialog that was never shown is not
        // created just to be dismissed.
        if (noticeDialog != null) {
            getNoticeDialog().dismissDialog();
        }
        // The listener is removed only when the activity is finishing; an ordinary pause keeps it
        // for when the activity returns.
        if (isFinishing()) {
            /**
             * 移除状态栏改变监听
             */
            getWindow().getDecorView().removeOnLayoutChangeListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the addCallBack in onCreate.
        QDNoticeCallBackManager.getInstance().removeCallBack(this);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The layout coordinates are ignored; every layout pass of the decor view reapplies the
        // status bar drawable.
        initStatusBar();
    }

    /**
     * Null or empty scan output shows a toast and stops; any other text goes to operationData.
     */
    public void handleQrCode(String result) {
        if (TextUtils.isEmpty(result)) {
            /**
             * 无法识别二维码内容
             */
            QDLog.d("QDBaseActivity", "scanner result is null");
            QDUtil.showToast(context, R.string.zxing_qr_can_not_recognized);
            return;
        }
        operationData(result);
    }


    private void operationData(final String qrData) {
        // The prefix test is case-insensitive, so "HTTPS…" also counts. Any other text is parsed
        // as a JSON object with an integer "app". Example: {"app":2,"guid":"g1"} opens
        // QDCodeLoginActivity. {"app":1,"id":"u1","name":"n","avatar":"a"} opens
        // QDAddContactActivity; app 3 does the same with mode 1. Other values go to the result
        // page. Malformed text or a missing key throws, and the catch block sends the raw text to
        // the result page. Every path finishes this activity.
        if (qrData.toLowerCase().startsWith("http")) {
            /**
             * 如果是http开头，则交给结果页处理
             */
            toResultActivity(qrData);
            finish();
        } else {
            try {
                JsonObject object = QDGson.getGson().fromJson(qrData, JsonObject.class);
                // If "app" is missing, get returns null and this line throws, which the catch
                // block handles.
                final int type = object.get("app").getAsInt();
                /**
                 * 扫码登录Web版
                 */
                if (type == 2 && object.has("guid")) {
                    final String guid = object.get("guid").getAsString();
                    Intent intent = new Intent(context, QDCodeLoginActivity.class);
                    intent.putExtra("guid", guid);
                    startActivity(intent);
                } else {
                    // For non-login codes, "id", "name" and "avatar" must all be present; any
                    // missing key throws before a screen is chosen.
                    final String userId = object.get("id").getAsString();
                    final String userName = object.get("name").getAsString();
                    final String userAvatar = object.get("avatar").getAsString();
                    String desc = "";
                    if (object.has("desc")) {
                        desc = object.get("desc").getAsString();
                    }
                    // An empty id is treated as unrecognized content and shown on the result page.
                    if (!TextUtils.isEmpty(userId)) {
                        if (type == 1) {
                            Intent intent = new Intent(context, QDAddContactActivity.class);
                            intent.putExtra("userId", userId);
                            intent.putExtra("userName", userName);
                            intent.putExtra("userAvatar", userAvatar);
                            startActivity(intent);
                        } else if (type == 3) {
                            Intent intent = new Intent(context, QDAddContactActivity.class);
                            intent.putExtra("userId", userId);
                            intent.putExtra("userName", userName);
                            intent.putExtra("userAvatar", userAvatar);
                            intent.putExtra("mode", 1);
                            startActivity(intent);
                        } else {
                            toResultActivity(qrData);
                        }
                    } else {
                        toResultActivity(qrData);
                    }
                }
                finish();
            } catch (Exception e) {
                e.printStackTrace();
                toResultActivity(qrData);
                finish();
            }
        }
    }

    /**
     * When the caller started this screen with isFromWeb, the raw text goes back as the "info"
     * result and nothing opens. Otherwise the login config is read: its "client_ext" value is
     * itself a JSON string, so it is parsed a second time to get the whitelist and the two device
     * URL settings. Text that matches no whitelist prefix, or an empty whitelist, opens
     * QDScanResultActivity with "info".
     */
    private void toResultActivity(String qrData) {
        Intent intent = getIntent();
        if (intent.getBooleanExtra("isFromWeb", false)) {
            Intent intent1 = new Intent();
            intent1.putExtra("info", qrData);
            setResult(RESULT_OK, intent1);
            finish();
            return;
        }
        String appConfig = QDLoginInfo.getInstance().getConfig();
        String scanWhitelist = "";
        String deviceUrl = "";
        String openDeviceUrl = "";
        if (!TextUtils.isEmpty(appConfig)) {
            // The config is parsed here without a try block, so config text that is not JSON
            // throws out of this method.
            JsonObject configObj = QDGson.getGson().fromJson(appConfig, JsonObject.class);/*json对象，配置*/
            if (configObj.has("client_ext")) {
                JsonObject clientExt = QDGson.getGson().fromJson(configObj.get("client_ext").getAsString(), JsonObject.class);
                if (clientExt.has("scan_whitelist")) {
                    scanWhitelist = clientExt.get("scan_whitelist").getAsString();
                }
                if (clientExt.has("rm_scan_deviceurl")) {
                    deviceUrl = clientExt.get("rm_scan_deviceurl").getAsString();
                }
                if (clientExt.has("rm_scan_opendeviceurl")) {
                    openDeviceUrl = clientExt.get("rm_scan_opendeviceurl").getAsString();
                }
            }
        }

        boolean openWeb = false;
        if (!TextUtils.isEmpty(scanWhitelist)) {
            // Entries are compared as raw prefixes and are not trimmed, so a space after a comma
            // becomes part of the prefix, and an empty entry between two commas matches any text.
            // Example: whitelist "pa,pb" with data "pb/x" matches on "pb".
            String[] whitelist = scanWhitelist.split(",");
            for (String item : whitelist) {
                if (qrData.startsWith(item)) {
                    openWeb = true;
                    break;
                }
            }
            if (openWeb) {
                // Without both device settings, a whitelisted text opens directly. With both set,
                // only text that starts with deviceUrl is rewritten into the open template.
                if (TextUtils.isEmpty(deviceUrl) || TextUtils.isEmpty(openDeviceUrl)) {
                    AppUtil.openUrl(context, qrData);
                } else {
                    if (qrData.startsWith(deviceUrl)) {
                        // Uri.encode escapes characters such as "/", "?" and "=", so the scanned
                        // text fits into the template as one parameter. Example: data "d/1?a=b"
                        // becomes "d%2F1%3Fa%3Db" in place of "[deviceurl]".
                        openDeviceUrl = openDeviceUrl.replace("[deviceurl]", Uri.encode(qrData));
                        AppUtil.openUrl(context, openDeviceUrl);
                    } else {
                        AppUtil.openUrl(context, qrData);
                    }
                }
                // The web open replaces the result page, so the method stops here.
                return;
            }
        }
        Intent intent1 = new Intent(context, QDScanResultActivity.class);
        intent1.putExtra("info", qrData);
        startActivity(intent1);
    }

    /**
     * The result comes back to onActivityResult with request code 127. The extras carry the
     * current value, the field key used as "mode", and the title.
     */
    public void toUpdateInfoActivity(String oldValue, String key, String title) {
        Intent intent = new Intent(context, QDUpdateSelfInfoActivity.class);
        intent.putExtra("info", oldValue);
        intent.putExtra("mode", key);
        intent.putExtra("title", title);
        startActivityForResult(intent, 127);
    }

    /**
     * Casts the Application, so the app's application class must be QDApplication or this throws
     * ClassCastException.
     */
    public String getPushToken() {
        return ((QDApplication) getApplication()).getPushToken();
    }


    /**
     * The default form finishes the activity with RESULT_OK once the send succeeds.
     */
    public void forwardMessage(String sessionId, String sessionName, String sessionIcon, boolean isGroup, QDMessage forwardMessage) {
        forwardMessage(sessionId, sessionName, sessionIcon, isGroup, forwardMessage, true);
    }

    /**
     * QDClient builds a new message for the target chat from the original. Group and direct chats
     * use different send calls, and ForwardCallback handles the outcome on the UI thread. The
     * session icon is stored right away, without waiting for the send result.
     */
    public void forwardMessage(final String sessionId, final String sessionName, final String sessionIcon, final boolean isGroup, QDMessage forwardMessage, boolean shouldFinished) {
        final QDMessage message = QDClient.getInstance().forwardMessage(sessionId, sessionName, isGroup, forwardMessage);
        QDResultCallBack callBack = new ForwardCallback(message, shouldFinished);
        if (isGroup) {
            QDClient.getInstance().sendGMessage(message, callBack);
        } else {
            QDClient.getInstance().sendMessage(message, callBack);
        }
        if (!TextUtils.isEmpty(sessionIcon)) {
            QDSessionDao.getInstance().updateSessionIcon(sessionId, sessionIcon);
        }
    }

    /**
     * Same QDApplication cast as getPushToken.
     */
    public int getPushType() {
        return ((QDApplication) getApplication()).getPushType();
    }

    /**
     * Hook for subclasses; the base does nothing. getDetailView calls it with a mobile number and
     * true from the call icon, and with a work phone and false when the phone row is tapped.
     */
    public void onDetailViewClick(String detail, boolean isPhone) {

    }

    /**
     * Used only on the user's own profile. For email, phone, mobile and title, a true result from
     * AppUtil.isProfileEditAllowed with the paired number (4, 2, 1, 16) blocks the edit with that
     * field's toast. Any other key, or an unblocked one, opens the edit screen with the current
     * value.
     */
    private void onDetailViewClick(String key, String detail, String title) {
        /**
         * 校验邮件
         */
        if (TextUtils.equals(key, "email") && AppUtil.isProfileEditAllowed(4)) {
            QDUtil.showToast(context, R.string.server_ban_email);
            return;
        }
        /**
         * 校验工作电话
         */
        if (TextUtils.equals(key, "phone") && AppUtil.isProfileEditAllowed(2)) {
            QDUtil.showToast(context, R.string.server_ban_ophone);
            return;
        }
        /**
         * 校验手机号码
         */
        if (TextUtils.equals(key, "mobile") && AppUtil.isProfileEditAllowed(1)) {
            QDUtil.showToast(context, R.string.server_ban_mobile);
            return;
        }
        /**
         * 校验职位
         */
        if (TextUtils.equals(key, "title") && AppUtil.isProfileEditAllowed(16)) {
            QDUtil.showToast(context, R.string.server_ban_job);
            return;
        }
        toUpdateInfoActivity(detail, key, title);
    }

    /**
     * Removes old rows and builds one row per field definition from the login info. If the stored
     * definitions cannot be parsed or rendered, it retries with getFields(true); that second
     * attempt has no catch, so a failure there propagates. The map must contain "id".
     */
    public void setUserDetailLayout(Map<String, Object> map, LinearLayout llData) {
        llData.removeAllViews();
        String jsonInfo = QDLoginInfo.getInstance().getFields();
        try {
            JsonArray detailInfo = QDGson.getGson().fromJson(jsonInfo, JsonArray.class);
            addDetailView(detailInfo, llData, map);
        } catch (Exception e) {
            e.printStackTrace();
            jsonInfo = QDLoginInfo.getInstance().getFields(true);
            JsonArray detailInfo = QDGson.getGson().fromJson(jsonInfo, JsonArray.class);
            addDetailView(detailInfo, llData, map);
        }
    }

    private void addDetailView(JsonArray detailInfo, LinearLayout llData, Map<String, Object> map) {
        // selector is true when the map describes the logged-in user. Only for other users is a
        // friend record looked up, and it may be null; it is passed on to the grade check.
        boolean selector = TextUtils.equals(QDLoginInfo.getInstance().getUserId(), map.get("id").toString());
        QDFriend friend = null;
        if (!selector) {
            friend = QDFriendDao.getInstance().getFriendByAccount(map.get("id").toString());
        }
        int size = detailInfo.size();
        // i == size - 1 marks the last row so its divider can be hidden.
        for (int i = 0; i < size; i++) {
            llData.addView(getDetailView(detailInfo.get(i).getAsJsonObject(), map, i == size - 1, friend, selector));
        }
    }

    /**
     * Each field definition needs "title" and "field", plus "edit" on the user's own profile or
     * "view" for other users. The field names "job_number" and "position" are read from the map
     * keys "empcode" and "title". So "position" is stored, masked and edit-checked as "title". A
     * null or empty map value displays as "".
     */
    private View getDetailView(final JsonObject item, Map<String, Object> map, boolean isLast, QDFriend friend, boolean selector) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_user_detail, null);
        UserDetailViewHolder holder = new UserDetailViewHolder(view);
        holder.titleView.setText(item.get("title").getAsString());
        String key = item.get("field").getAsString();
        if (TextUtils.equals(key, "job_number")) {
            key = "empcode";
        }
        if (TextUtils.equals(key, "position")) {
            key = "title";
        }
        // The cast expects String values in the map; any other type throws ClassCastException.
        String content = (String) map.get(key);
        if (TextUtils.isEmpty(content)) {
            content = "";
        }

        // On the user's own profile, edit == 1 shows the action icon and makes a tap open the
        // editor. Any other value makes a tap show a "not allowed" toast with the field title.
        if (selector) {
            if (item.get("edit").getAsInt() == 1) {
                holder.actionIcon.setVisibility(View.VISIBLE);
            } else {
                holder.actionIcon.setVisibility(View.GONE);
            }
            holder.editView.setText(content);
            // The key and value are captured when the row is built, so after an edit the rows must
            // be rebuilt to pick up the new value.
            String finalKey = key;
            String finalContent = content;
            view.setOnClickListener(new MultiClickListener() {
                @Override
                public void onMultiClick(View v) {
                    if (item.get("edit").getAsInt() == 1) {
                        onDetailViewClick(finalKey, finalContent, item.get("title").getAsString());
                    } else {
                        QDUtil.showToast(context, getString(R.string.server_ban_info, item.get("title").getAsString()));
                    }
                }
            });
        } else {
            // For another user, view == 0 replaces the value with "******" before any other rule
            // runs. A hidden mobile number therefore never gets the call or copy actions.
            holder.actionIcon.setVisibility(View.GONE);
            if (item.get("view").getAsInt() == 0) {
                content = "******";
            } else if (TextUtils.equals(key, "mobile") && !TextUtils.isEmpty(content)) {
                holder.callView.setVisibility(View.VISIBLE);
                holder.actionIcon.setVisibility(View.VISIBLE);
                holder.actionIcon.setImageResource(R.drawable.ic_call_phone);
                final String copyText = content;
                holder.valueView.setOnClickListener(new MultiClickListener() {
                    @Override
                    public void onMultiClick(View v) {
                        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText("Label", copyText);
                        cm.setPrimaryClip(clipData);
                        QDUtil.showToast(context, "已复制到剪切板");
                    }
                });

                // The call view copies to the clipboard just as a tap on the value does; only the
                // action icon hands the number to the onDetailViewClick hook.
                holder.callView.setOnClickListener(new MultiClickListener() {
                    @Override
                    public void onMultiClick(View v) {
                        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText("Label", copyText);
                        cm.setPrimaryClip(clipData);
                        QDUtil.showToast(context, "已复制到剪切板");
                    }
                });
                holder.actionIcon.setOnClickListener(new MultiClickListener() {
                    @Override
                    public void onMultiClick(View v) {
                        onDetailViewClick(copyText, true);
                    }
                });
            }
            // setContentText can mask the value further. The phone check below reads the text
            // finally displayed, so a masked or empty work phone gets no click action.
            setContentText(key, content, map, holder, friend);
            if (TextUtils.equals(key, "phone") && !TextUtils.equals(holder.valueView.getText().toString(), "******") && !TextUtils.isEmpty(holder.valueView.getText().toString())) {
                final String finalContent1 = content;
                view.setOnClickListener(new MultiClickListener() {
                    @Override
                    public void onMultiClick(View v) {
                        onDetailViewClick(finalContent1, false);
                    }
                });
            }
        }
        if (isLast) {
            // INVISIBLE, unlike GONE, keeps the divider's space so the last row keeps the same
            // height as the others.
            holder.dividerView.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    /**
     * Email, phone, mobile and title are shown only when the field is not hidden and the viewer
     * passes canContactByGrade; otherwise "******" is shown. The hidden bits are 4, 2, 1 and 8, in
     * that order. These keys need "seclevel_info" and "dept_info" in the map. Other keys are shown
     * as given.
     */
    private void setContentText(String key, String content, Map<String, Object> map, UserDetailViewHolder holder, QDFriend friend) {
        if (TextUtils.equals(key, "email") || TextUtils.equals(key, "phone") || TextUtils.equals(key, "mobile") || TextUtils.equals(key, "title")) {
            // The grade check runs once for all four guarded keys. friend is null when the viewed
            // user is not in the friend table. Example: key "email" with content "a@b",
            // isProfileViewAllowed(4) false and flag true shows "a@b"; if either test goes the
            // other way, it shows "******". The content may already be "******" from the view == 0
            // rule.
            boolean flag = AppUtil.canContactByGrade(map.get("seclevel_info").toString(), map.get("dept_info").toString(), friend);
            /**
             * 邮件
             */
            if (TextUtils.equals(key, "email")) {
                if (AppUtil.isProfileViewAllowed(4) || !flag) {
                    holder.valueView.setText("******");
                } else {
                    holder.valueView.setText(content);
                }
            }
            /**
             * 电话
             */
            if (TextUtils.equals(key, "phone")) {
                if (AppUtil.isProfileViewAllowed(2) || !flag) {
                    holder.valueView.setText("******");
                } else {
                    holder.valueView.setText(content);
                }
            }
            /**
             * 手机号码
             */
            if (TextUtils.equals(key, "mobile")) {
                if (AppUtil.isProfileViewAllowed(1) || !flag) {
                    holder.valueView.setText("******");
                } else {
                    holder.valueView.setText(content);
                }
            }
            /**
             * 职位
             */
            if (TextUtils.equals(key, "title")) {
                if (AppUtil.isProfileViewAllowed(8) || !flag) {
                    holder.valueView.setText("******");
                } else {
                    holder.valueView.setText(content);
                }
            }
        } else {
            holder.valueView.setText(content);
        }
    }

    /**
     * The view is made focusable first so that requestFocus can succeed before the keyboard is
     * requested. Afterwards the caret moves to the end of the existing text.
     */
    public void showSoftInput(EditText v) {
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(v, 0);
        }
        v.setSelection(v.length());
    }

    /**
     * Uses the window token of whichever view has focus; with no focused view, nothing happens.
     */
    public void hideSoftInput() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * 设置背景伴随着透明度改变
     */
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        if (bgAlpha == 1) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        getWindow().setAttributes(lp);
    }

    /**
     * Builds the client option from the saved login domain, server and port, plus the push type
     * and token from the application, then passes it to QDClient.
     */
    public void setOption() {
        QDSystemOption option = new QDSystemOption();
        option.setDomain(QDLoginInfo.getInstance().getDomain());
        option.setServer(QDLoginInfo.getInstance().getLoginServer());
        option.setPort(QDLoginInfo.getInstance().getLoginPort());
        option.setEntry(true);
        option.setLoginFlag(4);
        option.setPushType(getPushType());
        option.setPushId(getPushToken());
        QDClient.getInstance().setOption(option);
    }

    /**
     * The waiting dialog is shown only if it is not already up, because compressImage may have
     * opened it. A failed upload dismisses the dialog, saves file status 2 and keeps the activity
     * open. A successful upload saves status 1 and the file info with the user's own org id, then
     * sends the message. Once the send ends, successful or not, the activity finishes with
     * RESULT_OK.
     */
    public void uploadFile(QDMessage message, boolean isGroup) {
        if (!getWaitingDialog().isDialogShowing()) {
            getWaitingDialog().showDialog();
        }
        File file = new File(message.getFilePath());
        Map<String, String> params = new HashMap<>();
        params.put("name", file.getName());
        params.put("type", "file");
        params.put("is_thumb", "1");
        /**
         * 文件上传回调
         */
        QDFileCallBack callBack = new QDFileCallBack<QDFileBody>() {

            @Override
            public void onUploadFailed(String cid) {
                getWaitingDialog().dismissDialog();
                message.setFileStatus(2);
                QDMessageDao.getInstance().updateMessage(message);
                QDUtil.showToast(context, R.string.file_upload_failed);
            }

            @Override
            public void onUploading(String cid, int progress) {
            }

            @Override
            public void onUploadSuccess(QDFileBody file) {
                // The file info is saved before sending, so the stored message already points to
                // the uploaded file even if the send later fails.
                message.setFileStatus(1);
                file.setOrgId(QDUtil.getOwnOrgId());
                message.setFileInfo(file.toString());
                QDMessageDao.getInstance().updateMessage(message);
                QDResultCallBack sendCallBack = new QDResultCallBack() {
                    @Override
                    public void onError(String error) {
                        getWaitingDialog().dismissDialog();
                        // The toast and finish run on the UI thread through runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                QDUtil.showToast(context, R.string.send_failed);
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onSuccess(Object response) {
                        getWaitingDialog().dismissDialog();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                QDUtil.showToast(context, R.string.send_success);
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                    }
                };

                if (isGroup) {
                    QDClient.getInstance().sendGMessage(message, sendCallBack);
                } else {
                    QDClient.getInstance().sendMessage(message, sendCallBack);
                }
            }

        };
        QDClient.getInstance().getFileManager().uploadMsgFile(message.getMsgId(), file, params, callBack);
    }

    /**
     * Same flow as uploadFile, with two differences: the duration is sent as an extra parameter,
     * and the thumbnail at getThumbPath is uploaded with the video. This method does not show the
     * waiting dialog; sendUriMessage shows it before calling here.
     */
    public void uploadVideo(QDMessage message, long length, boolean isGroup) {
        File file = new File(message.getFilePath());
        Map<String, String> params = new HashMap<>();
        params.put("name", file.getName());
        params.put("type", "file");
        params.put("is_thumb", "1");
        params.put("duration", String.valueOf(length));
        /**
         * 文件上传回调
         */
        QDFileCallBack callBack = new QDFileCallBack<QDFileBody>() {

            @Override
            public void onUploadFailed(String cid) {
                getWaitingDialog().dismissDialog();
                message.setFileStatus(2);
                QDMessageDao.getInstance().updateMessage(message);
                QDUtil.showToast(context, R.string.file_upload_failed);
            }

            @Override
            public void onUploading(String cid, int progress) {
            }

            @Override
            public void onUploadSuccess(QDFileBody file) {
                message.setFileStatus(1);
                file.setOrgId(QDUtil.getOwnOrgId());
                message.setFileInfo(file.toString());
                QDMessageDao.getInstance().updateMessage(message);
                QDResultCallBack sendCallBack = new QDResultCallBack() {
                    @Override
                    public void onError(String error) {
                        getWaitingDialog().dismissDialog();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                QDUtil.showToast(context, R.string.send_failed);
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onSuccess(Object response) {
                        getWaitingDialog().dismissDialog();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                QDUtil.showToast(context, R.string.send_success);
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                    }
                };

                if (isGroup) {
                    QDClient.getInstance().sendGMessage(message, sendCallBack);
                } else {
                    QDClient.getInstance().sendMessage(message, sendCallBack);
                }
            }

        };
        QDClient.getInstance().getFileManager().uploadVideoFile(message.getMsgId(), new File(message.getThumbPath()), file, params, callBack);
    }

    public void sendUriMessage(Uri uri, String mimeType, String sessionId, String sessionName, String sessionIcon, boolean isGroup) {
        // A URI that cannot be resolved to a file path is rejected with a toast before any message
        // is created.
        String path = UriUtils.getFileAbsolutePath(context, uri);
        if (TextUtils.isEmpty(path)) {
            QDUtil.showToast(context, R.string.not_support);
            return;
        }

        File file = new File(path);
        // The subject array needs at least four entries: index 0 is used for images, 2 for files
        // and 3 for videos.
        String[] subjects = getResources().getStringArray(R.array.chat_msg_subject);
        // mimeType is matched by substring, so it must not be null. Example: "video/mp4" takes the
        // video path, "image/png" the image path, and "application/pdf" falls through to the file
        // path.
        if (mimeType.contains("video")) {
            getWaitingDialog().showDialog();
            String fileMimeType = AppUtil.createVideoThumbnail(file.getName(), path);
            // The duration helper's result is multiplied by 1000, so a result of 12 becomes 12000
            // in both the message and the upload's "duration" parameter.
            long length = AppUtil.getAudioDuration(path) * 1000;/*视频时长*/
            QDMessage videoMessage;
            if (isGroup) {
                videoMessage = QDClient.getInstance().createGVideoMessage(sessionId, sessionName, subjects[3], path, fileMimeType, length);
            } else {
                videoMessage = QDClient.getInstance().createVideoMessage(sessionId, sessionName, subjects[3], path, fileMimeType, length);
            }
            uploadVideo(videoMessage, length, isGroup);
        } else if (mimeType.contains("image")) {
            QDMessage imageMessage;
            if (isGroup) {
                imageMessage = QDClient.getInstance().createGFileMessage(sessionId, sessionName, "image", subjects[0], path);
            } else {
                imageMessage = QDClient.getInstance().createFileMessage(sessionId, sessionName, "image", subjects[0], path);
            }
            compressImage(imageMessage, path, isGroup);
        } else {
            QDMessage fileMessage;
            if (isGroup) {
                fileMessage = QDClient.getInstance().createGFileMessage(sessionId, sessionName, "file", subjects[2], path);
            } else {
                fileMessage = QDClient.getInstance().createFileMessage(sessionId, sessionName, "file", subjects[2], path);
            }
            uploadFile(fileMessage, isGroup);
        }
        // The session icon is stored right away, while the upload is still running.
        if (!TextUtils.isEmpty(sessionIcon)) {
            QDSessionDao.getInstance().updateSessionIcon(sessionId, sessionIcon);
        }
    }

    /**
     * The image is compressed into StoragePaths.imageDir. On success the message points to the
     * compressed copy; on error the original path is kept. Either way uploadFile runs, and it does
     * not reopen the dialog shown here.
     */
    private void compressImage(QDMessage message, String imagePath, boolean isGroup) {
        getWaitingDialog().showDialog();
        PhotoHelper.compressImage(context, imagePath, StoragePaths.imageDir, new FileCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(File file) {
                message.setFilePath(file.getPath());
                uploadFile(message, isGroup);
            }

            @Override
            public void onError(Throwable e) {
                uploadFile(message, isGroup);
            }
        });
    }

    /**
     * On confirm, the message is forwarded to each contact in turn as a one-to-one chat, and the
     * waiting text is updated, for example "2" of "5". Contacts that QDUserDao knows are checked
     * with canMessageByGrade. The first one that fails shows a toast and ends the loop, so
     * contacts before it have already been sent. Each forward passes shouldFinished false, so the
     * activity finishes once after the loop instead of once per callback.
     */
    public void showForwardDialog(QDMessage forwardMessage, List<QDContact> list) {
        getWarnDialog().setShowCancel(true);
        getWarnDialog().setContent(R.string.is_forward_message);
        getWarnDialog().setConfirmListener(new QDWarnDialog.DeleteConfirmListener() {
            @Override
            public void onSure() {
                getWaitingDialog().setMessage(getString(R.string.sending_message_list, "1", String.valueOf(list.size())));
                getWaitingDialog().showDialog();
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    if (i != 0) {
                        getWaitingDialog().setMessage(getString(R.string.sending_message_list, String.valueOf(i + 1), String.valueOf(list.size())));
                    }
                    QDContact contact = list.get(i);
                    QDUser user = QDUserDao.getInstance().getUserById(contact.getId());
                    if (user != null) {
                        boolean flag = AppUtil.canMessageByGrade(user.getId(), user.getSecLevel(), user.getDeptInfo());
                        if (!flag) {
                            QDUtil.showToast(context, R.string.user_detail_no_permission_chat);
                            return;
                        }
                    }
                    forwardMessage(contact.getId(), contact.getName(), contact.getIcon(), false, forwardMessage, false);
                }
                getWaitingDialog().dismissDialog();
                setResult(RESULT_OK);
                finish();
            }
        });
        getWarnDialog().showDialog();
    }

    /**
     * The grade check runs only when QDUserDao finds a user for sessionId. The forward uses the
     * default form, which finishes the activity once the send succeeds.
     */
    public void showForwardDialog(QDMessage message, String sessionId, String sessionName, String sessionIcon, boolean isGroup) {
        getWarnDialog().setShowCancel(true);
        getWarnDialog().setContent(R.string.is_forward_message);
        getWarnDialog().setConfirmListener(new QDWarnDialog.DeleteConfirmListener() {
            @Override
            public void onSure() {
                QDUser user = QDUserDao.getInstance().getUserById(sessionId);
                if (user != null) {
                    boolean flag = AppUtil.canMessageByGrade(sessionId, user.getSecLevel(), user.getDeptInfo());
                    if (!flag) {
                        QDUtil.showToast(context, R.string.user_detail_no_permission_chat);
                        return;
                    }
                }
                forwardMessage(sessionId, sessionName, sessionIcon, isGroup, message);
            }
        });
        getWarnDialog().showDialog();
    }

    /**
     * After confirmation and the same grade check, the image at path is sent as an image file
     * message. uploadFile shows progress and finishes the activity after the send.
     */
    public void showShareDialog(final String path, final String sessionId, final String sessionName, final String sessionIcon, final boolean isGroup) {
        getWarnDialog().setShowCancel(true);
        getWarnDialog().setContent(R.string.is_share);
        getWarnDialog().setConfirmListener(new QDWarnDialog.DeleteConfirmListener() {
            @Override
            public void onSure() {
                QDUser user = QDUserDao.getInstance().getUserById(sessionId);
                if (user != null) {
                    boolean flag = AppUtil.canMessageByGrade(sessionId, user.getSecLevel(), user.getDeptInfo());
                    if (!flag) {
                        QDUtil.showToast(context, R.string.user_detail_no_permission_chat);
                        return;
                    }
                }

                QDMessage message;
                if (isGroup) {
                    message = QDClient.getInstance().createGFileMessage(sessionId, sessionName, "image", "[图片]", path);
                } else {
                    message = QDClient.getInstance().createFileMessage(sessionId, sessionName, "image", "[图片]", path);
                }
                uploadFile(message, isGroup);
                if (!TextUtils.isEmpty(sessionIcon)) {
                    QDSessionDao.getInstance().updateSessionIcon(sessionId, sessionIcon);
                }
            }
        });
        getWarnDialog().showDialog();
    }

    /**
     * On confirm, this sets up the chain state: dataList, index 1 and contactIndex 0. Only the
     * first contact is grade-checked here; handler then walks the remaining contacts. list.get(0)
     * runs without a size check, so list must not be empty.
     */
    public void showForwardDialog(List<QDMessage> messages, List<QDContact> list) {
        getWarnDialog().setShowCancel(true);
        getWarnDialog().setContent(R.string.is_forward_message_list);
        getWarnDialog().setConfirmListener(new QDWarnDialog.DeleteConfirmListener() {
            @Override
            public void onSure() {
                dataList = list;
                index = 1;
                contactIndex = 0;
                QDContact contact = list.get(contactIndex);
                QDUser user = QDUserDao.getInstance().getUserById(contact.getId());
                if (user != null) {
                    boolean flag = AppUtil.canMessageByGrade(user.getId(), user.getSecLevel(), user.getDeptInfo());
                    if (!flag) {
                        QDUtil.showToast(context, R.string.user_detail_no_permission_chat);
                        return;
                    }
                }
                forwardMessageList(contact.getId(), contact.getName(), contact.getIcon(), false, messages);
            }
        });
        getWarnDialog().showDialog();
    }

    /**
     * Only index is reset here and dataList is not set. When dataList is null, handler finishes
     * the activity after this chat's last message.
     */
    public void showForwardDialog(List<QDMessage> messages, final String sessionId, final String sessionName, final String sessionIcon, final boolean isGroup) {
        getWarnDialog().setShowCancel(true);
        getWarnDialog().setContent(R.string.is_forward_message_list);
        getWarnDialog().setConfirmListener(new QDWarnDialog.DeleteConfirmListener() {
            @Override
            public void onSure() {
                QDUser user = QDUserDao.getInstance().getUserById(sessionId);
                if (user != null) {
                    boolean flag = AppUtil.canMessageByGrade(sessionId, user.getSecLevel(), user.getDeptInfo());
                    if (!flag) {
                        QDUtil.showToast(context, R.string.user_detail_no_permission_chat);
                        return;
                    }
                }
                index = 1;
                forwardMessageList(sessionId, sessionName, sessionIcon, isGroup, messages);
            }
        });
        getWarnDialog().showDialog();
    }


    /**
     * 群转发
     */
    private void forwardMessageList(String id, String name, String icon, boolean isGroup, List<QDMessage> messages) {
        getWaitingDialog().setMessage(String.format(getResources().getString(R.string.sending_message_list_with_users), String.valueOf(contactIndex + 1), String.valueOf(index), String.valueOf(messages.size())));
        getWaitingDialog().showDialog();
        QDMessage forwardMessage = QDClient.getInstance().forwardMessage(id, name, isGroup, messages.get(index - 1));
        QDResultCallBack callBack = new QDResultCallBack() {
            @Override
            public void onError(String error) {
                // Both outcomes hand control back to the handler, which decides whether to send
                // the next message or move to the next chat.
                index++;
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("chatId", id);
                bundle.putString("chatName", name);
                bundle.putString("chatAvatar", icon);
                bundle.putBoolean("isGroup", isGroup);
                message.obj = messages;
                message.setData(bundle);
                handler.sendMessage(message);
            }

            @Override
            public void onSuccess(Object response) {
                // index moves before the handler runs, so the handler sees the number of messages
                // already tried plus one.
                index++;
                // A group reply supplies the create date, and a direct reply supplies the cid and
                // send date; any other response only marks status 1. Only a successful send is
                // posted on the default EventBus; the error path skips it.
                if (response instanceof QDResponseGMSG) {
                    QDResponseGMSG gmsg = (QDResponseGMSG) response;
                    forwardMessage.setCreateTime(gmsg.getCreateDate());
                    forwardMessage.setMsgNum(gmsg.getMsgNum());
                    forwardMessage.setStatus(1);
                } else if (response instanceof QDResponseMSG) {
                    QDResponseMSG msg = (QDResponseMSG) response;
                    forwardMessage.setCid(msg.getCid());
                    forwardMessage.setCreateTime(msg.getSendDate());
                    forwardMessage.setMsgNum(msg.getMsgNum());
                    forwardMessage.setStatus(1);
                } else {
                    forwardMessage.setStatus(1);
                }
                EventBus.getDefault().post(forwardMessage);
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("chatId", id);
                bundle.putString("chatName", name);
                bundle.putString("chatAvatar", icon);
                bundle.putBoolean("isGroup", isGroup);
                message.setData(bundle);
                message.obj = messages;
                handler.sendMessage(message);
            }
        };
        if (isGroup) {
            QDClient.getInstance().sendGMessage(forwardMessage, callBack);
        } else {
            QDClient.getInstance().sendMessage(forwardMessage, callBack);
        }
    }

    /**
     * 远程预览文件
     */
    public void remotePreviewFile(final String cid) {
        // The fetch runs on a background thread, and the dialog is dismissed and the result parsed
        // back on the UI thread. A null or empty result does nothing. Otherwise the JSON must
        // contain data.wpsUrl, and that URL is opened.
        getWaitingDialog().showDialog();
        new AsyncTask<Void, Void, String>() {

            @Override
            public String doInBackground(Void... params) {
                return RemoteFileFetcher.fetch(cid);
            }

            @Override
            public void onPostExecute(String json) {
                super.onPostExecute(json);
                getWaitingDialog().dismissDialog();
                if (!TextUtils.isEmpty(json)) {
                    JsonObject object = QDGson.getGson().fromJson(json, JsonObject.class);
                    String wpsUrl = object.get("data").getAsJsonObject().get("wpsUrl").getAsString();
                    AppUtil.openUrl(context, wpsUrl);
                }
            }
        }.execute();

    }

    /**
     * Builds a custom message in the client's JSON shape: the receivers list serialized as "to", a
     * reading-reminder subject, the message text and the sender's avatar. The extdata object (type
     * "grouppoptip" plus group, message and content details) is converted to a string, passed
     * through QDUtil.encoderString, and then sent through QDClient.sendMuserMsg.
     */
    public void sendMuserMsg(List<Map<String, String>> receivers, QDMessage unreadMessage) {
        JsonObject msg = new JsonObject();
        msg.add("to", QDGson.getGson().toJsonTree(receivers));
        msg.addProperty("type", "custom");
        msg.addProperty("subject", getString(R.string.message_reading_reminder));
        msg.addProperty("format", "");
        msg.addProperty("text", unreadMessage.getText());
        msg.addProperty("avatar", QDLoginInfo.getInstance().getUserIcon());
        /**
         * 拓展字段
         */
        JsonObject extdata = new JsonObject();
        extdata.addProperty("type", "grouppoptip");
        extdata.addProperty("style", "");
        /**
         * 拓展数据
         */
        JsonObject data = new JsonObject();
        data.addProperty("groupid", unreadMessage.getGroupId());
        data.addProperty("groupname", unreadMessage.getGroupName());
        data.addProperty("msgid", unreadMessage.getMsgId());
        data.addProperty("msgtype", unreadMessage.getType());
        // The content defaults to the subject. Text messages use their emoji-converted text
        // instead, and file messages append the file name to the subject. Example: subject S and
        // file "a.pdf" give "Sa.pdf".
        String content = unreadMessage.getSubject();
        if (unreadMessage.getType().equalsIgnoreCase("text")) {
            content = EmojiHelper.getInstance().convertText(unreadMessage.getText());
        } else if (unreadMessage.getType().equalsIgnoreCase("file")) {
            if (!TextUtils.isEmpty(unreadMessage.getFileInfo())) {
                QDFileBody fileBody = QDGson.getGson().fromJson(unreadMessage.getFileInfo(), QDFileBody.class);
                content += fileBody.getName();
            }
        }
        data.addProperty("content", content);
        data.addProperty("date", unreadMessage.getCreateTime());
        extdata.add("data", data);

        msg.addProperty("extdata", QDUtil.encoderString(extdata.toString()));
        msg.add("file", new JsonObject());
        QDClient.getInstance().sendMuserMsg(msg.toString());
    }

    /**
     * The creator toggles the whole task's status: 0 becomes 1, and any other value becomes 0, for
     * example 2 becomes 0. For anyone else, a task with status 1, or a call with isUser false,
     * does nothing; otherwise the user's own entry in the assignee list is found and its deal
     * status toggled the same way. Either success posts a TaskUpdateEvent, and a new status of 1
     * also sets QDSDKConfig's new-deal-message flag.
     */
    public void updateTask(final QDTask task, boolean isUser) {
        final int status = task.getStatus();
        boolean isCreator = task.getCreator().getId().equalsIgnoreCase(QDLoginInfo.getInstance().getUserId());
        if (isCreator) {
            final int finalStatus = status == 0 ? 1 : 0;
            getWaitingDialog().showDialog();
            QDClient.getInstance().getWorkManager().setTaskStatus(task.getId(), status == 0 ? 1 : 0, new QDResultCallBack() {
                @Override
                public void onError(String error) {
                    getWaitingDialog().dismissDialog();
                    QDUtil.showToast(context, error);

                }

                @Override
                public void onSuccess(Object response) {
                    getWaitingDialog().dismissDialog();
                    if (finalStatus == 1) {
                        QDSDKConfig.getInstance().setConfigNewDealMsg(true);
                    }
                    task.setStatus(finalStatus);
                    EventBus.getDefault().post(new TaskUpdateEvent(task));
                }
            });
        } else {
            if (status == 1) {
                return;
            } else {
                if (isUser) {
                    // If the loop finds no matching entry, these defaults stay at 0.
                    int dealStatus = 0;
                    List<QDTask.Bean> assign = task.getAssign();
                    int index = 0;
                    for (int i = 0; i < assign.size(); i++) {
                        QDTask.Bean item = assign.get(i);
                        if (item.getId().equalsIgnoreCase(QDLoginInfo.getInstance().getUserId())) {
                            dealStatus = item.getStatus();
                            index = i;
                            break;
                        }
                    }
                    final int finalStatus = dealStatus == 0 ? 1 : 0;
                    getWaitingDialog().showDialog();
                    final int finalIndex = index;
                    QDClient.getInstance().getWorkManager().setTaskDealStatus(task.getId(), dealStatus == 0 ? 1 : 0, new QDResultCallBack() {
                        @Override
                        public void onError(String error) {
                            getWaitingDialog().dismissDialog();
                            QDUtil.showToast(context, error);
                        }

                        @Override
                        public void onSuccess(Object response) {
                            getWaitingDialog().dismissDialog();
                            if (finalStatus == 1) {
                                QDSDKConfig.getInstance().setConfigNewDealMsg(true);
                            }
                            QDTask.Bean item = assign.get(finalIndex);
                            item.setStatus(finalStatus);
                            // Removing and re-adding at the same index keeps the updated entry at
                            // its original position in the list.
                            assign.remove(finalIndex);
                            assign.add(finalIndex, item);
                            task.setAssign(assign);
                            EventBus.getDefault().post(new TaskUpdateEvent(task));
                        }
                    });
                } else {
                    return;
                }
            }
        }
    }


    /**
     * 单条转发的发送回调
     */
    private class ForwardCallback implements QDResultCallBack {

        /**
         * The forwarded copy of the message, whose fields are filled in from the server reply on
         * success.
         */
        private final QDMessage message;

        /**
         * False during the multi-contact loop in showForwardDialog(QDMessage, List), so the
         * activity is not finished after each contact.
         */
        private final boolean shouldFinished;

        public ForwardCallback(QDMessage message, boolean shouldFinished) {
            this.message = message;
            this.shouldFinished = shouldFinished;
        }

        @Override
        public void onError(String error) {
            runOnUiThread(new ForwardFailedTask());
        }

        @Override
        public void onSuccess(Object response) {
            runOnUiThread(new ForwardSuccessTask(response));
        }

        /**
         * A failure only shows a toast; the activity stays open even when shouldFinished is true.
         */
        private class ForwardFailedTask implements Runnable {

            @Override
            public void run() {
                QDUtil.showToast(context, R.string.forward_failed);
            }

        }

        /**
         * Fills in the reply fields the same way as forwardMessageList's success path, posts the
         * message on the default EventBus, and finishes with RESULT_OK when requested.
         */
        private class ForwardSuccessTask implements Runnable {

            private final Object response;

            public ForwardSuccessTask(Object response) {
                this.response = response;
            }

            @Override
            public void run() {
                QDUtil.showToast(context, R.string.forward_success);
                if (response instanceof QDResponseGMSG) {
                    QDResponseGMSG gmsg = (QDResponseGMSG) response;
                    message.setCreateTime(gmsg.getCreateDate());
                    message.setMsgNum(gmsg.getMsgNum());
                    message.setStatus(1);
                } else if (response instanceof QDResponseMSG) {
                    QDResponseMSG msg = (QDResponseMSG) response;
                    message.setCid(msg.getCid());
                    message.setCreateTime(msg.getSendDate());
                    message.setMsgNum(msg.getMsgNum());
                    message.setStatus(1);
                } else {
                    message.setStatus(1);
                }
                EventBus.getDefault().post(message);
                if (shouldFinished) {
                    setResult(RESULT_OK);
                    finish();
                }
            }

        }

    }




}
