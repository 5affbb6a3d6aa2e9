/*
 * Runs the clock-in and clock-out page: today's date and weekday, a clock that ticks every second,
 * a map marking the current position, the chosen clock group and a sign button.
 * QDClockOnAndOffFragment pushes position fixes in through updateLocation, which moves the marker
 * and rechecks the button against the group's coordinates and radius. Unless isNew is set, the
 * group list loads once, the first group is selected, and loadRecordStatus sets the button label
 * from today's records; picking another group in QDSignGroupActivity repeats that step. Pressing
 * the button posts a record through QDSignManager and passes the new record to QDClockActivity.
 */
package com.garvavan.teamwork.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.http.QDBaseEntity;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.manager.QDSignManager;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.activity.QDClockActivity;
import com.garvavan.teamwork.activity.QDSignGroupActivity;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import unnamed.AppUtil;
import unnamed.DateFormatUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class QDClockFragment extends QDBaseFragment {
    public View rootView;
    public TextView dateView;
    public TextView weekView;
    public TextView groupView;
    public TextView clockView;
    public TextView locationView;
    public TextureMapView mapView;
    public TextView timeView;
    public LinearLayout signLayout;
    /**
     * Set once in onActivityCreated; it supplies both the header date and the day used to query
     * records.
     */
    public Calendar calendar;
    public JsonArray groupList;
    public JsonObject currentGroup;
    /**
     * Position of currentGroup within groupList; it starts at 0, matching the first group that
     * loadClockGroups selects.
     */
    public int groupIndex;
    public String groupId;
    /**
     * Latitude and longitude of 0 are treated as "no fix yet" by setupMap and updateSignButton.
     */
    public double longitude;
    public double latitude;
    public String area;
    public AMap aMap;
    /**
     * When true, the button calls signOut instead of signNow, groups are not loaded, and no
     * distance check is made.
     */
    public boolean isNew;
    public boolean locationFixed;
    /**
     * Single-thread scheduler that drives timeTicker; initDateAndTimer replaces it and onDestroy
     * shuts it down.
     */
    public ScheduledExecutorService refreshTimer;
    /**
     * Runs on the scheduler's thread, so the text change is posted to the UI thread.
     */
    public Runnable timeTicker = new Runnable() {
        @Override
        public void run() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timeView.setText(DateFormatUtil.format(System.currentTimeMillis(), "HH:mm:ss"));
                }
            });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept, so later calls to onCreateView return the same view and its
        // state.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_clock, null);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        dateView = view.findViewById(R.id.tv_date);
        weekView = view.findViewById(R.id.tv_week);
        groupView = view.findViewById(R.id.tv_group);
        clockView = view.findViewById(R.id.tv_clock);
        locationView = view.findViewById(R.id.tv_location);
        TextView helpView = view.findViewById(R.id.tv_help);
        mapView = view.findViewById(R.id.map_view);
        timeView = view.findViewById(R.id.tv_time);
        signLayout = view.findViewById(R.id.layout_sign);

        // Stays disabled until updateSignButton has both a fix and a group within range.
        signLayout.setEnabled(false);

        signLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNew) {
                    signOut();
                } else {
                    signNow();
                }
            }
        });

        groupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // groupList is null until loadClockGroups succeeds, so taps before then do
                // nothing.
                if (groupList == null) {
                    return;
                }
                // Sends the current index and the whole list as JSON; the choice comes back to
                // onActivityResult under request code 10000.
                Intent intent = new Intent(context, QDSignGroupActivity.class);
                intent.putExtra("index", groupIndex);
                intent.putExtra("info", QDGson.getGson().toJson(groupList));
                startActivityForResult(intent, 10000);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The map view needs each lifecycle call forwarded: onCreate here, then resume, pause,
        // destroy and saveInstanceState in the methods below.
        mapView.onCreate(savedInstanceState);
        calendar = Calendar.getInstance();
        // calendar is set on the line above, before any record query reads it.
        if (!isNew) {
            loadClockGroups();
        }
        setupMap();
        initDateAndTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both the map and the ticking scheduler are released here, so no tick keeps running after
        // the fragment is gone.
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        if (refreshTimer != null && !refreshTimer.isShutdown()) {
            refreshTimer.shutdownNow();
            refreshTimer = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 10000) {
            if (data != null) {
                // Falls back to 0 when the extra is missing; records are reloaded only if the
                // selection actually changed.
                int newIndex = data.getIntExtra("index", 0);
                if (groupIndex != newIndex) {
                    groupIndex = newIndex;
                    currentGroup = groupList.get(groupIndex).getAsJsonObject();
                    groupId = currentGroup.get("id").getAsString();
                    groupView.setText(currentGroup.get("name").getAsString());
                    loadRecordStatus();
                }
            }
        }
    }

    /**
     * Stores the fix. If the map is not ready yet, no marker is drawn here; setupMap draws one
     * later if a fix exists by then.
     */
    public void updateLocation(double latitude, double longitude, String location, boolean fixed) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.area = location;
        this.locationFixed = fixed;
        if (aMap != null) {
            showLocationMarker();
        }
    }

    public void signOut() {

    }

    /**
     * Disables the button first so a second tap cannot send a duplicate. It branches on the label
     * text. For clock-out, a press 45 s after the stored time gives 45,000 ≤ 60,000, so it is
     * refused and the button re-enabled. actionText is kept so the label can be restored if the
     * request fails.
     */
    public final void signNow() {
        signLayout.setEnabled(false);
        String actionText = clockView.getText().toString();

        if (actionText.equalsIgnoreCase(getResources().getString(R.string.clock_in))) {
            // Stores the clock-in time under this group so a following clock-out can be measured
            // against it.
            AppUtil.saveClockOffTime(context, groupId);
        } else if (actionText.equalsIgnoreCase(getResources().getString(R.string.clock_out))) {
            long signTime = AppUtil.getLastClockOffTime(context, groupId);
            long timeDiff = System.currentTimeMillis() - signTime;

            // A clock-out within one minute of the last record is refused
            if (timeDiff <= 60 * 1000) {
                QDUtil.showToast(context, R.string.warn_clock_off);
                signLayout.setEnabled(true);

                return;
            }
            // Updates the stored time so the next clock-out is measured from this one.
            AppUtil.saveClockOffTime(context, groupId);
        }
        // Shows a "signing" label while the request is pending.
        clockView.setText(R.string.sign_signing);

        Map<String, Object> param = new HashMap<>();
        param.put("group_id", groupId);
        param.put("user_id", QDLoginInfo.getInstance().getUserId());
        param.put("user_name", QDLoginInfo.getInstance().getUserName());
        param.put("longitude", longitude);
        param.put("latitude", latitude);
        param.put("area", area);
        param.put("note", "");
        QDSignManager.getInstance().recordAdd(param, new QDResultCallBack<String>() {
            @Override
            public void onSuccess(String entity) {
                JsonObject recordEntity = QDGson.getGson().fromJson(entity, JsonObject.class);
                signLayout.setEnabled(true);
                // After any successful record the label becomes clock-out. The activity receives
                // the server's record id together with the local time.
                clockView.setText(R.string.clock_out);
                ((QDClockActivity) getActivity()).addRecord(recordEntity.get("id").getAsString(), System.currentTimeMillis(), area, "", false);
            }

            @Override
            public void onError(String errorData) {
                QDUtil.showToast(context, errorData);
                signLayout.setEnabled(true);
                clockView.setText(actionText);
            }
        });
    }

    /**
     * Whichever of the fix and the group arrives last completes the check, because both
     * showLocationMarker and loadRecordStatus call this. The distance in metres is compared with
     * area_limit, or 50 when that field is absent. For example, 72.4 m against a default of 50
     * disables the button and shows the too-far text.
     */
    public final void updateSignButton() {
        if (latitude == 0) {
            return;
        }
        // The isNew mode enables the button with no distance check.
        if (isNew) {
            signLayout.setBackgroundResource(R.drawable.bg_sign_out_round);
            signLayout.setEnabled(true);
        } else {
            if (currentGroup == null) {
                return;
            }
            LatLng currentLatlng = new LatLng(latitude, longitude);
            LatLng groupLatlng = new LatLng(currentGroup.get("latitude").getAsDouble(), currentGroup.get("longitude").getAsDouble());
            float distance = AMapUtils.calculateLineDistance(currentLatlng, groupLatlng);
            float minDistance = currentGroup.has("area_limit") ? currentGroup.get("area_limit").getAsFloat() : 50;
            if (distance > minDistance) {
                locationView.setText(R.string.distance_too_far);
                signLayout.setBackgroundResource(R.drawable.bg_sign_round_unfocus);
                signLayout.setEnabled(false);
            } else {
                signLayout.setBackgroundResource(R.drawable.bg_sign_round);
                signLayout.setEnabled(true);
                locationView.setText(area);
                locationView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.mipmap.ic_current_location, 0, 0, 0);
            }
        }
    }

    /**
     * Gestures and zoom controls are turned off, so the map only displays the position.
     */
    public void setupMap() {
        aMap = mapView.getMap();
        aMap.getUiSettings().setAllGesturesEnabled(false);
        aMap.getUiSettings().setZoomControlsEnabled(false);
        if (latitude != 0 && longitude != 0) {
            showLocationMarker();
        }
    }

    public final void showLocationMarker() {
        // Clearing first means only the latest marker is shown; the camera centres on it at zoom
        // 16.
        aMap.clear();
        LatLng currentLatlng = new LatLng(latitude, longitude);
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatlng, 16));
        aMap.addMarker(new MarkerOptions().position(currentLatlng).draggable(false));
        updateSignButton();
    }

    /**
     * A response whose server time differs from the device clock by more than 300,000 ms, for
     * example by 400,000 ms, only shows a warning with the server time. No group is selected then,
     * so the button stays disabled.
     */
    public final void loadClockGroups() {
        QDSignManager.getInstance().getClockGroupList(new QDResultCallBack<QDBaseEntity>() {
            @Override
            public void onSuccess(QDBaseEntity entity) {
                // Server and device clocks differ by more than five minutes
                if (Math.abs(entity.getTime() - System.currentTimeMillis()) > 5 * 60 * 1000) {
                    locationView.setText(String.format(getResources().getString(R.string.time_offset_too_large),
                            DateFormatUtil.format(entity.getTime(), "yyyy-MM-dd HH:mm:ss")));
                } else if (entity.getStatus() == 1) {
                    groupList = (JsonArray) entity.getData();
                    // An empty list leaves currentGroup null, which keeps the button disabled.
                    if (groupList.size() == 0) {
                        return;
                    }
                    currentGroup = groupList.get(0).getAsJsonObject();
                    groupId = currentGroup.get("id").getAsString();
                    loadRecordStatus();
                    groupView.setText(currentGroup.get("name").getAsString());
                }
            }

            @Override
            public void onError(String code) {
                QDUtil.showToast(context, code);
            }
        });
    }

    /**
     * Queries the selected group's records for the calendar's day as yyyyMMdd. Any record means
     * the next action is clock-out; none, or an error, gives clock-in. Either way the button is
     * rechecked afterwards.
     */
    public final void loadRecordStatus() {
        String date = DateFormatUtil.format(calendar.getTimeInMillis(), "yyyyMMdd");

        QDSignManager.getInstance().getGroupRecordList(groupId, date, new QDResultCallBack<String>() {
            @Override
            public void onSuccess(String entity) {
                JsonObject recordEntity = QDGson.getGson().fromJson(entity, JsonObject.class);
                if (recordEntity.getAsJsonArray("list").size() == 0) {
                    clockView.setText(R.string.clock_in);
                } else {
                    clockView.setText(R.string.clock_out);
                }
                updateSignButton();
            }

            @Override
            public void onError(String errorData) {
                clockView.setText(R.string.clock_in);
                updateSignButton();
            }
        });
    }

    @SuppressLint("StringFormatMatches")
    public final void initDateAndTimer() {
        String weekString = "";
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; each value maps to a
        // short weekday label.
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case 1:
                weekString = "周日";
                break;
            case 2:
                weekString = "周一";
                break;
            case 3:
                weekString = "周二";
                break;
            case 4:
                weekString = "周三";
                break;
            case 5:
                weekString = "周四";
                break;
            case 6:
                weekString = "周五";
                break;
            case 7:
                weekString = "周六";
                break;
        }
        // Calendar.MONTH is zero-based, hence the +1.
        dateView.setText(String.format(getResources().getString(R.string.sign_date), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH)));
        weekView.setText(weekString);

        // Shuts down any earlier scheduler so repeated calls do not stack tickers.
        if (refreshTimer != null) {
            refreshTimer.shutdownNow();
        }
        refreshTimer = Executors.newScheduledThreadPool(1);
        // The first tick runs at once (delay 0), then once each second.
        refreshTimer.scheduleAtFixedRate(timeTicker, 0, 1, TimeUnit.SECONDS);
    }
}
