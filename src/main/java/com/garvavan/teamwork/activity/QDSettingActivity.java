/*
 * Builds the settings screen: initView binds each row, then one init method per row sets its title
 * and either a switch tied to a QDSDKConfig flag or an arrow that opens another screen through
 * onClick. The clear-cache and clear-history rows share one warning dialog. onClick sets
 * clearingCache before showing that dialog, and the dialog's sure listener reads the flag to run
 * clearCache or clearChatHistory. The cache size is the sum of three folders: the Glide cache,
 * TbsReaderTemp and a per-user folder. It is shown once storage access is granted and shown again
 * when the permission settings page returns. checkUpdate compares the packver value in the login
 * config with the installed version name.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.eldanix.base.QDClient;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.config.QDSDKConfig;
import com.eldanix.base.database.QDMessageDao;
import com.eldanix.base.database.QDSessionDao;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.view.QDWarnDialog;
import com.garvavan.teamwork.widget.QDUpgrade;

import java.io.File;

import unnamed.AppUtil;
import com.yanzhenjie.permission.AndPermission;
import com.google.gson.JsonObject;
import com.yanzhenjie.permission.runtime.Permission;
import unnamed.PermissionHelper;
import unnamed.SettingItemHolder;
import unnamed.StoragePaths;

/**
 * 设置主页Activity
 */
public class QDSettingActivity extends QDBaseActivity implements View.OnClickListener {
    public View accountView;
    public View voiceView;
    public View vibrateView;
    public View disturbView;
    public View earphoneView;
    public View appMergeView;
    public View chatGroupingView;
    public View blackListView;
    public View typefaceView;
    public View clearCacheView;
    public View clearChatHistoryView;
    public View checkUpdateView;
    public View aboutView;
    public Button logOutButton;
    /**
     * Set from the clear-cache row's value text in initClearCache. It stays null until then, so
     * clearCache and refreshCacheSize must only run after initClearCache.
     */
    public TextView cacheSizeText;
    /**
     * Loaded in initView and shown as the waiting text by logOut.
     */
    public String logOutTip;
    /**true时清除缓存，false时清空聊天记录*/
    public boolean clearingCache;
    /**
     * One listener serves both dangerous actions, because the warning dialog is shared. Which
     * action runs depends only on clearingCache at the moment the user confirms.
     */
    public QDWarnDialog.DeleteConfirmListener warnDialogListener = new QDWarnDialog.DeleteConfirmListener() {
        @Override
        public void onSure() {
            if (clearingCache) {
                clearCache();
            } else {
                clearChatHistory();
            }
        }
    };

    /**
     * 清理缓存文件夹，需要存储权限
     */
    public final void clearCache() {
        // Without storage permission the method returns silently: no waiting dialog, no toast,
        // nothing deleted.
        if (!AndPermission.hasPermissions(context, Permission.Group.STORAGE)) {
            return;
        }
        getWaitingDialog().showWaiting();
        String videoTempPath = Environment.getExternalStorageDirectory() + File.separator + "TbsReaderTemp" + File.separator;
        String glideCachePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "GlideCache" + File.separator;
        // The per-user folder lives under the app's external files dir, while the other two
        // folders sit at the external storage root.
        File file = context.getExternalFilesDir("");
        String clsPath;
        // Uses "DemoChat" as the folder name when StoragePaths has no app dir name (null or
        // empty).
        if (TextUtils.isEmpty(StoragePaths.getInstance().getAppDirName())) {
            clsPath = file.getPath() + File.separator + "DemoChat" + File.separator;
        } else {
            clsPath = file.getPath() + File.separator + StoragePaths.getInstance().getAppDirName() + File.separator;
        }
        // The per-user folder is named userId_ssid. For example, user "42" with ssid "7" and no
        // app dir name gives <files>/DemoChat/42_7/. This path logic is the same as in
        // refreshCacheSize, and the two must stay in step.
        String rootPath = clsPath + QDLoginInfo.getInstance().getUserId() + "_" + QDLoginInfo.getInstance().getSsid() +
                File.separator;

        File userPathRoot = new File(rootPath);
        File glideLocation = new File(glideCachePath);
        File videoTempCache = new File(videoTempPath);
        StoragePaths.getInstance().deleteDir(glideCachePath);
        StoragePaths.getInstance().deleteDir(rootPath);
        StoragePaths.getInstance().deleteDir(videoTempPath);
        // The size is measured after the deletes, so the label shows whatever is left. A folder
        // that was fully removed adds 0 because exists() is false.
        long size = 0;
        if (glideLocation.exists()) {
            size += AppUtil.getFolderSize(glideLocation);
        }
        if (userPathRoot.exists()) {
            size += AppUtil.getFolderSize(userPathRoot);
        }
        if (videoTempCache.exists()) {
            size += AppUtil.getFolderSize(videoTempCache);
        }
        cacheSizeText.setText(AppUtil.formatFileSize(size));
        getWaitingDialog().hideWaiting();
        QDUtil.showToast(context, R.string.clear_success);
    }

