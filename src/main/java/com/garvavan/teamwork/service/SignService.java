/*
 * Runs automatic attendance punching in the background. Once location permission is granted, it
 * takes a single high-accuracy location fix, and a one-thread scheduler repeats that fix every 60
 * seconds; each fix result starts a sign flow. The flow walks every attendance group and finds its
 * punch record and rules, from local DAOs or loaded through PunchHelper. It matches the device
 * against the group's GPS points first and its Wi-Fi list second, and punches when the current
 * minute falls in the half-hour window before on-time or after off-time. The static instance lets
 * other code attach a SignCallback that hears of successful punches.
 */
package com.garvavan.teamwork.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.eldanix.base.bean.QDAttendance;
import com.eldanix.base.bean.QDPunch;
import com.eldanix.base.bean.QDPunchRule;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.database.QDAttendanceGroupDao;
import com.eldanix.base.database.QDPunchDao;
import com.eldanix.base.database.QDPunchRuleDao;
import com.eldanix.base.util.QDLog;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.yanzhenjie.permission.AndPermission;
import unnamed.DateFormatUtil;
import unnamed.PermissionHelper;
import unnamed.PunchHelper;
import com.google.gson.JsonObject;
import com.yanzhenjie.permission.runtime.Permission;

/**
 * 打卡服务
 */
public class SignService extends Service {

    /**
     * Coordinates of the last successful fix. Both stay 0 until a fix with error code 0 arrives,
     * and checkLocationPunch skips GPS matching while either is 0.
     */
    private double latitude;
    private double longitude;
    /**
     * Latest successful AMapLocation, exposed through getLocation.
     */
    private AMapLocation location;
    private AMapLocationClient locationClient;
    /**
     * Set before the permission request so later onStartCommand calls don't start a second
     * scheduler; cleared in onDestroy.
     */
    private boolean started;
    /**
     * Single-thread scheduler that drives the 60-second cycle; startSignFlow also shuts it down
     * when reloading finds no attendance group.
     */
    private ScheduledExecutorService scheduler;

    /**
     * Returns the service recorded by the first onStartCommand, or null before that or after
     * onDestroy.
     */
    public static SignService getInstance() {
        return instance;
    }

    /**
     * Only one listener is held; a new one replaces the previous one.
     */
    public void setCallback(SignCallback callback) {
        this.callback = callback;
    }

    public void clearCallback() {
        this.callback = null;
    }

    public AMapLocation getLocation() {
        return location;
    }

