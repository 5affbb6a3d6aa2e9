/*
 * Static helpers for a team messaging client. Most of them read the logged-in session from
 * QDLoginInfo, whose JSON config string drives the permission bit checks, the grade comparisons,
 * the URL placeholders and the watermark. URL opening runs openUri or openUrlInFragment, then a
 * token refresh when needed, then resolveUrl, then an in-app web activity or an external viewer.
 * The grade checks (canMessageByGrade, canContactByGrade, canViewByGrade) all build
 * department-to-level maps with parseLevelMap and compare them against the configured
 * grade_cross_grade gap. The rest covers file and media copying, formatting, and small
 * SharedPreferences stores whose getters and setters must use the same file name and key to meet.
 */
package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.haibin.calendarview.Calendar;
import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDFriend;
import com.eldanix.base.bean.QDSession;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.database.QDFriendDao;
import com.eldanix.base.database.QDSessionDao;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.util.QDLog;
import com.eldanix.base.util.QDStringUtil;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.activity.QDBaseActivity;
import com.garvavan.teamwork.activity.QDFileDisplayActivity;
import com.garvavan.teamwork.activity.QDPlayMusicActivity;
import com.garvavan.teamwork.activity.QDPlayVideoActivity;
import com.garvavan.teamwork.activity.QDPreviewImgActivity;
import com.garvavan.teamwork.activity.QDWebActivity;
import com.garvavan.teamwork.fragment.QDBaseFragment;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Pattern;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.gson.JsonObject;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.install.InstallRequest;

public class AppUtil {

    public static Map<String, Long> getDurationCache() {
        return durationCache;
    }

    public static void setDurationCache(Map<String, Long> durationCache) {
        AppUtil.durationCache = durationCache;
    }

    /**
     * Process-wide map from a string key to a Long, shared through this public field and the
     * getter and setter above; the setter replaces the whole map rather than merging into it.
     */
    public static Map<String, Long> durationCache = new HashMap<String, Long>();

    /**
     * Reads the value saveSign stored under the current user id in the shared sign preferences
     * file; returns an empty string if nothing was saved for that user.
     */
    public static String getSignRecord(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.garvavan.teamwork.sign", Context.MODE_PRIVATE);
        String s = sharedPreferences.getString(QDLoginInfo.getInstance().getUserId(), "");
        return s;
    }

