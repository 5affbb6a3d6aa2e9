package unnamed;

import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.eldanix.base.bean.QDAttendance;
import com.eldanix.base.bean.QDPunch;
import com.eldanix.base.bean.QDPunchRule;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.database.QDAttendanceGroupDao;
import com.eldanix.base.database.QDPunchDao;
import com.eldanix.base.database.QDPunchRuleDao;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.http.QDHttpUtil;
import com.eldanix.base.http.service.QDSignService;
import com.eldanix.base.manager.QDSignManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Automatic clock-in of SignService: the attendance groups and their punch rules (loaded from the
 * server into the DAOs), matching the phone's place against a group's locations, and the punch.
 * A group's gps_list is a JSON array of {latitude, longitude, range (m), name}, its wifi_list one
 * of {name (SSID), mac (BSSID)}.
 */
public class PunchHelper {

    public static void loadAttendanceList(final QDResultCallBack<List<QDAttendance>> callBack) {
        QDHttpUtil.request(service().getSelfGroupList(), JsonElement.class, new QDResultCallBack<JsonElement>() {
            @Override
            public void onSuccess(JsonElement data) {
                List<QDAttendance> list = QDGson.getGson().fromJson(data, new TypeToken<List<QDAttendance>>() {
                }.getType());
                QDAttendanceGroupDao.getInstance().insertAttendanceList(list);
                callBack.onSuccess(list);
            }

            @Override
            public void onError(String error) {
                callBack.onError(error);
            }
        });
    }

    /**
     * Today's punch of the group with its rules (which of them are punched), stored and handed
     * over as a QDPunch.
     */
    public static void loadPunch(String groupId, final QDResultCallBack<QDPunch> callBack) {
        QDHttpUtil.request(service().getPunchInfo(groupId), JsonElement.class, new QDResultCallBack<JsonElement>() {
            @Override
            public void onSuccess(JsonElement data) {
                QDPunch punch = QDGson.getGson().fromJson(data, QDPunch.class);
                List<QDPunchRule> rules = QDGson.getGson().fromJson(data.getAsJsonObject().get("rules"), new TypeToken<List<QDPunchRule>>() {
                }.getType());
                QDPunchDao.getInstance().insertPunch(punch);
                QDPunchRuleDao.getInstance().insertRuleList(rules);
                callBack.onSuccess(punch);
            }

            @Override
            public void onError(String error) {
                callBack.onError(error);
            }
        });
    }

    /**
     * The first GPS location of the list within its range of (latitude, longitude), or null.
     */
    public static JsonObject matchGps(String gpsList, double latitude, double longitude) {
        float[] distance = new float[1];
        for (JsonElement element : QDGson.getGson().fromJson(gpsList, JsonArray.class)) {
            JsonObject gps = element.getAsJsonObject();
            Location.distanceBetween(latitude, longitude, gps.get("latitude").getAsDouble(), gps.get("longitude").getAsDouble(), distance);
            if (distance[0] <= gps.get("range").getAsDouble()) {
                return gps;
            }
        }
        return null;
    }

    /**
     * The Wi-Fi of the list the phone is connected to (by BSSID), or null.
     */
    public static JsonObject matchWifi(Context context, String wifiList) {
        WifiInfo info = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        for (JsonElement element : QDGson.getGson().fromJson(wifiList, JsonArray.class)) {
            JsonObject wifi = element.getAsJsonObject();
            if (wifi.get("mac").getAsString().equalsIgnoreCase(info.getBSSID())) {
                return wifi;
            }
        }
        return null;
    }

    /**
     * Punches rule ruleIndex of the group: type 1 on duty, 2 off duty, at the matched location
     * (locationType "gps" or "wifi"). Then today's punch is reloaded, so the rule reads as punched,
     * and handed to the callback.
     */
    public static void punch(int type, JsonObject location, String locationType, String punchId, int ruleIndex,
                             final String groupId, final QDResultCallBack callBack) {
        Map<String, Object> params = new HashMap<>();
        for (String key : location.keySet()) {
            params.put(key, location.get(key).getAsString());
        }
        params.put("group_id", groupId);
        params.put("punch_id", punchId);
        params.put("rule_index", ruleIndex);
        params.put("kq_type", type);
        params.put("punch_type", locationType);
        params.put("punch_data", location.get("name").getAsString());
        QDHttpUtil.request(service().addPunch(params), JsonElement.class, new QDResultCallBack<JsonElement>() {
            @Override
            public void onSuccess(JsonElement data) {
                loadPunch(groupId, callBack);
            }

            @Override
            public void onError(String error) {
                callBack.onError(error);
            }
        });
    }

    /**
     * Today at hour:minute, in milliseconds.
     */
    public static long getTodayTime(String hour, String minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
        calendar.set(Calendar.MINUTE, Integer.parseInt(minute));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static QDSignService service() {
        QDSignManager.getInstance();
        return QDSignManager.service;
    }
}