    /**
     * 清空聊天历史
     */
    public final void clearChatHistory() {
        // Both tables are dropped within this one call, so the waiting dialog is shown and hidden
        // around synchronous work.
        getWaitingDialog().showWaiting();
        QDMessageDao.getInstance().deleteTable();
        QDSessionDao.getInstance().deleteTable();
        getWaitingDialog().hideWaiting();
        QDUtil.showToast(context, R.string.clear_success);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 结果码为取消时
        if (resultCode == RESULT_CANCELED){
            // Only a cancelled result with request code 147 refreshes the size. 147 is the code
            // initClearCache passes to the permission settings dialog. A settings page that sets
            // no result comes back as RESULT_CANCELED.
            switch (requestCode) {
                //从权限设置页返回后刷新缓存大小
                case 147:
                    refreshCacheSize();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            //账号与安全
            case R.id.view_account:
                intent = new Intent(context, QDAccountSecurityActivity.class);
                startActivity(intent);
                break;
            //危险操作:清除缓存
            case R.id.view_clear_cache:
                // The flag must be set before the dialog is shown, because warnDialogListener
                // reads it when the user confirms.
                clearingCache = true;
                getWarnDialog().setContentRes(R.string.warn_clear_cache);
                getWarnDialog().showDialog();
                break;
            //危险操作:清空聊天记录
            case R.id.view_clear_chat_history:
                clearingCache = false;
                getWarnDialog().setContentRes(R.string.warn_clear_chat_history);
                getWarnDialog().showDialog();
                break;
            //检查更新
            case R.id.view_check_update:
                checkUpdate();
                break;
            //退出当前登录用户
            case R.id.btn_out:
                logOut();
                break;
            //黑名单列表
            case R.id.view_black:
                intent = new Intent(context, QDBlackListActivity.class);
                startActivity(intent);
                break;
            // Only ids given a listener in initView reach this switch. Switch rows have their own
            // change listeners, and an unmatched id does nothing.
            case R.id.view_typeface:
                intent = new Intent(context, QDTypefaceSettingActivity.class);
                startActivity(intent);
                break;
            case R.id.view_about:
                intent = new Intent(context, QDAboutActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initView must run before the init methods below, because they wrap the views it stores
        // in fields.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        //初始化界面
        initView();
        //监听返回按钮
        initTitleView();
        //设置标题
        tvTitleBack.setText(R.string.str_setting);
        //初始化警告弹窗
        getWarnDialog().setShowCancel(true);
        // The dialog is configured once here. Its content text is swapped in onClick for each
        // action.
        getWarnDialog().setSureListener(warnDialogListener);

        //账号与安全
        initAccount();
        //声音
        initVoice();
        //震动
        initVibrate();
        //消息免打扰
        initMsgDisturb();
        //耳机模式
        initEarphone();
        //启用微应用聚合
        initAppMerge();
        //启用聊天分组
        initChatGrouping();
        //黑名单列表
        initBlackList();
        //字体设置
        initTypeface();
        //缓存处理
        initClearCache();
        //清除历史聊天
        initClearChatHistory();
        //检查更新
        initCheckUpdate();
        //关于我们
        initAbout();
    }

    @Override
    public void onPause() {
        super.onPause();
        //关闭等待框
        if (getWaitingDialog() != null) {
            // Hides a waiting dialog left open by logOut or checkUpdate when the screen leaves the
            // foreground.
            getWaitingDialog().hideWaiting();
        }
    }

    public final void initView() {
        accountView = findViewById(R.id.view_account);
        voiceView = findViewById(R.id.view_voice);
        vibrateView = findViewById(R.id.view_vibrate);
        disturbView = findViewById(R.id.view_disturb);
        earphoneView = findViewById(R.id.view_earphone);
        appMergeView = findViewById(R.id.view_app_merge);
        chatGroupingView = findViewById(R.id.view_chat_grouping);
        blackListView = findViewById(R.id.view_black);
        typefaceView = findViewById(R.id.view_typeface);
        logOutButton = (Button) findViewById(R.id.btn_out);
        clearCacheView = findViewById(R.id.view_clear_cache);
        clearChatHistoryView = findViewById(R.id.view_clear_chat_history);
        checkUpdateView = findViewById(R.id.view_check_update);
        aboutView = findViewById(R.id.view_about);
        logOutTip = getResources().getString(R.string.login_out_tip);

        // Only these eight rows get click handling. The voice, vibrate, disturb, earphone, merge
        // and grouping rows react through their switches instead.
        logOutButton.setOnClickListener(this);
        accountView.setOnClickListener(this);
        blackListView.setOnClickListener(this);
        clearCacheView.setOnClickListener(this);
        clearChatHistoryView.setOnClickListener(this);
        aboutView.setOnClickListener(this);
        checkUpdateView.setOnClickListener(this);
        typefaceView.setOnClickListener(this);
    }

    public final void initAppMerge() {
        SettingItemHolder holder = new SettingItemHolder(appMergeView);
        holder.titleText.setText(R.string.app_merge);
        holder.switchView.setVisibility(View.VISIBLE);
        // The switch starts from the stored flag, and every toggle writes the new value straight
        // back to QDSDKConfig.
        boolean needMerge = QDSDKConfig.getInstance().isAppMerge();
        holder.switchView.setChecked(needMerge);
        holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean needMerge) {
                QDSDKConfig.getInstance().setAppMerge(needMerge);
            }
        });
    }