    /**
     * Stores id under the current user id as key, so each account on the device keeps its own
     * value in one shared file; apply() writes asynchronously.
     */
    public static void saveSign(Context context, String id) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.garvavan.teamwork.sign", Context.MODE_PRIVATE);
        if (sharedPreferences == null)
            return;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null)
            return;

        editor.putString(QDLoginInfo.getInstance().getUserId(), id);
        editor.apply();
    }

    /**
     * Unlike saveSign, the preferences file name itself carries the user id, with a fixed
     * "punchId" key inside; getPunchId must build the same file name to read it back.
     */
    public static void savePunchId(Context context, String id) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.garvavan.teamwork.punch." + QDLoginInfo.getInstance().getUserId(), Context.MODE_PRIVATE);
        if (sharedPreferences == null)
            return;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null)
            return;
        editor.putString("punchId", id);
        editor.apply();
    }

    /**
     * Asks a launcher's content provider, through its change_badge call, to show count on the app
     * icon for the given package and activity; any failure, such as the provider being absent, is
     * caught and only printed.
     */
    public static void setBadgeCount(Context context, int count) {
        try {
            Bundle localBundle = new Bundle();
            localBundle.putString("package", "com.garvavan.teamwork");
            localBundle.putString("class", "com.garvavan.teamwork.activity.QDSplashActivity");
            localBundle.putInt("badgenumber", count);
            context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, localBundle);
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }

    /**
     * Returns false only when sessionId is neither a stored session nor a friend, config bit 512
     * is set, grade bit 1 is disabled, and the own level exceeds color by more than
     * grade_cross_grade; every other path returns true.
     */
    public static boolean canAccessSession(String sessionId, String otherUserId, int color) {
        QDSession session = QDSessionDao.getInstance().getSessionById(sessionId);
        QDFriend mFriend = QDFriendDao.getInstance().getFriendByAccount(sessionId);
        boolean result = true;
        if (mFriend == null && session == null) {
            if (hasCflag(512) && isGradeAceDisabled(1)) {
                //只有好友之间不用判断权限
                int diffLevel = 0;

                String strConfig = QDLoginInfo.getInstance().getConfig();
                JsonObject jo = QDGson.getGson().fromJson(strConfig, JsonObject.class);
                // The gap arrives as a string and is converted with strToInt; when the key is
                // absent the gap stays 0, so any own level higher than color blocks access.
                if (jo.has("grade_cross_grade")) {
                    String str = jo.get("grade_cross_grade").getAsString();
                    diffLevel = QDStringUtil.strToInt(str);
                }

                Map<String, Integer> ownMap = AppUtil.parseLevelMap(QDLoginInfo.getInstance().getLevelInfo(), QDLoginInfo.getInstance().getOwnDeptInfo());
                // Outside the other's organization the own level is 99, parseLevelMap's "no level".
                int ownLevel = ownMap.containsKey(otherUserId) ? ownMap.get(otherUserId) : 99;
                int otherLevel = color;
                // Example with a gap of 1: own level 3 and color 5 passes through the first
                // branch; own level 5 and color 3 gives a difference of 2, which exceeds 1, so the
                // result is false.
                if (ownLevel < otherLevel) {
                    result = true;
                } else {
                    if (ownLevel - otherLevel > diffLevel) {
                        result = false;
                    } else {
                        result = true;
                    }
                }
            } else {
                result = true;
            }
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Tests bit i against the integer grade_disable_ace in the config JSON; an empty config or a
     * missing key yields false. Example: a value of 3 makes both isGradeAceDisabled(1) and
     * isGradeAceDisabled(2) true.
     */
    public static boolean isGradeAceDisabled(int i) {
        boolean result = false;
        String strConfig = QDLoginInfo.getInstance().getConfig();
        if (!TextUtils.isEmpty(strConfig)) {
            JsonObject jo = QDGson.getGson().fromJson(strConfig, JsonObject.class);
            if (jo.has("grade_disable_ace")) {
                int temp = jo.get("grade_disable_ace").getAsInt();
                result = (i & temp) != 0;
            }
        }
        return result;
    }

    /**
     * The imace entry holds a JSON object encoded as a string, so it is parsed a second time
     * before msg_ace is masked with i; a missing imace or msg_ace gives false.
     */
    public static boolean isMsgAceEnabled(int i) {
        boolean result = false;
        String strConfig = QDLoginInfo.getInstance().getConfig();
        if (!TextUtils.isEmpty(strConfig)) {
            JsonObject jo = QDGson.getGson().fromJson(strConfig, JsonObject.class);
            if (jo.has("imace")) {
                String strMsgAce = jo.get("imace").getAsString();
                // The nested parse must succeed here; imace has to be a string that contains a
                // JSON object, not an inline object.
                JsonObject joMsg = QDGson.getGson().fromJson(strMsgAce, JsonObject.class);

                if (joMsg.has("msg_ace")) {
                    int temp = joMsg.get("msg_ace").getAsInt();
                    result = (i & temp) != 0;
                }
            }
        }
        return result;
    }

    /**
     * Same two-level lookup as isMsgAceEnabled, masking i against the profile_edit bits inside the
     * imace string.
     */
    public static boolean isProfileEditAllowed(int i) {
        boolean result = false;
        String strConfig = QDLoginInfo.getInstance().getConfig();
        if (!TextUtils.isEmpty(strConfig)) {
            JsonObject jo = QDGson.getGson().fromJson(strConfig, JsonObject.class);
            if (jo.has("imace")) {
                String strAce = jo.get("imace").getAsString();
                JsonObject joAce = QDGson.getGson().fromJson(strAce, JsonObject.class);
                if (joAce.has("profile_edit")) {
                    int temp = joAce.get("profile_edit").getAsInt();
                    result = (i & temp) != 0;
                }
            }
        }
        return result;
    }

    /**
     * Same two-level lookup again, this time against the profile_view bits.
     */
    public static boolean isProfileViewAllowed(int i) {
        boolean result = false;
        String strConfig = QDLoginInfo.getInstance().getConfig();
        if (!TextUtils.isEmpty(strConfig)) {
            JsonObject jo = QDGson.getGson().fromJson(strConfig, JsonObject.class);
            if (jo.has("imace")) {
                String strAce = jo.get("imace").getAsString();
                JsonObject joAce = QDGson.getGson().fromJson(strAce, JsonObject.class);
                if (joAce.has("profile_view")) {
                    int temp = joAce.get("profile_view").getAsInt();
                    result = (i & temp) != 0;
                }
            }
        }
        return result;
    }

    /**
     * Opens the link without any token or scheme handling; only the placeholder substitution in
     * openWebOrBrowser applies.
     */
    public static void openLink(Context context, String webUrl, int selector) {
        openWebOrBrowser(context, webUrl, selector);
    }

    public static void openFragmentLink(Fragment fragment, String webUrl) {
        openWebForResult(fragment, webUrl);
    }

    /**
     * Resolves placeholders and starts the web activity for a result, so the outcome arrives in
     * the fragment's onActivityResult under request code 137.
     */
    public static void openWebForResult(Fragment fragment, String webUrl) {
        Intent intent = new Intent(fragment.getContext(), QDWebActivity.class);
        String url = resolveUrl(webUrl);
        intent.putExtra("webUrl", url);
        fragment.startActivityForResult(intent, 137);
    }

    public static void openUrl(final Context context, final String webUrl) {
        openUri(context, webUrl, 1);
    }

    /**
     * Dispatches on the URL form, in this order: the nativeapp: prefix launches a package, a qdim
     * prefix goes to an intent, a [token] placeholder gets a token, and anything else opens
     * directly. An empty URL does nothing. selector 2 means the external browser and any other
     * value means the in-app web view.
     */
    public static void openUri(final Context context, String webUrl, int selector) {
        if (TextUtils.isEmpty(webUrl))
            return;

        // Every "nativeapp:" occurrence is removed, and the remainder is taken as the package
        // name; for example "nativeapp:com.example.app" launches com.example.app.
        if (webUrl.startsWith("nativeapp:")) {
            launchApp(context, webUrl.replace("nativeapp:", ""));

        } else if (webUrl.startsWith("qdim")) {
            if (webUrl.equalsIgnoreCase("qdim://alipay")) {//支付宝跳转单独处理
                openAlipay(context);
            } else {
                // A custom-scheme intent can have no handler, so the start is guarded and the user
                // gets a toast instead of a crash.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
                try {
                    context.startActivity(intent);
                } catch (Exception ex) {
                    QDUtil.showToast(context, "地址不存在");
                }
            }


        } else if (webUrl.contains("[token]")) {
            long tokenTime = QDLoginInfo.getInstance().getTokenExpireTime();
            long curTime = System.currentTimeMillis();
            // If the cached token's expiry is at or before now, a new token is requested
            // asynchronously; otherwise the cached token is substituted right away and no network
            // call happens.
            if (tokenTime <= curTime) {
                openUrlWithToken(context, webUrl, selector);

            } else {
                // Every [token] occurrence is replaced; the remaining placeholders are filled
                // later by resolveUrl inside openWebOrBrowser.
                webUrl = webUrl.replace("[token]", QDLoginInfo.getInstance().getToken());

                openWebOrBrowser(context, webUrl, selector);
            }


        } else {
            openWebOrBrowser(context, webUrl, selector);
        }
    }

    /**
     * Fragment variant of openUri. It has no nativeapp: branch and no payment special case, and
     * its web pages open through openWebForResult, so results return to the fragment.
     */
    public static void openUrlInFragment(final Fragment fragment, String webUrl) {
        if (TextUtils.isEmpty(webUrl))
            return;

        if (webUrl.startsWith("qdim")) {


            // The intent carries only data and no action, so resolution relies on the URI alone; a
            // missing handler is caught and reported with a toast.
            Intent intent = new Intent();
            intent.setData(Uri.parse(webUrl));
            try {
                fragment.startActivity(intent);
            } catch (Exception ex) {
                QDUtil.showToast(fragment.getContext(), "地址不存在");
            }

        } else if (webUrl.contains("[token]")) {

            long tokenTime = QDLoginInfo.getInstance().getTokenExpireTime();
            long curTime = System.currentTimeMillis();

            if (tokenTime <= curTime) {
                openUrlWithTokenInFragment(fragment, webUrl);

            } else {
                webUrl = webUrl.replace("[token]", QDLoginInfo.getInstance().getToken());

                openFragmentLink(fragment, webUrl);
            }

        } else {
            openFragmentLink(fragment, webUrl);
        }
    }

    /**
     * Precondition: the fragment must be a QDBaseFragment, because the cast that shows the waiting
     * dialog throws otherwise. Both callbacks hide the dialog, so it closes on success and on
     * error alike.
     */
    public static void openUrlWithTokenInFragment(final Fragment fragment, final String webUrl) {

        ((QDBaseFragment) fragment).getWaitingDialog().showLoading();

        // createToken answers through the callback; the URL is opened only once the new token is
        // in hand.
        QDClient.getInstance().getSelfManager().createToken(new QDResultCallBack<String>() {
            @Override
            public void onSuccess(String token) {

                ((QDBaseFragment) fragment).getWaitingDialog().hideLoading();

                // The new token replaces every [token] occurrence before the URL goes on to
                // placeholder resolution in openFragmentLink.
                String realUrl = webUrl.replace("[token]", token);

                openFragmentLink(fragment, realUrl);
            }

            @Override
            public void onError(String err) {
                ((QDBaseFragment) fragment).getWaitingDialog().hideLoading();
                QDUtil.showToast(fragment.getContext(), R.string.get_token_error);
            }
        });
    }

    /**
     * Activity variant of openUrlWithTokenInFragment; the context must be a QDBaseActivity for the
     * dialog casts, and the selector is passed through unchanged to openLink.
     */
    public static void openUrlWithToken(final Context context, final String webUrl, final int selector) {

        ((QDBaseActivity) context).getWaitingDialog().showLoading();

        QDClient.getInstance().getSelfManager().createToken(new QDResultCallBack<String>() {
            @Override
            public void onSuccess(String token) {

                ((QDBaseActivity) context).getWaitingDialog().hideLoading();

                String realUrl = webUrl.replace("[token]", token);

                openLink(context, realUrl, selector);
            }

            @Override
            public void onError(String err) {
                ((QDBaseActivity) context).getWaitingDialog().hideLoading();
                QDUtil.showToast(context, R.string.get_token_error);
            }
        });
    }


    /**
     * Resolves placeholders and hands the URL to whichever app handles ACTION_VIEW; there is no
     * catch, so a missing handler surfaces as an exception to the caller.
     */
    public static void openInBrowser(Context context, String url) {
        Intent action = new Intent();
        action.setData(Uri.parse(AppUtil.resolveUrl(url)));
        action.setAction(Intent.ACTION_VIEW);

        context.startActivity(action);
    }

    /**
     * Routes a path or URL through openFileInApp's suffix checks with an empty title, rather than
     * through the web view.
     */
    public static void openLinkPlain(Context context, String webUrl) {
        openFileWithTitle(context, webUrl, "");
    }

    /**
     * After resolving placeholders, selector 2 builds an implicit ACTION_VIEW intent for an
     * outside browser; any other value opens QDWebActivity with the URL in the webUrl extra.
     */
    public static void openWebOrBrowser(Context context, String webUrl, int selector) {
        String url = resolveUrl(webUrl);

        Intent intent;
        if (selector == 2) {       //第二个是浏览器的url
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));

        } else {
            // An explicit intent to the app's own web activity, which reads the URL from the
            // webUrl extra.
            intent = new Intent(context, QDWebActivity.class);
            intent.putExtra("webUrl", url);
        }

        context.startActivity(intent);
    }

    /**
     * Fills the "[meida_server]" placeholder, spelled exactly so, and "[uname]" from the session;
     * other placeholders are left untouched.
     */
    public static String replaceMediaServer(String source) {
        return source.replace("[meida_server]", QDLoginInfo.getInstance().getMediaServer())
                .replace("[uname]", QDLoginInfo.getInstance().getUserName());
    }

    /**
     * Falls back to plain http on the login server at port 8002 when no web API server is
     * configured.
     */
    public static String getWebApiUrl() {
        String str = "";
        if (TextUtils.isEmpty(QDLoginInfo.getInstance().getWebApiServer())) {
            str = "http://" + QDLoginInfo.getInstance().getLoginServer() + ":8002";
        } else {
            str = QDLoginInfo.getInstance().getWebApiServer();
        }
        return str;
    }

    /**
     * Substitution runs in two passes. First each key of the extServer JSON object replaces its
     * bracketed form, then the fixed placeholders are filled. Example: extServer {"oa":"V"} turns
     * "[oa]/x?u=[uid]" into "V/x?u=" plus the user id. Because the config pass runs first, a
     * config key named like a fixed placeholder takes precedence over it.
     */
    public static String resolveUrl(String url) {

        String extServer = QDLoginInfo.getInstance().getExtServer();
        if (!TextUtils.isEmpty(extServer)) {
            JsonObject jo = QDGson.getGson().fromJson(extServer, JsonObject.class);
            // Each value is read with getAsString, so extServer values must be JSON primitives.
            for (String key : jo.keySet()) {
                String value = jo.get(key).getAsString();
                url = url.replace("[" + key + "]", value);
            }
        }

        // [webserver] may expand to the 8002 fallback from getWebApiUrl; [platform] is always the
        // literal "5".
        url = url.replace("[webserver]", getWebApiUrl());
        url = url.replace("[uid]", QDLoginInfo.getInstance().getUserId());
        url = url.replace("[loginname]", QDLoginInfo.getInstance().getAccount());
        url = url.replace("[uname]", QDLoginInfo.getInstance().getUserName());
        url = url.replace("[ssid]", QDLoginInfo.getInstance().getSsid());
        url = url.replace("[platform]", "5");
        url = url.replace("[verifytoken]", QDLoginInfo.getInstance().getVerifyToken());
        return url;
    }

    /**
     * The status number picks a string resource named "user_status_" plus the number; for example,
     * status 1 looks up user_status_1.
     */
    public static String getUserStatusText(Context context, String userId) {
        int status = QDClient.getInstance().getUserStatus(userId);
        String result = context.getString(ResourceUtil.getStringId(context, "user_status_" + status));
        return result;
    }

    /**
     * Streams the file through an MD5 digest and returns 32 lowercase hex characters. Any failure,
     * including a missing file, leaves the empty-string result. The finally block closes the
     * stream on both the return and the failure path.
     */
    public static String getFileMd5(File file) {
        String result = "";

        try {
            MessageDigest mDigest = MessageDigest.getInstance("MD5");
            InputStream mInputStream = null;
            try {
                mInputStream = new FileInputStream(file);
                byte[] buffers = new byte[8192];
                int len;
                // Reads 8 KB chunks until read returns 0 or -1; each chunk updates the digest with
                // only the bytes actually read.
                while ((len = mInputStream.read(buffers)) > 0) {
                    mDigest.update(buffers, 0, len);
                }
                byte[] b = mDigest.digest();
                // toHexString emits uppercase from HEX_DIGITS, so the result is lowercased here.
                return toHexString(b).toLowerCase();

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (mInputStream != null) {
                    try {
                        mInputStream.close();
                    } catch (IOException ex) {
                        QDLog.e("123", "", ex);
                    }
                }
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Uppercase hex table indexed by a nibble value from 0 to 15; toHexString depends on this
     * order.
     */
    public final static char HEX_DIGITS[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Writes two characters per byte, high nibble first; the result length is always twice the
     * array length.
     */
    public static String toHexString(byte[] b) {
        StringBuilder mStringBuilder = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; ++i) {
            // Masking before the shift stops sign extension; the byte -1 (0xFF) gives index 15
            // twice, which becomes "FF", and 0x3C gives "3C".
            mStringBuilder.append(HEX_DIGITS[(b[i] & 0xF0) >>> 4])
                    .append(HEX_DIGITS[b[i] & 0x0F]);
        }
        return mStringBuilder.toString();
    }

    /**
     * Thresholds are strict and each later one overwrites the earlier result. So 1024 stays
     * "1024B", 1536 becomes "2KB" (DecimalFormat rounds 1.5 half-even), and 1,572,864 becomes
     * "1.5MB".
     */
    public static String formatFileSize(long filesize) {

        String result = filesize + "B";

        if (filesize > 1024) {
            // "###" shows no decimals, so kilobytes are whole numbers.
            result = new DecimalFormat("###").format((double) filesize / 1024f) + "KB";
        }

        if (filesize > 1024 * 1024) {
            // Shifting right by 10 first turns the size into whole kilobytes, then dividing by
            // 1024 gives megabytes with one decimal; the GB branch shifts by 20 the same way.
            result = new DecimalFormat("####.#").format((double) (filesize >>> 10) / 1024f) + "MB";
        }

        if (filesize > 1024 * 1024 * 1024) {
            result = new DecimalFormat("####.#").format((double) (filesize >>> 20) / 1024f) + "GB";
        }

        return result;
    }

    /**
     * Recursively sums file lengths under dir. A missing path gives 0, and a plain file gives its
     * own length.
     */
    public static long getFolderSize(File dir) {
        long result = 0;
        if (dir.exists()) {
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                for (File file : files) {
                    result += file.isDirectory() ? getFolderSize(file) : file.length();
                }
            } else {
                result = dir.length();
            }
        }
        return result;
    }

    /**
     * Converts milliseconds to whole seconds by truncation for DateUtils.formatElapsedTime; for
     * example, 61500 ms becomes 61 s and formats as "01:01".
     */
    public static String formatElapsed(long time) {
        long nLeiSeconds = time / 1000;

        // A duration under one second would format as "00:00", so it is raised to one second.
        if (nLeiSeconds == 0) {
            nLeiSeconds = nLeiSeconds + 1;
        }

        String sString = DateUtils.formatElapsedTime(nLeiSeconds);

        return sString;
    }

    /**
     * 取名字的第一个字符，空名字返回"#"
     */
    public static String getInitial(String name) {
        if (TextUtils.isEmpty(name)) {
            return "#";
        }
        return name.substring(0, 1);
    }

    /**
     * Friends and existing sessions are always allowed. For anyone else, the two users must share
     * at least one department, and when bit 512 and grade bit 1 are both set, at least one shared
     * department must pass the level gap test. Without those bits, sharing a department is enough.
     */
    public static boolean canMessageByGrade(String otherId, String otherLevel, String otherDept) {
        //只有好友和讨论组默认权限
        QDSession session = QDSessionDao.getInstance().getSessionById(otherId);
        QDFriend mFriend = QDFriendDao.getInstance().getFriendByAccount(otherId);

        // Both sides are turned into department-code-to-level maps; a user with no level info gets
        // 99 in each department.
        if (mFriend == null && session == null) {
            //跨部门不能相互发消息
            Map<String, Integer> myDeptMap = parseLevelMap(QDLoginInfo.getInstance().getLevelInfo(), QDLoginInfo.getInstance().getOwnDeptInfo());

            Map<String, Integer> otherUserMap = parseLevelMap(otherLevel, otherDept);

            // Collects department codes that appear in both maps; with no overlap the method
            // returns false whatever the flags are.
            List<String> sameDeptList = new ArrayList<String>();
            Set<String> mySet = myDeptMap.keySet();
            for (String myDept : mySet) {
                if (otherUserMap.containsKey(myDept)) {
                    sameDeptList.add(myDept);
                }
            }

            if (sameDeptList.size() == 0) {
                return false;
            }

            if (hasCflag(512) && isGradeAceDisabled(1)) {
                int diffLevel = 0;

                String strConfig = QDLoginInfo.getInstance().getConfig();
                JsonObject jo = QDGson.getGson().fromJson(strConfig, JsonObject.class);
                if (jo.has("grade_cross_grade")) {
                    String str = jo.get("grade_cross_grade").getAsString();
                    diffLevel = QDStringUtil.strToInt(str);
                }

                // 只要有一个共同部门的级别差不超限即可
                for (String deptCode : sameDeptList) {
                    int myLevel = myDeptMap.get(deptCode);
                    int otherUserLevel = otherUserMap.get(deptCode);
                    // A department fails only when my level is at least the other's and the
                    // difference exceeds the gap. Example with gap 1: mine 4 and theirs 2 fails,
                    // but mine 2 and theirs 4 passes, and one passing department is enough.
                    if (myLevel >= otherUserLevel && myLevel - otherUserLevel > diffLevel) {
                        continue;
                    }
                    return true;
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Same rules as canMessageByGrade, but the exemption is a non-null friend passed in by the
     * caller rather than a database lookup, and the grade bit checked is 2 instead of 1.
     */
    public static boolean canContactByGrade(String otherLevel, String otherDept, QDFriend friend) {

        if (friend != null) {
            return true;
        }

        Map<String, Integer> myDeptMap = parseLevelMap(QDLoginInfo.getInstance().getLevelInfo(), QDLoginInfo.getInstance().getOwnDeptInfo());

        Map<String, Integer> otherUserMap = parseLevelMap(otherLevel, otherDept);

        List<String> sameDeptList = new ArrayList<String>();
        Set<String> mySet = myDeptMap.keySet();
        for (String myDept : mySet) {
            if (otherUserMap.containsKey(myDept)) {
                sameDeptList.add(myDept);
            }
        }

        if (sameDeptList.size() == 0) {
            return false;
        }

        // Only when both the config flag 512 and grade bit 2 are set does the level gap apply;
        // otherwise the shared department found above is enough.
        if (hasCflag(512) && isGradeAceDisabled(2)) {
            int diffLevel = 0;


            String strConfig = QDLoginInfo.getInstance().getConfig();
            JsonObject jo = QDGson.getGson().fromJson(strConfig, JsonObject.class);
            if (jo.has("grade_cross_grade")) {
                String str = jo.get("grade_cross_grade").getAsString();
                diffLevel = QDStringUtil.strToInt(str);
            }

            // 只要有一个共同部门的级别差不超限即可
            for (String deptCode : sameDeptList) {
                int myLevel = myDeptMap.get(deptCode);
                int otherUserLevel = otherUserMap.get(deptCode);
                if (myLevel >= otherUserLevel && myLevel - otherUserLevel > diffLevel) {
                    continue;
                }
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Unlike the two checks above, this one has no flag gate and no friend exemption. It returns
     * true only when some shared department has the other user's level exceeding mine by more than
     * grade_cross_grade; no shared department gives false.
     */
    public static boolean canViewByGrade(String sessionId, String userLevelinfo, String deptInfo) {
        boolean result = false;
        Map<String, Integer> myDeptMap = parseLevelMap(QDLoginInfo.getInstance().getLevelInfo(), QDLoginInfo.getInstance().getOwnDeptInfo());

        Map<String, Integer> otherUserMap = parseLevelMap(userLevelinfo, deptInfo);

        List<String> sameDeptList = new ArrayList<String>();
        Set<String> mySet = myDeptMap.keySet();
        for (String myDept : mySet) {
            if (otherUserMap.containsKey(myDept)) {
                sameDeptList.add(myDept);
            }
        }

        if (sameDeptList.size() == 0) {
            return false;
        }

        {
            int diffLevel = 0;

            String strConfig = QDLoginInfo.getInstance().getConfig();
            JsonObject jo = QDGson.getGson().fromJson(strConfig, JsonObject.class);
            if (jo.has("grade_cross_grade")) {
                String str = jo.get("grade_cross_grade").getAsString();
                diffLevel = QDStringUtil.strToInt(str);
            }

            for (String deptCode : sameDeptList) {
                int myLevel = myDeptMap.get(deptCode);
                int otherUserLevel = otherUserMap.get(deptCode);
                // Example with gap 1: mine 2 and theirs 5 gives a difference of 3, which exceeds
                // 1, so the result is true; mine 2 and theirs 3 does not count.
                if (myLevel < otherUserLevel && otherUserLevel - myLevel > diffLevel) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Parses "code,level|code,level" into a map from code to level; an entry without a level gets
     * 99. Example: "D1,3|D2" gives D1 the level strToLevel makes of "3", and D2 gets 99. Duplicate
     * codes keep the last entry.
     */
    public static Map<String, Integer> parseLevelMap(String otherLevel, String otherDept) {
        Map<String, Integer> result = new HashMap<String, Integer>();

        // With no level string at all, the department string supplies the codes: the text before
        // the first comma of each "|"-separated entry, each with level 99.
        if (TextUtils.isEmpty(otherLevel)) {
            if (!TextUtils.isEmpty(otherDept)) {
                if (otherDept.contains("|")) {
                    String[] deptList = otherDept.split("\\|");

                    for (String deptStr : deptList) {
                        String[] deptArrays = deptStr.split(",");
                        result.put(deptArrays[0], 99);
                    }
                } else {
                    String[] deptInfoArray = otherDept.split(",");
                    result.put(deptInfoArray[0], 99);
                }
            }

            return result;
        }

        // A string without "|" is a single entry, parsed the same way as one element of the list.
        if (otherLevel.contains("|")) {
            String[] levels = otherLevel.split("\\|");

            for (String levelInfo : levels) {
                String[] levelArrays = levelInfo.split(",");
                if (levelArrays.length > 1) {
                    int temp = QDStringUtil.strToLevel(levelArrays[1]);
                    result.put(levelArrays[0], temp);
                } else {
                    result.put(levelArrays[0], 99);
                }
            }
        } else {
            String[] levelArrays = otherLevel.split(",");
            if (levelArrays.length > 1) {
                int temp = QDStringUtil.strToLevel(levelArrays[1]);
                result.put(levelArrays[0], temp);
            } else {
                result.put(levelArrays[0], 99);
            }
        }

        return result;
    }

    /**
     * Masks i against the integer cflag in the config JSON; an empty config or a missing key gives
     * false. Example: a cflag of 516 makes hasCflag(512) true because 516 & 512 is 512.
     */
    public static boolean hasCflag(int i) {
        boolean result = false;
        String strConfig = QDLoginInfo.getInstance().getConfig();
        if (!TextUtils.isEmpty(strConfig)) {
            JsonObject jo = QDGson.getGson().fromJson(strConfig, JsonObject.class);
            if (jo.has("cflag")) {
                int temp = jo.get("cflag").getAsInt();
                result = (i & temp) != 0;
            }
        }

        return result;
    }

    /**
     * Rule 1 accepts any characters as long as there is at least one letter and one digit. Rule 2
     * additionally requires a lowercase letter, an uppercase letter and one of the listed symbols,
     * and allows no other characters. Example: "abc12345" passes rule 1 and fails rule 2.
     */
    public static boolean isPasswordValid(int ruleId, String pwd) {
        // Starts true, so any rule id other than 0, 1 or 2 accepts every password; pwd must be
        // non-null for rules 1 and 2.
        boolean result = true;

        if (ruleId == 0) { //服务器未做要求
            return true;
        } else if (ruleId == 1) { // 数字跟字母组合，最小8位，最长50位
            result = pwd.matches("^(?=.*[a-zA-Z])(?=.*\\d)[\\s\\S]{8,50}$");

        } else if (ruleId == 2) { //数字、小写、大写、特殊字符，8-50位
            result = pwd.matches("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[~!@#$%^&*\\\\.,;:?])[a-zA-Z0-9~!@#$%^&*\\\\.,;:?]{8,50}$");
        }
        return result;

    }

    /**
     * Null or empty input is rejected before the pattern is compiled.
     */
    public static boolean isEmail(String email) {
        if (email == null || "".equals(email)) {
            return false;
        }
        return Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*").matcher(email).matches();
    }

    /**
     * Copies the file byte for byte into DCIM under a folder named after the package, keeping its
     * file name, then asks the media scanner to index the copy. Returns true once the copy is done
     * and the scan is requested, even though the scan completes later.
     */
    public static boolean saveVideoToAlbum(Context context, String videoPath) {
        File movPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File inputVFile = new File(videoPath);
        File outputVFile = new File(movPath, context.getPackageName() + File.separator + inputVFile.getName());

        FileInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        try {
            // Creates the package folder under DCIM on first use; without it, the output stream
            // could not be opened.
            outputVFile.getParentFile().mkdirs();
            inputStream = new FileInputStream(inputVFile);
            outputStream = new BufferedOutputStream(new FileOutputStream(outputVFile));
            byte[] buffer = new byte[1024];
            int readBytes;
            while ((readBytes = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, readBytes);
            }

            outputStream.flush();
            // The scan runs asynchronously, and its callback only logs the indexed path and
            // content URI.
            MediaScannerConnection.scanFile(context, new String[]{outputVFile.getAbsolutePath()}, new String[]{"video/*"}, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    QDLog.d("111", "saveVideoToAlbum: " + path + " " + uri);
                }
            });


            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Android 10 以下直接复制到相册目录，以上通过 MediaStore 插入
     */
    public static boolean saveVideo(Context context, String videoPath) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return saveVideoToAlbum(context, videoPath);
        }
        return insertVideoToMediaStore(context, videoPath);
    }

    /**
     * Copies srcPath into out, counting bytes and printing the running total to standard output.
     * Both streams are closed in the finally block, so the caller's stream is closed after this
     * call. Returns false if the source is missing or any exception occurs.
     */
    public static boolean copyFileTo(String srcPath, OutputStream out) {

        boolean result = false;
        try {
            File video = new File(srcPath);

            if (video.exists()) {
                InputStream is = new FileInputStream(srcPath);
                try {
                    byte[] buf = new byte[1444];
                    int bytesRead;
                    int sum = 0;
                    while ((bytesRead = is.read(buf)) != -1) {

                        sum += bytesRead;
                        System.out.println(sum);
                        out.write(buf, 0, bytesRead);
                    }
                } finally {
                    // Closing out here is part of the contract; callers must not write to the
                    // stream afterwards.
                    is.close();
                    out.close();
                }

                result = true;

            } else {
                QDLog.e("111", String.format("文件(%s)不存在。", srcPath));
            }
        } catch (Exception ex) {
            QDLog.e("111", "复制单个文件操作出错");
            ex.printStackTrace();
        }

        return result;

    }

    /**
     * For Android 10 and later: inserts a video row into MediaStore, copies the bytes into the
     * row's URI, then updates is_pending to 0 and broadcasts a scan. Any exception along the way,
     * including a failed copy, returns false.
     */
    public static boolean insertVideoToMediaStore(Context context, String videoPath) {
        try {
            ContentResolver resolver = context.getContentResolver();
            File file = new File(videoPath);
            long dateTaken = System.currentTimeMillis();
            ContentValues values = buildVideoValues(context, file, dateTaken);
            Uri insertedUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

            // The copy has to finish before the is_pending update below, so the row is published
            // only with its content in place.
            copyToMediaUri(context, resolver, file, insertedUri);

            // 写入完成后取消 pending 状态
            values.clear();
            // The ContentValues object is reused: it is cleared so that this update changes only
            // is_pending.
            values.put("is_pending", 0);
            context.getContentResolver().update(insertedUri, values, null, null);

            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, insertedUri));


            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Builds the MediaStore row: the name, the video/mp4 MIME type, three timestamps from
     * dateTaken, and the file size. The relative DCIM/package path is added only on Android 10 and
     * later, where that column exists.
     */
    public static ContentValues buildVideoValues(Context context, File file, long dateTaken) {
        ContentValues values = new ContentValues();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Video.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_DCIM + File.separator + context.getPackageName());
        }
        values.put(MediaStore.Video.Media.TITLE, file.getName());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Video.Media.DATE_MODIFIED, dateTaken);
        values.put(MediaStore.Video.Media.DATE_ADDED, dateTaken);
        values.put(MediaStore.Video.Media.SIZE, file.length());

        return values;
    }

    /**
     * Writes the bytes only when both the device and the app's target SDK are Android 10 or
     * higher; in any other case the method returns without writing. A failed copy is turned into
     * an IOException for insertVideoToMediaStore to catch.
     */
    public static void copyToMediaUri(
            Context context, ContentResolver resolver, File file, Uri insertedUri) throws IOException {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                && (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q)) {
            OutputStream out = resolver.openOutputStream(insertedUri);
            boolean copied = copyFileTo(file.getAbsolutePath(), out);
            out.close();
            if (!copied) {
                throw new IOException("copy failed: " + file.getAbsolutePath());
            }
        }
    }

    /**
     * Inserts the image through MediaStore, which copies it and gives it a title, then broadcasts
     * a scan request. A directory triggers a media-mounted broadcast to the media scanner receiver
     * covering external storage; a file triggers a single-file scan.
     */
    public static void saveImageToGallery(Context context, File file) {
        try {
            MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), file.getName(), null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        Intent intent;
        // The two cases need different broadcasts: a single-file scan intent takes one file, so a
        // directory instead uses the mount broadcast sent explicitly to the scanner's receiver.
        if (file.isDirectory()) {
            intent = new Intent(Intent.ACTION_MEDIA_MOUNTED);
            intent.setClassName("com.android.providers.media", "com.android.providers.media.MediaScannerReceiver");
            intent.setData(Uri.fromFile(Environment.getExternalStorageDirectory()));
        } else {
            intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(file));
        }
        context.sendBroadcast(intent);
    }

    /**
     * The error object's string form names a resource; for example, err 15 looks up error_code_15.
     * A zero resource id means it was not found, and the generic error_code_2 text is returned
     * instead.
     */
    public static String getErrorMessage(Context context, Object err) {
        String key = "error_code_" + err;

        int res = ResourceUtil.getStringId(context, key);

        if (res == 0) {
            return context.getResources().getString(R.string.error_code_2);
        } else {
            return context.getResources().getString(res);
        }

    }

    /**
     * An installed package is started through its launcher intent; if it has no launcher intent,
     * nothing happens. An uninstalled one instead opens a fixed activity of another fixed package
     * through an explicit component.
     */
    public static void launchApp(Context context, String packageName) {

        if (isAppInstalled(context, packageName)) {
            PackageManager manager = context.getPackageManager();
            Intent intent = manager.getLaunchIntentForPackage(packageName);
            if (intent != null) {
                // NEW_TASK is needed because context may be a non-activity context, which cannot
                // start an activity without it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } else {
            // The explicit component bypasses intent resolution; if that package is absent,
            // startActivity throws to the caller.
            ComponentName cn = new ComponentName("com.mobile.emm.trustspace", "com.mobile.emm.appstore.AppstoreTabsViewPagerFragmentActivity");
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.setComponent(cn);
            context.startActivity(intent);
        }


    }

    /**
     * Collects every installed package name and checks for an exact match, which costs time
     * proportional to the number of installed packages.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        List<String> pName = new ArrayList<String>();
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                pName.add(pn);
            }
        }
        return pName.contains(packageName);
    }

    /**
     * Any name whose lowercase form starts with "http" (which includes https) is kept as is;
     * anything else is prefixed with the file server base from getWebFileServer2. Empty input
     * gives an empty string.
     */
    public static String toAbsoluteUrl(String name) {
        if (TextUtils.isEmpty(name))
            return "";

        String result = "";
        // A relative name is appended directly, so it must carry its own leading separator if the
        // server base has none.
        if (name.toLowerCase().startsWith("http")) {
            result = name;
        } else {
            result = getWebFileServer2() + name;
        }

        return result;
    }

    /**
     * Reads the whole draft.txt under StoragePaths.draftPath as text in the platform default
     * charset; a missing file or a read error gives an empty string.
     */
    public static String readDraft() {
        String result = "";
        try {
            File mFile = new File(StoragePaths.draftPath + "draft.txt");

            if (!mFile.exists()) {
                return result;
            }

            FileInputStream fis = new FileInputStream(mFile);
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream sb = new ByteArrayOutputStream();
            int readStr = 0;
            while ((readStr = fis.read(buffer)) != -1) {
                sb.write(buffer, 0, readStr);
            }
            fis.close();

            // ByteArrayOutputStream.toString decodes with the default charset, which matches the
            // getBytes call in saveDraft.
            result = sb.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Overwrites draft.txt with the text in the default charset; a null draft would throw outside
     * the caught exception types.
     */
    public static void saveDraft(String draft) {

        try {
            File mFile = new File(StoragePaths.draftPath + "draft.txt");

            if (!mFile.exists()) {
                mFile.createNewFile();
            }

            FileOutputStream fos = new FileOutputStream(mFile);
            String content = draft;

            fos.write(content.getBytes());
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "-1" when no reply file exists, the file text when reading works, and an empty
     * string on an error, so callers can tell the three cases apart.
     */
    public static String readReply() {
        String result = "-1";
        try {
            File mFile = new File(StoragePaths.draftPath + "reply.txt");

            if (!mFile.exists()) {
                return result;
            }

            FileInputStream fis = new FileInputStream(mFile);
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream sb = new ByteArrayOutputStream();
            int readStr = 0;
            while ((readStr = fis.read(buffer)) != -1) {
                sb.write(buffer, 0, readStr);
            }
            fis.close();

            result = sb.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
            // An error leaves an empty string, distinct from the "-1" that marks a missing file.
            result = "";
        }

        return result;
    }

    /**
     * Deletes and recreates reply.txt before writing the message id; FileOutputStream would
     * truncate anyway.
     */
    public static void saveReply(String msgId) {
        try {
            File mFile = new File(StoragePaths.draftPath + "reply.txt");

            if (mFile.exists()) {
                mFile.delete();
            }

            mFile.createNewFile();

            FileOutputStream fos = new FileOutputStream(mFile);
            String content = msgId;

            fos.write(content.getBytes());
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins entries as key|value separated by "^", in HashMap iteration order; for example, {a=1,
     * b=2} may give "a|1^b|2". Keys or values containing "|" or "^" will not survive
     * parseKeyValueMap.
     */
    public static String serializeMap(HashMap<String, String> hashMap) {
        StringBuffer buffer = new StringBuffer();
        Iterator iterator = hashMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            buffer.append(entry.getKey()).append("|").append(entry.getValue());
            if (iterator.hasNext()) {
                buffer.append("^");
            }
        }
        return buffer.toString();
    }

    /**
     * Reverses serializeMap. Empty input gives an empty map, and a pair without a value maps to an
     * empty string. Example: "a|1^b" gives {a=1, b=""}.
     */
    public static HashMap<String, String> parseKeyValueMap(String hashMapStr) {
        HashMap<String, String> hashMap = new HashMap<>();
        if (TextUtils.isEmpty(hashMapStr)) {
            return hashMap;
        }
        StringTokenizer stringTokenizer = new StringTokenizer(hashMapStr, "^");
        while (stringTokenizer.hasMoreTokens()) {
            StringTokenizer stringTokenizer1 = new StringTokenizer(stringTokenizer.nextToken(), "|");
            // StringTokenizer skips empty tokens, so "|v" yields key "v" with an empty value, and
            // "^^" between pairs is ignored.
            hashMap.put(stringTokenizer1.nextToken(), stringTokenizer1.hasMoreTokens() ? stringTokenizer1.nextToken() : "");
        }
        return hashMap;
    }

    /**
     * Copies the whole stream into filePath, replacing any existing file, and closes the input
     * stream on every path. Returns false only on an IOException.
     */
    public static boolean writeStreamToFile(InputStream inputStream, String filePath) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filePath);
            byte[] buff = new byte[1024];
            int readLen = 0;
            while (-1 != (readLen = inputStream.read(buff))) {
                fos.write(buff, 0, readLen);
            }
            inputStream.close();
            fos.flush();
            fos.close();

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                // The input stream belongs to this method once called; it is closed here even
                // after the close in the try block.
                inputStream.close();
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Same fallback as getWebApiUrl, but for the file server: plain http on the login server at
     * port 8002 when no file server is set.
     */
    public static String getWebFileServer2() {
        String str = "";
        if (TextUtils.isEmpty(QDLoginInfo.getInstance().getWebFileServer())) {
            str = "http://" + QDLoginInfo.getInstance().getLoginServer() + ":8002";
        } else {
            str = QDLoginInfo.getInstance().getWebFileServer();
        }
        return str;

    }

    /**
     * Compares the text from the last dot onward against DOC_EXTENSIONS, case-sensitively; "a.pdf"
     * is a document but "a.PDF" is not, and a name without a dot is not.
     */
    public static boolean isDocumentFile(String saveFile) {
        boolean result = false;
        if (saveFile.contains(".")) {
            String extension = saveFile.substring(saveFile.lastIndexOf("."));
            if (Arrays.asList(DOC_EXTENSIONS).contains(extension)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Lowercase extensions including the leading dot, matched exactly by isDocumentFile.
     */
    public final static String[] DOC_EXTENSIONS = {".txt", ".rtf", ".doc", ".docx",
            ".xls", ".xlsx", ".ppt", ".pptx", ".htm", ".html", ".wpd", ".pdf"};

    /**
     * 取文件扩展名（含"."），没有则返回空串
     */
    public static String getExtension(String fileName) {
        if (fileName.contains(".")) {
            return fileName.substring(fileName.lastIndexOf("."));
        }
        return "";
    }

    /**
     * Opens an existing local file in whatever app handles its MIME type; missing files are
     * ignored, and a failed start is only printed.
     */
    public static void openFile(Context context, String str) {
        File file = new File(str);
        if (!file.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The MIME type comes from the extension of the file URI; an unknown extension gives a
        // null type.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()));

        //android7.0文件uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(AndPermission.getFileUri(context, file), type);
        } else {
            intent.setDataAndType(Uri.fromFile(file), type);
        }
        try {
            context.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Picks a viewer by file suffix, and the checks run in this order: images, audio, video, APK,
     * then a generic display activity that receives the title. Image suffixes are compared
     * case-sensitively; the others are compared after lowercasing. Empty paths are ignored.
     */
    public static void openFileInApp(final Context context, final String filePath, final String title, boolean isSecret) {
        if (TextUtils.isEmpty(filePath))
            return;

        // Only lowercase image suffixes match, so "photo.PNG" falls through the other checks to
        // the generic file display.
        if (filePath.endsWith("bmp") || filePath.endsWith("gif") || filePath.endsWith("jpg") || filePath.endsWith("jpeg") || filePath.endsWith("png") || filePath.endsWith("tiff") || filePath.endsWith("psd")) {
            Intent intent = new Intent(context, QDPreviewImgActivity.class);
            ArrayList<String> mList = new ArrayList<String>(1);
            mList.add(filePath);
            intent.putStringArrayListExtra("imgList", mList);
            context.startActivity(intent);
        } else if (filePath.toLowerCase().endsWith("wav") || filePath.toLowerCase().endsWith("aif") || filePath.toLowerCase().endsWith("au") || filePath.toLowerCase().endsWith("mp3") || filePath.toLowerCase().endsWith("ram") || filePath.toLowerCase().endsWith("wma") || filePath.toLowerCase().endsWith("mmf") || filePath.toLowerCase().endsWith("amr") || filePath.toLowerCase().endsWith("aac") || filePath.toLowerCase().endsWith("flac")) {
            // Because audio is checked before video, "wav" in both lists always goes to the music
            // player; "clip.WAV" also lands here after lowercasing.
            Intent intent = new Intent(context, QDPlayMusicActivity.class);
            intent.putExtra("filePath", filePath);
            context.startActivity(intent);
        } else if (filePath.toLowerCase().endsWith("rm") || filePath.toLowerCase().endsWith("rmvb") || filePath.toLowerCase().endsWith("mp4") || filePath.toLowerCase().endsWith("avi") || filePath.toLowerCase().endsWith("wav") || filePath.toLowerCase().endsWith("wmv") || filePath.toLowerCase().endsWith("mpg") || filePath.toLowerCase().endsWith("mov") || filePath.toLowerCase().endsWith("swf") || filePath.toLowerCase().endsWith("flv") || filePath.toLowerCase().endsWith("3gp")) {
            Intent intent = new Intent(context, QDPlayVideoActivity.class);
            intent.putExtra("filePath", filePath);
            intent.putExtra("isSecret", isSecret);
            context.startActivity(intent);
        } else if (filePath.toLowerCase().endsWith("apk")) {
            // APKs go to AndPermission's install request instead of a viewer.
            InstallRequest task = AndPermission.with(context).install();
            task.file(new File(filePath));
            task.start();
        } else {
            // Everything unmatched, such as documents, opens in QDFileDisplayActivity with the
            // caller's title.
            Intent intent = new Intent(context, QDFileDisplayActivity.class);
            intent.putExtra("filePath", filePath);
            intent.putExtra("title", title);
            context.startActivity(intent);
        }
    }

    public static void openFileWithTitle(final Context context, final String filePath, final String title) {
        openFileInApp(context, filePath, title, false);
    }

    /**
     * Replaces any existing file with a full-quality PNG of the bitmap and returns its absolute
     * path, or null on failure. The bitmap is recycled in finally on both paths, so the caller
     * must not use it afterwards.
     */
    public static String saveBitmapAsPng(Bitmap mBitmap, String fileName) {
        String savePath = null;
        File filePic = new File(fileName);
        if (filePic.exists()) {
            filePic.delete();
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filePic.getAbsoluteFile());
            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            savePath = filePic.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            savePath = null;
        } finally {
            try {
                if (fos != null)
                    fos.close();
                // Recycling here hands ownership of the bitmap to this method.
                if (mBitmap != null)
                    mBitmap.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return savePath;
    }

    /**
     * 取视频首帧保存为缩略图，失败返回空串
     */
    public static String createVideoThumbnail(String fileName, String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // The thumbnail name is the video name up to its last dot plus ".png_thumb"; "a.mp4"
            // becomes "a.png_thumb" under thumbPath. A name without a dot throws inside the try
            // and yields an empty string.
            String path = saveBitmapAsPng(retriever.getFrameAtTime(), StoragePaths.thumbPath + fileName.substring(0, fileName.lastIndexOf(".")) + ".png_thumb");
            return path == null ? "" : path;
        } catch (Exception e) {
            return "";
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Encodes the bitmap as a full-quality PNG into memory; recycling afterwards is optional,
     * because the bytes are already copied out.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        if (recycle) {
            bitmap.recycle();
        }
        byte[] result = baos.toByteArray();
        try {
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * client_ext is a JSON object stored as a string, so it is parsed again; returns an empty
     * string when any level is missing.
     */
    public static String getOfficeOnlineServer() {
        String result = "";
        String strConfig = QDLoginInfo.getInstance().getConfig();
        if (!TextUtils.isEmpty(strConfig)) {
            JsonObject jo = QDGson.getGson().fromJson(strConfig, JsonObject.class);
            if (jo.has("client_ext")) {
                String ext = jo.get("client_ext").getAsString();
                JsonObject joExt = QDGson.getGson().fromJson(ext, JsonObject.class);
                if (joExt.has("officeonline_server")) {
                    result = joExt.get("officeonline_server").getAsString();
                }
            }
        }
        return result;
    }


    /**
     * Defaults to 2 MB (2,097,152 bytes) and reads any configured override in megabytes from the
     * nested client_ext JSON.
     */
    public static long getOfficeOnlineSizeLimit() {
        long result = 1024 * 1024 * 2;
        String strConfig = QDLoginInfo.getInstance().getConfig();
        if (!TextUtils.isEmpty(strConfig)) {
            JsonObject jo = QDGson.getGson().fromJson(strConfig, JsonObject.class);
            if (jo.has("client_ext")) {
                String ext = jo.get("client_ext").getAsString();
                JsonObject joExt = QDGson.getGson().fromJson(ext, JsonObject.class);
                if (joExt.has("officeonline_size")) {
                    // Example: officeonline_size 5 gives 5 × 1,048,576 = 5,242,880 bytes.
                    result = 1024 * 1024 * joExt.get("officeonline_size").getAsLong();
                }
            }
        }

        return result;
    }

    /**
     * Looks up a mipmap named "ic_file_" plus the text after the last dot; "a.pdf" asks for
     * ic_file_pdf. An empty name, a name without a dot, or a zero id from ResourceUtil gives the
     * unknown-file icon.
     */
    public static int getFileIconRes(Context context, String fileName) {
        if (TextUtils.isEmpty(fileName))
            return R.mipmap.ic_file_unkown;

        if (!fileName.contains(".")) {
            return R.mipmap.ic_file_unkown;
        }

        // The extension keeps its case, so "a.PDF" asks for ic_file_PDF.
        String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
        String fileID = "ic_file_" + ext;
        int result = ResourceUtil.getMipmapId(context, fileID);
        if (result == 0) {
            return R.mipmap.ic_file_unkown;
        } else {
            return result;
        }
    }

    /**
     * Adds up the UTF-16 code units; "ab" gives 97 + 98 = 195, and an empty string gives 0.
     */
    public static int charSum(String key) {
        int result = 0;
        int len = key.length();

        for (int i = 0; i < len; ++i) {
            result += key.charAt(i);
        }

        return result;
    }

    /**
     * Scales by screen density and truncates toward zero; at density 2.75, 3 dp is 8.25 px, which
     * becomes 8.
     */
    public static int dpToPx(Context context, int dp) {
        int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());

        return pixel;
    }

    public static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Scales by the font scaling factor as well as density, then truncates like dpToPx.
     */
    public static int spToPx(Context context, int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * 小于10时补0
     */
    public static String padZero(int value) {
        // Example: 7 becomes "07" and 12 stays "12".
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    /**
     * 大于99时取前两位，小于10时补0
     */
    public static String formatTwoDigits(int value) {
        // Values above 99 drop their last digit by integer division, so 123 becomes "12"; values
        // from 10 to 99 are unchanged, and 9 or less gets a leading zero.
        if (value > 99) {
            return String.valueOf(value / 10);
        }
        return value <= 9 ? "0" + value : String.valueOf(value);
    }

    /**
     * Formats milliseconds as HH:MM:SS, with no upper limit on hours; zero or negative input gives
     * "00:00:00". Example: 3,725,000 ms is 3725 s, which prints "01:02:05".
     */
    public static String formatDuration(long time) {
        int ms = (int) (time / 1000);

        StringBuffer sb = new StringBuffer();
        if (ms <= 0) {
            sb.append("00:00:00");
        } else {

            // Whole hours go first, then the leftover minutes within the hour, then the leftover
            // seconds.
            int hour = ms / 60 / 60;
            if (hour < 10) {
                sb.append("0").append(hour).append(":");
            } else {
                sb.append(hour).append(":");
            }

            int minute = ms / 60 % 60;
            if (minute < 10) {
                sb.append("0").append(minute).append(":");
            } else {
                sb.append(minute).append(":");
            }

            int seconds = ms % 60;
            if (seconds < 10) {
                sb.append("0").append(seconds);
            } else {
                sb.append(seconds);
            }
        }

        return sb.toString();

    }

    /**
     * Takes seconds, not milliseconds, and prints only MM:SS; whole hours are discarded by the
     * modulo 3600.
     */
    public static String formatSeconds(float ms) {

        StringBuffer sb = new StringBuffer();

        // Example: 3725.9 leaves 125.9 after the modulo, giving minute 2 and second 5 (5.9
        // truncated), printed as "02:05".
        int minute = (int) ((ms % (60 * 60)) / 60);
        if (minute < 10) {
            sb.append("0").append(minute).append(":");
        } else {
            sb.append(minute).append(":");
        }

        int seconds = (int) (ms % 60);
        if (seconds < 10) {
            sb.append("0").append(seconds);
        } else {
            sb.append(seconds);
        }

        return sb.toString();
    }

    /**
     * Draws the user name, optionally followed by a phone number or job number, diagonally on a
     * tile filled with color, and returns a drawable that repeats the tile in both directions.
     * Size, opacity, direction and content come from the watermark_info config; without it the
     * text is 12 sp, opaque and bottom-left to top-right.
     */
    public static BitmapDrawable createWatermark(Context context, int color) {
        int textSize = spToPx(context, 12);
        String content = "";
        int direction = 0;
        int contentTmp = 0;
        int transparency = 0;

        JsonObject userinfo = null;
        String strConfig = QDLoginInfo.getInstance().getConfig();
        if (!TextUtils.isEmpty(strConfig)) {
            JsonObject jo = QDGson.getGson().fromJson(strConfig, JsonObject.class);
            if (jo.has("userinfo")) {
                String strUserinfo = jo.get("userinfo").getAsString();
                userinfo = QDGson.getGson().fromJson(strUserinfo, JsonObject.class);
            }
            if (jo.has("watermark_info")) {
                String strWatermark = jo.get("watermark_info").getAsString();
                JsonObject joWatermark = QDGson.getGson().fromJson(strWatermark, JsonObject.class);

                // All four watermark keys are read without a has check, so each must be present
                // once watermark_info exists.
                contentTmp = joWatermark.get("content_tmp").getAsInt();
                int size = joWatermark.get("size").getAsInt();
                if (size == 0) {
                    textSize = spToPx(context, 12);
                } else if (size == 1) {
                    textSize = spToPx(context, 14);
                } else if (size == 2) {
                    textSize = spToPx(context, 16);
                }

                direction = joWatermark.get("direction").getAsInt();
                transparency = joWatermark.get("transparency").getAsInt();
            }
        }

        content = QDLoginInfo.getInstance().getUserName();
        if (userinfo != null) {
            // content_tmp 1 appends the full mobile number, 3 appends only its last four digits
            // (or all of it when shorter than four), and 2 appends the job number; any other value
            // leaves just the name.
            if (contentTmp == 1 || contentTmp == 3) { //手机号
                if (userinfo.has("mobile") && !userinfo.get("mobile").isJsonNull()) {
                    String mobile = userinfo.get("mobile").getAsString();
                    if (contentTmp == 1) {
                        content += mobile;
                    } else {
                        if (mobile.length() < 4) {
                            content += mobile;
                        } else {
                            content += mobile.substring(mobile.length() - 4);
                        }
                    }
                }
            } else if (contentTmp == 2) {//工号
                if (userinfo.has("job_number") && !userinfo.get("job_number").isJsonNull()) {
                    String number = userinfo.get("job_number").getAsString();
                    content += number;
                }
            }
        }

        final Paint paint = new Paint();
        paint.setTextSize(textSize);
        // Transparency 0 is opaque light grey, 1 uses alpha CC, and every other value uses alpha
        // 80 on the same grey.
        if (transparency == 0) {
            paint.setColor(Color.parseColor("#E7E7E7"));
        } else if (transparency == 1) {
            paint.setColor(Color.parseColor("#CCE7E7E7"));
        } else {
            paint.setColor(Color.parseColor("#80E7E7E7"));
        }

        paint.setAntiAlias(true);//指定是否使用抗锯齿功能，如果使用，会使绘图速度变慢

        Rect rect = new Rect();

        paint.getTextBounds(content, 0, content.length(), rect);
        int textWidth = rect.width();
        // The tile height is taken as half the text width so the text can run along the tile's
        // diagonal.
        int textHeight = rect.width() / 2;
        // Picking the base so that base² + height² equals width² makes the diagonal exactly as
        // long as the text. Example: a width of 200 gives a height of 100 and a base of
        // round(√30000) = 173.
        int baseWidth = (int) Math.round(Math.sqrt(textWidth * textWidth - textHeight * textHeight));

        // 30 dp is added to both sides so the text does not touch the tile edges and neighbouring
        // tiles keep a gap.
        final Bitmap bmp = Bitmap.createBitmap(baseWidth + dpToPx(context, 30), textHeight + dpToPx(context, 30), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bmp);

        canvas.drawColor(color);

        int mWidth = bmp.getWidth();
        int mHeight = bmp.getHeight();

        Path path = new Path();
        // Direction 0 runs the text up from the bottom-left corner with a 15 px start offset; any
        // other value runs it down from the top-left corner with 35 px.
        if (direction == 0) {
            path.moveTo(0, mHeight); //左下角
            path.lineTo(mWidth, 0);//右上角
            canvas.drawTextOnPath(content, path, 15, 0, paint);

        } else {
            path.moveTo(0, 0);//左上角
            path.lineTo(mWidth, mHeight);//右下角
            canvas.drawTextOnPath(content, path, 35, 0, paint);
        }

        Bitmap bmp2 = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight());

        BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bmp2);
        bitmapDrawable.setDither(true);
        // REPEAT on both axes lets one small tile cover a background of any size.
        bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        return bitmapDrawable;


    }


    /**
     * Adds the stored offset between server and device to the local clock, so the formatted time
     * follows the server's time.
     */
    public static String getServerTimeString() {
        long offsetTime = QDLoginInfo.getInstance().getOffsetTime();
        long time = System.currentTimeMillis() + offsetTime;

        Date mDate = new Date(time);

        return DateFormatUtil.format(mDate, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Delivers a Bitmap through handler in a new Message's obj. An empty URL sends the default
     * avatar right away on the calling thread. Otherwise Glide loads the image on a new thread,
     * and a failed load falls back to the default avatar.
     */
    public static void loadAvatarAsync(final Context context, final String to, final String displayName, final String avatarUrl, final Handler handler) {
        final Message message = new Message();
        if (TextUtils.isEmpty(avatarUrl)) {
            message.obj = BitmapSaver.createDefaultAvatar(context, to, displayName);
            handler.sendMessage(message);
        } else {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // future.get() blocks, so the load runs on its own thread rather than the
                    // caller's.
                    final RequestBuilder<Bitmap> request = Glide.with(context).asBitmap();
                    request.load(AppUtil.toAbsoluteUrl(avatarUrl));
                    Future<Bitmap> future = request.submit();
                    Bitmap bitmap = null;
                    try {
                        bitmap = future.get();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Both a failed load and an interrupted load leave bitmap null, and the
                    // generated default avatar is sent instead.
                    if (bitmap == null) {
                        message.obj = BitmapSaver.createDefaultAvatar(context, to, displayName);
                    } else {
                        message.obj = bitmap;
                    }
                    handler.sendMessage(message);
                }
            }).start();
        }
    }

    /**
     * 将时长转成xx秒（当时长大于0且小于1时转成1秒）
     *
     * @param time 时长
     * @return xx秒
     */
    public static int msToSeconds(long time) {
        // Example: 400 ms gives 1, 1500 ms gives 2 (Math.round of 1.5), and 0 ms gives 0.
        float duration = time / 1000f;
        if (duration > 0 && duration < 1)
            return 1;
        else
            return Math.round(duration);
    }

    /**
     * 获取音频时长
     *
     * @param url 音频地址
     * @return 音频时长
     */
    public static int getAudioDuration(String url) {

        if (TextUtils.isEmpty(url))
            return 0;

        // Prepares the source synchronously, which blocks on remote URLs, and rounds the duration
        // to seconds; sub-second clips count as 1. An IOException gives 0, and the player is
        // released in finally.
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(url);
            player.prepare();
            // Example: a duration of 2400 ms becomes 2.4 seconds, which rounds to 2.
            float duration = player.getDuration() / 1000f;
            player.stop();
            player.release();

            if (duration > 0 && duration < 1)
                return 1;
            else
                return Math.round(duration);
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        } finally {
            player.release();
        }
    }

    /**
     * Counts the payment app as installed when any activity resolves for its scheme URI.
     */
    public static boolean isAlipayInstalled(Context context) {
        Uri alipayUrl = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, alipayUrl);
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        return componentName != null;
    }

    /**
     * Opens a fixed page in the payment app by URI; if no handler resolves, a toast asks the user
     * to install the app.
     */
    public static void openAlipay(Context context) {
        if (isAlipayInstalled(context)) {
            Uri alipayUrl = Uri.parse("alipays://platformapi/startapp?appId=20000067");
            Intent intent = new Intent(Intent.ACTION_VIEW, alipayUrl);
            context.startActivity(intent);
        } else {
            QDUtil.showToast(context, R.string.install_alipay);
        }
    }

    /**
     * Compares the year and day of year with the current date in the default locale's calendar.
     */
    public static boolean isToday(java.util.Calendar cal) {
        java.util.Calendar today = java.util.Calendar.getInstance(Locale.getDefault());
        int year = cal.get(java.util.Calendar.YEAR);
        int day = cal.get(java.util.Calendar.DAY_OF_YEAR);
        return year == today.get(java.util.Calendar.YEAR) && day - today.get(java.util.Calendar.DAY_OF_YEAR) == 0;
    }

    /**
     * Parses own department info shaped like "code,name/...|code,name/..." into code→name, using
     * only the text before each "/". An entry without a comma throws and is caught, so the map
     * keeps whatever was parsed before it.
     */
    public static Map<String, String> getOwnDeptMap() {
        Map<String, String> deptNameMap = new HashMap<>();

        String ownDeptInfo = QDLoginInfo.getInstance().getOwnDeptInfo();
        if (!TextUtils.isEmpty(ownDeptInfo)) {
            try {
                String[] deptInfoArray;
                if (ownDeptInfo.contains("|")) {
                    deptInfoArray = ownDeptInfo.split("\\|");
                } else {
                    deptInfoArray = new String[1];
                    deptInfoArray[0] = ownDeptInfo;
                }

                for (String deptStr : deptInfoArray) {

                    // The text before the first "/" must hold "code,name"; for "D1,Sales/x" the
                    // entry becomes D1→Sales.
                    String[] deptArrays = deptStr.split("/")[0].split(",");
                    deptNameMap.put(deptArrays[0], deptArrays[1]);
                }


            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return deptNameMap;
    }

    /**
     * True only when the active network exists and is of the Wi-Fi type; no active network gives
     * false.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Returns the installed version name; the literal default is used only if the app's own
     * package lookup fails.
     */
    public static String getVersionName(Context context) {
        String versionName = "1.0.01";
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 打卡时间
     */

    public static void saveClockOffTime(Context context, String lastClockOff) {
        // The preferences file name combines the user id and lastClockOff, so each user and each
        // key string gets its own file holding the current time.
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.garvavan.teamwork.clocktime." + QDLoginInfo.getInstance().getUserId() + "." + lastClockOff, Context.MODE_PRIVATE);
        if (sharedPreferences == null)
            return;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null)
            return;

        editor.putLong("lastClockOffTime", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Must be called with the same lastClockOff string as saveClockOffTime; it returns 0 when
     * nothing has been saved.
     */
    public static long getLastClockOffTime(Context context, String lastClockOff) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.garvavan.teamwork.clocktime." + QDLoginInfo.getInstance().getUserId() + "." + lastClockOff, Context.MODE_PRIVATE);

        long lastClockOffTime = sharedPreferences.getLong("lastClockOffTime", 0);

        return lastClockOffTime;
    }


    /**
     * Reads the value savePunchId stored in the same per-user file; empty when unset.
     */
    public static String getPunchId(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.garvavan.teamwork.punch." + QDLoginInfo.getInstance().getUserId(), Context.MODE_PRIVATE);
        return sharedPreferences.getString("punchId", "");

    }

    /**
     * Stores version in a single global preferences file that is not tied to any user.
     */
    public static void saveVersion(Context context, int version) {
        SharedPreferences thisVersion = context.getSharedPreferences("com.garvavan.teamwork.ver", Context.MODE_PRIVATE);
        if (thisVersion == null)
            return;
        SharedPreferences.Editor edit = thisVersion.edit();
        if (edit == null)
            return;
        edit.putInt("ver", version);
        edit.apply();
    }

    /**
     * Returns 0 if saveVersion has never run.
     */
    public static int getSavedVersion(Context context) {
        SharedPreferences thisVersion = context.getSharedPreferences("com.garvavan.teamwork.ver", Context.MODE_PRIVATE);
        return thisVersion.getInt("ver", 0);
    }

    /**
     * Returns the weekday for a library Calendar date, with 0 for Sunday through 6 for Saturday.
     */
    public static int getWeekDay(Calendar calendar) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        // The library calendar's months start at 1 while java.util.Calendar's start at 0, hence
        // the minus one.
        cal.set(calendar.getYear(), calendar.getMonth() - 1, calendar.getDay());

        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); subtracting one shifts it to start at
        // 0.
        int dayOfWeekOfMonth = cal.get(java.util.Calendar.DAY_OF_WEEK) - 1;

        return dayOfWeekOfMonth;
    }

    /**
     * Opens a content URI with the given type in another app; on Android 7 and later the viewer
     * gets temporary read and write grants. A missing handler is not caught here.
     */
    public static void viewUri(View view, Uri local, String type) {
        final Context context = view.getContext();
        //定义一个Intent对象，使用隐式的方式，android会在清单文件中找到对应action的activity
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        //设置数据源和类型
        intent.setDataAndType(local, type);
        context.startActivity(intent);
    }

    public static void showSoftInput(EditText editText, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The showSoftInput call targets the edit text, and the toggle that follows forces the
        // keyboard up even when the view is not yet focused.
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * 设置听筒或扬声器模式播放，已插入耳机时不做设置
     *
     * @param context
     * @param speakerOff
     */
    public static void setSpeakerMode(Context context, boolean speakerOff) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        //判断耳机是否已经打开
        if (isHeadsetPlugged(audioManager))
            return;
        if (speakerOff) {//开启听筒模式
            audioManager.setSpeakerphoneOn(false);// 关闭扬声器
            // 把声音设定成Earpiece（听筒）出来，设定为正在通话中
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {//关闭听筒模式
            audioManager.setSpeakerphoneOn(true);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    /**
     * 判断是否插入耳机
     */
    public static boolean isHeadsetPlugged(AudioManager audioManager) {
        // A null manager counts as no headset.
        if (audioManager == null)
            return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android 6 and later, it scans all audio devices and returns true on the first
            // wired headphone or headset.
            AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
            for (AudioDeviceInfo deviceInfo : audioDevices) {
                if (deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    return true;
                }
            }
        } else {
            // Older versions fall back to the manager's wired-headset flag.
            return audioManager.isWiredHeadsetOn();
        }
        return false;
    }

    /**
     * Starts the system crop activity for a square 160×160 crop and returns the output path at
     * once, before the crop happens. The caller reads the file when request code 113 comes back to
     * the activity's result handler.
     */
    public static String cropImage(final Activity context, final File file) {
        String outputPath = "";
        Intent intent = new Intent("com.android.camera.action.CROP");

        Uri uri = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(file);

        } else {
            uri = AndPermission.getFileUri(context, file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");

        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 160);
        intent.putExtra("outputY", 160);


        // The output name is based on the current milliseconds; on Android 11 and later the file
        // goes to the public Pictures directory instead of cropPath.
        outputPath = StoragePaths.cropPath + System.currentTimeMillis() + ".png";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            outputPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + File.separator + System.currentTimeMillis() + ".png";
        }
        // The crop activity writes to this URI through the EXTRA_OUTPUT extra below.
        Uri outputUri = Uri.parse("file:///" + outputPath);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        context.startActivityForResult(intent, 113);

        return outputPath;
    }

}
