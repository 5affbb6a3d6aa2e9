package com.eldanix.base.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.eldanix.base.database.QDMessageDao;
import com.eldanix.base.database.QDSessionDao;
import com.eldanix.base.model.QDLoginInfo;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class QDUtil {
    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * A new message id.
     */
    public static String newGuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * The wire form of extdata and collection data: Base64 of the UTF-8 text.
     */
    public static String encoderString(String str) {
        return Base64.encodeToString(str.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decodeString(String str) {
        return new String(Base64.decode(str, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    /**
     * The first department id of the own department info ("deptId,name/...|deptId,...").
     */
    public static String getOwnOrgId() {
        String info = QDLoginInfo.getInstance().getOwnDeptInfo();
        if (TextUtils.isEmpty(info)) {
            return "";
        }
        return info.split("\\|")[0].split("/")[0].split(",")[0];
    }

    /**
     * The push service of this phone: 1 HMS (Huawei, Honor), 2 MiPush (Xiaomi), 0 none.
     */
    public static int getPushType() {
        String maker = Build.MANUFACTURER.toLowerCase();
        if (maker.contains("huawei") || maker.contains("honor")) {
            return 1;
        }
        if (maker.contains("xiaomi")) {
            return 2;
        }
        return 0;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Removes a group's conversation entry and its local messages (after quitting or dissolving).
     */
    public static void deleteGroupSessionAndMessage(String groupId) {
        QDSessionDao.getInstance().deleteSessionById(groupId);
        QDMessageDao.getInstance().deleteMessageByGroupId(groupId);
    }
}