    public final void initChatGrouping() {
        SettingItemHolder holder = new SettingItemHolder(chatGroupingView);
        holder.titleText.setText(R.string.chat_grouping);
        holder.switchView.setVisibility(View.VISIBLE);
        boolean needChatGrouping = QDSDKConfig.getInstance().isChatGrouping();
        holder.switchView.setChecked(needChatGrouping);
        holder.dividerView.setVisibility(View.INVISIBLE);
        holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean needChatGrouping) {
                QDSDKConfig.getInstance().setChatGrouping(needChatGrouping);
            }
        });
    }

    public final void initBlackList() {
        SettingItemHolder holder = new SettingItemHolder(blackListView);
        holder.titleText.setText(R.string.contact_black);
        holder.arrowView.setVisibility(View.VISIBLE);
        holder.dividerView.setVisibility(View.INVISIBLE);
    }

    public final void initTypeface() {
        SettingItemHolder holder = new SettingItemHolder(typefaceView);
        holder.titleText.setText(R.string.typeface_setting);
        holder.arrowView.setVisibility(View.VISIBLE);
        holder.dividerView.setVisibility(View.INVISIBLE);
    }

    public final void initAccount() {
        SettingItemHolder holder = new SettingItemHolder(accountView);
        holder.titleText.setText(R.string.account_safe);
        holder.arrowView.setVisibility(View.VISIBLE);
        holder.dividerView.setVisibility(View.INVISIBLE);
    }

    public final void initEarphone() {
        SettingItemHolder holder = new SettingItemHolder(earphoneView);
        holder.titleText.setText(R.string.earphone_mode);
        holder.switchView.setVisibility(View.VISIBLE);
        // Earphone mode is stored as the hook flag.
        boolean isEarphoneMode = QDSDKConfig.getInstance().isHaveHook();
        holder.switchView.setChecked(isEarphoneMode);
        holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isEarphoneMode) {
                QDSDKConfig.getInstance().setConfigHook(isEarphoneMode);
                // The same flag is also applied at once to the speaker mode, not only saved.
                AppUtil.setSpeakerMode(context, isEarphoneMode);
            }
        });
    }

    public final void initCheckUpdate() {
        SettingItemHolder holder = new SettingItemHolder(checkUpdateView);
        holder.titleText.setText(R.string.check_update);
        holder.arrowView.setVisibility(View.VISIBLE);
        holder.dividerView.setVisibility(View.INVISIBLE);
    }

    public final void initAbout() {
        SettingItemHolder holder = new SettingItemHolder(aboutView);
        holder.titleText.setText(R.string.str_about);
        holder.arrowView.setVisibility(View.VISIBLE);
        holder.dividerView.setVisibility(View.INVISIBLE);
        // Fills the current_version format string with the installed version name.
        holder.valueText.setText(getResources().getString(R.string.current_version, AppUtil.getVersionName(context)));
    }

    public final void initMsgDisturb() {
        SettingItemHolder holder = new SettingItemHolder(disturbView);
        holder.titleText.setText(R.string.msg_disturb);
        holder.switchView.setVisibility(View.VISIBLE);
        holder.dividerView.setVisibility(View.INVISIBLE);
        boolean haveMute = QDSDKConfig.getInstance().isHaveMute();
        holder.switchView.setChecked(haveMute);
        holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean haveMute) {
                QDSDKConfig.getInstance().setConfigMute(haveMute);
            }
        });
    }

    public final void initVoice() {
        SettingItemHolder holder = new SettingItemHolder(voiceView);
        holder.titleText.setText(R.string.setting_voice);
        holder.switchView.setVisibility(View.VISIBLE);
        boolean haveSound = QDSDKConfig.getInstance().isHaveSound();
        holder.switchView.setChecked(haveSound);
        holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean haveSound) {
                QDSDKConfig.getInstance().setConfigSound(haveSound);
            }
        });
    }

    public final void initVibrate() {
        SettingItemHolder holder = new SettingItemHolder(vibrateView);
        holder.titleText.setText(R.string.str_vibrate);
        holder.switchView.setVisibility(View.VISIBLE);
        boolean haveVibrate = QDSDKConfig.getInstance().isHaveVibrate();
        holder.switchView.setChecked(haveVibrate);
        holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean haveVibrate) {
                QDSDKConfig.getInstance().setConfigVibrate(haveVibrate);
            }
        });
    }

    public final void initClearCache() {
        SettingItemHolder holder = new SettingItemHolder(clearCacheView);
        holder.titleText.setText(R.string.clear_cache);
        holder.arrowView.setVisibility(View.VISIBLE);
        // Keeps the value text so the size can be written later, from the permission callback or
        // onActivityResult.
        cacheSizeText = holder.valueText;

        // 如果android版本大于等于11，进行特殊权限申请
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On Android 11 and newer without all-files access, this opens the access settings
            // page and returns. The runtime permission request is then skipped, so no size is
            // shown in this call.
            if (!Environment.isExternalStorageManager()) {
                PermissionHelper.openAllFilesAccessSettings(context);
                return;
            }
        }
        // On grant the size is computed right away. On denial a dialog offers the settings page
        // with request 147, whose cancelled return goes to onActivityResult.
        PermissionHelper.requestStoragePermission(context, new QDResultCallBack() {
            @Override
            public void onSuccess(Object o) {
                refreshCacheSize();
            }
            @Override
            public void onError(String s) {
                // 权限被拒绝时弹窗引导去设置，请求码147
                PermissionHelper.showPermissionSettingsDialog(context, 147, "文件存储", Permission.Group.STORAGE);
            }
        });
    }

    /**
     * Computes the same three paths as clearCache but only measures them. A folder that does not
     * exist adds nothing, so the total can be 0.
     */
    public final void refreshCacheSize() {
        String videoTempPath = Environment.getExternalStorageDirectory() + File.separator + "TbsReaderTemp" + File.separator;
        String glideCachePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "GlideCache" + File.separator;
        File file = context.getExternalFilesDir("");
        String clsPath;
        if (TextUtils.isEmpty(StoragePaths.getInstance().getAppDirName())) {
            clsPath = file.getPath() + File.separator + "DemoChat" + File.separator;
        } else {
            clsPath = file.getPath() + File.separator + StoragePaths.getInstance().getAppDirName() + File.separator;
        }
        String rootPath = clsPath + QDLoginInfo.getInstance().getUserId() + "_" + QDLoginInfo.getInstance().getSsid() +
                File.separator;

        File userPathRoot = new File(rootPath);
        File glideLocation = new File(glideCachePath);
        File videoTempCache = new File(videoTempPath);
        long size = 0;
        if (glideLocation.exists()) {
            size += AppUtil.getFolderSize(glideLocation);
        }
        if (userPathRoot.exists()) {
            size += AppUtil.getFolderSize(userPathRoot);
        }
        if (videoTempCache.exists()) {
            size += AppUtil.getFolderSize(videoTempCache);
        }
        cacheSizeText.setText(AppUtil.formatFileSize(size));
    }

    public final void initClearChatHistory() {
        SettingItemHolder holder = new SettingItemHolder(clearChatHistoryView);
        holder.titleText.setText(R.string.clear_all_chat_history);
        holder.arrowView.setVisibility(View.VISIBLE);
    }

    /**
     * The waiting dialog stays up after loginOut is called. Nothing here hides it; onPause does
     * when the activity leaves the foreground.
     */
    public final void logOut() {
        getWaitingDialog().setWaitingText(logOutTip);
        getWaitingDialog().showWaiting();
        QDClient.getInstance().loginOut();
    }

    /**
     * 检查更新
     */
    public final void checkUpdate(){
        getWaitingDialog().setWaitingText(getResources().getString(R.string.checking_update));
        getWaitingDialog().showWaiting();
        // The login config is a JSON string, and packver holds the server's package version.
        String config = QDLoginInfo.getInstance().getConfig();
        JsonObject jsonObject = QDGson.getGson().fromJson(config, JsonObject.class);
        // Stays false when packver is missing or empty, when it has characters other than digits
        // and dots, or when it is not newer than the local version.
        boolean haveUpdate = false;
        if (jsonObject.has("packver")) {
            String version = jsonObject.get("packver").getAsString();
            if (!TextUtils.isEmpty(version)) {
                // Versions are compared part by part as numbers. For example, a server "1.10" is
                // newer than a local "1.9", so the upgrade dialog is shown. A part beyond long
                // range makes Long.parseLong throw NumberFormatException.
                if (TextUtils.isDigitsOnly(version.replace(".", ""))
                    && QDUpgrade.compareVersions(version, AppUtil.getVersionName(context)) > 0) {
                    haveUpdate = true;
                }
            }
        }
        // The waiting dialog is hidden before either outcome is shown, so it never overlaps the
        // upgrade flow or the toast.
        getWaitingDialog().hideWaiting();
        if (haveUpdate) {
            // QDUpgrade fetches and presents the upgrade details itself; this screen only decides
            // that one exists.
            new QDUpgrade(context).fetchUpgradeInfo();
        } else {
            QDUtil.showToast(context, R.string.latest_version);
        }
    }
}