    private SignCallback callback;
    private static SignService instance;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the static reference stops getInstance from handing out a destroyed service.
        instance = null;
        started = false;
        // The client exists only after the permission request succeeded, hence the null check.
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding isn't supported; the service is driven only by start commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Only the first start records the instance; repeated starts keep it.
        if (instance == null) {
            instance = this;
        }
        // Periodic locating starts at most once per instance: it needs location permission
        // granted, the PermissionHelper flag set, no client yet and no earlier start. Otherwise
        // the command only keeps the service sticky.
        if (AndPermission.hasPermissions(getApplicationContext(), Permission.Group.LOCATION) && PermissionHelper.isLocationPermissionChecked(getApplicationContext()) && locationClient == null && !started) {
            startPeriodicLocating();
        }
        return START_STICKY;
    }

    private void startPeriodicLocating() {
        // Set before anything asynchronous, so a second onStartCommand arriving meanwhile skips
        // this method.
        started = true;
        // 动态申请权限
        PermissionHelper.requestLocationPermission(getApplicationContext(), new QDResultCallBack() {
            @Override
            public void onSuccess(Object object) {
                startLocating();
            }

            @Override
            public void onError(String description) {

            }
        });
        // 创建定时任务
        scheduler = Executors.newScheduledThreadPool(1);
        // The first run comes 60 seconds after scheduling, then one every 60 seconds, on the
        // scheduler's thread.
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // With a client, restarting the once-only location produces a fresh fix, and its
                // listener runs the sign flow.
                if (locationClient != null) {
                    locationClient.stopLocation();
                    locationClient.startLocation(); // 触发定位
                } else {
                    // Without a client no fix can have been stored, so latitude and longitude are
                    // still 0 and only Wi-Fi matching can lead to a punch.
                    startSignFlow();
                }
            }
        }, 60, 60, TimeUnit.SECONDS);
    }

    /**
     * 执行打卡流程
     */
    private void startSignFlow() {
        QDLog.e("SignService", "=======打卡流程开始========");
        // Cached groups are used first; only a null or empty cache triggers a reload through
        // PunchHelper.
        List<QDAttendance> attendances = QDAttendanceGroupDao.getInstance().getAttendanceList();
        if (attendances != null && attendances.size() > 0) {
            for (QDAttendance attendance : attendances) {
                handleAttendance(attendance);
            }
        } else {
            // 重新加载后处理
            PunchHelper.loadAttendanceList(new QDResultCallBack<List<QDAttendance>>() {
                @Override
                public void onSuccess(List<QDAttendance> attendances) {
                    // An empty reload means there are no shifts, so the scheduler is stopped;
                    // since started stays true, later start commands don't restart it.
                    if (attendances != null && attendances.size() > 0) {
                        for (QDAttendance attendance : attendances) {
                            handleAttendance(attendance);
                        }
                    } else {
                        // 没有班次
                        scheduler.shutdownNow();
                    }
                }

                @Override
                public void onError(String error) {
                    // 加载失败，等待下一次定时任务重试
                    QDLog.e("SignService", "loadAttendanceList error: " + error);
                }
            });
        }
    }

    /**
     * Shared by every punch request: success forwards to the registered SignCallback if one is
     * set, and errors are ignored.
     */
    private QDResultCallBack punchCallback = new QDResultCallBack() {
        @Override
        public void onSuccess(Object object) {
            if (callback != null) {
                callback.onSignFinished();
            }
        }

        @Override
        public void onError(String description) {

        }
    };

    /**
     * 处理打卡逻辑
     */
    private void handleAttendance(final QDAttendance attendance) {
        String groupId = attendance.getId();
        // A cached punch record is checked at once. Otherwise it is loaded by group id and checked
        // in the callback, and a load error skips this group for this cycle.
        QDPunch punch = QDPunchDao.getInstance().getPunchByGroupId(groupId);
        if (punch != null) {
            // 检查是否满足打卡条件
            checkLocationPunch(attendance, punch);
        } else {
            QDResultCallBack callBack = new QDResultCallBack<QDPunch>() {
                @Override
                public void onSuccess(QDPunch punch) {
                    checkLocationPunch(attendance, punch);
                }

                @Override
                public void onError(String error) {

                }
            };
            PunchHelper.loadPunch(groupId, callBack);
        }
    }

    /**
     * 根据位置打卡
     */
    private void checkLocationPunch(QDAttendance attendance, QDPunch punch) {
        // Rules belong to the punch record, so they are looked up by its id rather than the group
        // id.
        List<QDPunchRule> rules = QDPunchRuleDao.getInstance().getRuleListByPunchId(punch.getId());
        // 根据wifi或者GPS打卡
        boolean gpsStatus = attendance.getGpsStatus() == 1;
        boolean wifiStatus = attendance.getWifiStatus() == 1;
        // GPS is tried first, and a matched point ends the check without looking at Wi-Fi.
        if (latitude != 0 && longitude != 0 && gpsStatus) {
            // PunchHelper gives the matched position as JSON, or null when none matches; that JSON
            // is sent with the punch.
            JsonObject gps = PunchHelper.matchGps(attendance.getGpsList(), latitude, longitude);
            if (gps != null) {
                handleRules(rules, gps, "gps", attendance.getId());
                return;
            }
        }
        // Reached when GPS is disabled, no fix exists, or no GPS point matched.
        if (wifiStatus) {
            JsonObject wifi = PunchHelper.matchWifi(getApplicationContext(), attendance.getWifiList());
            if (wifi != null) {
                handleRules(rules, wifi, "wifi", attendance.getId());
            }
        }
    }

    /**
     * 处理班次
     */
    private void handleRules(List<QDPunchRule> rules, JsonObject rulePosition, String locationType, String groupId) {
        for (QDPunchRule rule : rules) {
            // A rule is checked while either its on or off punch is still 0; rules with both done
            // are skipped.
            if (rule.getOnPunch() == 0 || rule.getOffPunch() == 0) {
                handleRule(rule, rulePosition, locationType, groupId);
            }
        }
    }

    /**
     * 检查是否需要打卡
     */
    private void handleRule(QDPunchRule rule, JsonObject rulePosition, String locationType, String groupId) {
        String onTime = rule.getOnTime();
        String offTime = rule.getOffTime();
        // Times are expected as "HH:mm"; hour and minute are passed on as strings.
        String[] onHourMinute = onTime.split(":");
        String[] offHourMinute = offTime.split(":");

        // Truncating to the minute makes, e.g., 09:00:45 count as 09:00, which is still inside an
        // on-window ending at 09:00.
        long currentTime = getCurrentMinuteMillis();
        // Example with on 09:00 and off 18:00: at 08:45 the first branch runs, at 18:10 the
        // second, and at 12:00 neither.
        if (isBeforeOnTime(onHourMinute[0], onHourMinute[1], currentTime)) {
            if (rule.getOnPunch() == 0) {
                QDLog.e("SignService", "开始上班打卡");
                // Type 1 is the on-duty punch and type 2 below is the off-duty one. Each sends the
                // matched position, location type, punch id, rule index and group id.
                PunchHelper.punch(1, rulePosition, locationType, rule.getPunchId(), rule.getRuleIndex(), groupId, punchCallback);
            } else {
                QDLog.e("SignService", "已经上班打卡");
            }
        } else if (isAfterOffTime(offHourMinute[0], offHourMinute[1], currentTime)) {
            if (rule.getOffPunch() == 0) {
                QDLog.e("SignService", "开始下班打卡");
                PunchHelper.punch(2, rulePosition, locationType, rule.getPunchId(), rule.getRuleIndex(), groupId, punchCallback);
            } else {
                QDLog.e("SignService", "已经下班打卡");
            }
        }

    }

    /**
     * 获取当前时间，以分钟为单位
     */
    private long getCurrentMinuteMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * 是否在上班前半小时内
     */
    private boolean isBeforeOnTime(String onHour, String onMinute, long currentTime) {
        long onTime = PunchHelper.getTodayTime(onHour, onMinute);
        QDLog.e("SignService", "time: " + DateFormatUtil.format(onTime, "yyyy-MM-dd HH:mm:ss") + ", currentTime: " + DateFormatUtil.format(currentTime, "yyyy-MM-dd HH:mm:ss"));
        // 30 * 60 * 1000 = 1,800,000 ms, half an hour.
        long space = 30 * 60 * 1000;
        // Both ends are inclusive: with on-time 09:00 the window runs from 08:30 through 09:00, so
        // at 09:01 no on-punch happens.
        return currentTime >= (onTime - space) && currentTime <= onTime;
    }

    /**
     * 是否在下班后半小时内
     */
    private boolean isAfterOffTime(String offHour, String offMinute, long currentTime) {
        long offTime = PunchHelper.getTodayTime(offHour, offMinute);
        QDLog.e("SignService", "time: " + DateFormatUtil.format(offTime, "yyyy-MM-dd HH:mm:ss") + ", currentTime: " + DateFormatUtil.format(currentTime, "yyyy-MM-dd HH:mm:ss"));
        long space = 30 * 60 * 1000;
        // The start is exclusive and the end inclusive: with off-time 18:00 the window is 18:01
        // through 18:30 at minute resolution, so 18:00 itself doesn't punch.
        return currentTime <= offTime + space && currentTime > offTime;
    }

    /**
     * 触发定位
     */
    private void startLocating() {
        // 初始化定位
        locationClient = new AMapLocationClient(getApplicationContext());
        // 设置定位回调监听
        locationClient.setLocationListener(locationListener);

        //初始化定位参数
        AMapLocationClientOption locationOption = new AMapLocationClientOption();
        //设置定位模式为高精度模式
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置是否只定位一次
        locationOption.setOnceLocation(true);
        //单次定位最新结果
        locationOption.setOnceLocationLatest(true);
        //设置是否返回地址信息
        locationOption.setNeedAddress(true);
        //设置网络请求超时时间
        locationOption.setHttpTimeOut(20000);
        //设置定位参数
        locationClient.setLocationOption(locationOption);

        //启动定位
        locationClient.stopLocation();
        // With setOnceLocation on, each start yields one fix, delivered to locationListener.
        locationClient.startLocation();
    }

    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            // Only fixes with error code 0 update the stored values; a failed fix keeps the
            // previous ones, and the sign flow runs either way.
            if (location != null && location.getErrorCode() == 0) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                SignService.this.location = location;
            }
            // 定位回调后开始打卡
            startSignFlow();
        }
    };

    /**
     * Called once for each punch request that succeeds.
     */
    public interface SignCallback {
        void onSignFinished();
    }

}
