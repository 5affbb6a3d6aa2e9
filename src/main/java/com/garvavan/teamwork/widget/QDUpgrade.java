/*
 * Checks the server's package version after login and, when it is newer than the installed app,
 * shows an upgrade dialog whose confirm button downloads the package. checkUpgrade reads packver
 * from the stored login config and records its digit code so the same server version is checked
 * only once. It then compares that version segment by segment with the installed versionName. A
 * newer version leads to fetchUpgradeInfo, which stores filePath and packVersion from the server
 * reply and opens the dialog; upgradeListener reads those two fields when the user confirms.
 */
package com.garvavan.teamwork.widget;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.eldanix.base.QDClient;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.utils.DownloadUtils;
import com.garvavan.teamwork.view.QDUpgradeDialog;
import com.garvavan.teamwork.view.QDWarnDialog;

import unnamed.AppUtil;
import com.google.gson.JsonObject;

public class QDUpgrade {
    public Context context;
    // 文件下载地址
    public String filePath;
    // 包版本信息
    public String packVersion;
    public QDWarnDialog warnDialog;
    public QDUpgradeDialog upgradeDialog;
    /**
     * On Wi-Fi the download starts at once. On other networks the warn dialog asks first and
     * starts the same download on confirm.
     */
    public QDUpgradeDialog.UpgradeListener upgradeListener = new QDUpgradeDialog.UpgradeListener() {
        @Override
        public void onSure() {
            if (AppUtil.isWifiConnected(context)) {
                QDUtil.showToast(context, R.string.start_download_apk);
                new DownloadUtils(context).startDownload(AppUtil.toAbsoluteUrl(filePath), packVersion);
            } else {
                getWarnDialog().setShowCancel(true);
                getWarnDialog().setContent(R.string.upgrade_warn);
                // The warn dialog is created once and reused, so this listener replaces any
                // earlier one.
                getWarnDialog().setOnSureListener(new QDWarnDialog.DeleteConfirmListener() {
                    @Override
                    public void onSure() {
                        QDUtil.showToast(context, R.string.start_download_apk);
                        new DownloadUtils(context).startDownload(AppUtil.toAbsoluteUrl(filePath), packVersion);
                    }
                });
                getWarnDialog().show();
            }
        }
    };

    public QDUpgrade(Context context) {
        this.context = context;
        new Handler();
    }

    public QDWarnDialog getWarnDialog() {
        if (warnDialog == null) {
            warnDialog = new QDWarnDialog(context);
        }
        return warnDialog;
    }

    /**
     * 显示应用更新版本
     *
     * @param message     应用更新内容
     * @param forceUpdate 是否强制更新，1：强制更新[即不显示右上角的关闭图标]；2：非强行更新
     */
    public final void showUpgradeDialog(String message, int forceUpdate) {
        if (upgradeDialog == null) {
            upgradeDialog = new QDUpgradeDialog(context, upgradeListener);
        } else {
            // A reused dialog is reset before its close icon and content are set again.
            upgradeDialog.reset();
        }
        // decide whether to display the close icon based on forceUpdate
        if (forceUpdate == 1) {
            // Any other value, including the 0 used when update_type is absent, shows the close
            // icon.
            upgradeDialog.setCloseVisibility(View.GONE);
        } else {
            upgradeDialog.setCloseVisibility(View.VISIBLE);
        }
        upgradeDialog.setContent(message);
        upgradeDialog.show();
    }

    public void fetchUpgradeInfo() {
        // 获取app最新版本信息
        QDClient.getInstance().getSelfManager().getUpgradeInfo(new QDResultCallBack<JsonObject>() {
            @Override
            public void onSuccess(JsonObject result) {
                // The reply must carry file_path and desc, and also version when packVersion is
                // empty; only update_type is optional.
                filePath = result.get("file_path").getAsString();
                // 如果检测版本更新，直接获取
                if (TextUtils.isEmpty(packVersion)) {
                    // A packver already set by checkUpgrade is kept; the reply's version fills
                    // packVersion only while it is still empty.
                    packVersion = result.get("version").getAsString();
                }
                int forceUpdate;
                if (result.has("update_type")) {
                    forceUpdate = result.get("update_type").getAsInt();
                } else {
                    forceUpdate = 0;
                }
                //  显示应用更新
                showUpgradeDialog(result.get("desc").getAsString(), forceUpdate);
            }

            // Errors are dropped, so no dialog appears.
            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * 检测应用是否需要升级
     */
    public void checkUpgrade() {
        if (!QDClient.getInstance().isOnline()) {
            return;
        }
        //获取登录的服务器配置信息
        String configStr = QDLoginInfo.getInstance().getConfig();
        JsonObject configJson = QDGson.getGson().fromJson(configStr, JsonObject.class);
        if (!configJson.has("packver")) {
            return;
        }
        //获取服务器上的版本号
        packVersion = configJson.get("packver").getAsString();

        if (TextUtils.isEmpty(packVersion)) {
            return;
        }

        // For example, 2.1.0 becomes 210; any non-digit left over, as in 2.1b, ends the check.
        String versionDigits = packVersion.replace(".", "");
        if (!TextUtils.isDigitsOnly(versionDigits)) {
            return;
        }
        int serverVersionCode = Integer.valueOf(versionDigits);

        int networkVersionCode = AppUtil.getSavedVersion(context);
        // The new code is saved before the installed version is read. Each server version
        // therefore leads to at most one fetch from here, even if the fetch fails or the dialog is
        // dismissed.
        if (serverVersionCode == networkVersionCode) {   //不需要提示更新
            return;
        } else {   //需要提示更新
            AppUtil.saveVersion(context, serverVersionCode);
        }
        try {
            //获取本地的版本号
            String localVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            int localVersionCode = Integer.valueOf(localVersionName.replace(".", ""));
            //如果服务器上的版本号大于本地则提示升级
            if (compareVersions(packVersion, localVersionName) > 0) {
                fetchUpgradeInfo();
            }
        } catch (Exception e) {
            // An unknown package name, or a versionName that is not numeric once dots are removed,
            // ends the check with only a printed trace.
            e.printStackTrace();
        }
    }

    /**
     * Compares dotted versions numerically per segment, treating missing or empty segments as 0.
     * For example, 1.10 vs 1.9 gives 1, and 1.0 vs 1 gives 0. A non-numeric segment throws
     * NumberFormatException.
     */
    public static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }
}
