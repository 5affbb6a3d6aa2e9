/*
 * Drives the attendance clock screen. onCreateView inflates the layout once and keeps it in
 * rootView. onActivityCreated starts a one-second clock, loads the attendance groups and selects
 * the first one. selectGroup loads today's punch, showNextRule picks the first rule with an
 * unclocked side, and updateSignButton enables the clock button only while a GPS or Wi-Fi place of
 * the group matches. Location updates, a group picked in QDSignGroupActivity and each successful
 * punch rerun that matching, and punch keeps the button disabled until the server replies.
 */
package com.garvavan.teamwork.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldanix.base.bean.QDAttendance;
import com.eldanix.base.bean.QDPunch;
import com.eldanix.base.bean.QDPunchRule;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.database.QDAttendanceGroupDao;
import com.eldanix.base.database.QDPunchRuleDao;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.activity.QDSignGroupActivity;
import com.google.gson.JsonObject;

import java.util.List;

import unnamed.DateFormatUtil;
import unnamed.MultiClickListener;
import unnamed.PunchHelper;

/**
 * Clock page of the rule-based attendance (isNew): the user's attendance group, its next shift
 * to clock (on duty, then off duty, rule by rule) and a button enabled while the phone is at one
 * of the group's GPS places or on one of its Wi-Fi networks. QDClockOnAndOffFragment pushes the
 * location fixes in, possibly before the view exists.
 */
public class QDPunchFragment extends QDBaseFragment {
    /**
     * onCreateView inflates only while this is null, so a recreated fragment view returns the same
     * tree with the same child references.
     */
    public View rootView;
    public TextView groupView, ruleView, clockView, timeView, locationView;
    public View signLayout;
    /**
     * Read from QDAttendanceGroupDao after a successful load. groupIndex indexes into this list,
     * and attendance holds the selected element; attendance stays null until a group is selected.
     */
    public List<QDAttendance> attendances;
    public QDAttendance attendance;
    public int groupIndex;
    /** The rule to clock next and the kind of punch, 1 on duty or 2 off duty. */
    public QDPunchRule rule;
    public int punchType;
    /**
     * Last fix passed to updateLocation; only meaningful while located is true.
     */
    public double latitude, longitude;
    public String address;
    /**
     * False before the first fix and after onLocationFailed; GPS matching is skipped while it is
     * false.
     */
    public boolean located;
    /** The place the phone matched, and "gps" or "wifi". */
    public JsonObject matched;
    public String matchedType;
    /**
     * Bound to the Looper of the thread that creates the fragment. That must be the main thread,
     * because ticker updates timeView.
     */
    public Handler handler = new Handler();
    public Runnable ticker = new Runnable() {
        @Override
        public void run() {
            timeView.setText(DateFormatUtil.format(System.currentTimeMillis(), "HH:mm:ss"));
            // Reposts itself every second; onDestroy removes it, otherwise it would keep updating
            // timeView after the fragment is gone.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_punch, container, false);
            groupView = rootView.findViewById(R.id.tv_group);
            ruleView = rootView.findViewById(R.id.tv_rule);
            clockView = rootView.findViewById(R.id.tv_clock);
            timeView = rootView.findViewById(R.id.tv_time);
            locationView = rootView.findViewById(R.id.tv_location);
            signLayout = rootView.findViewById(R.id.layout_sign);
            // Stays disabled until updateSignButton finds a matching place.
            signLayout.setEnabled(false);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // post rather than a direct run, so the first tick happens on the next pass of the loop
        // and then repeats every second.
        handler.post(ticker);
        // A fix may have arrived before the view existed, in which case updateLocation only stored
        // it; it is shown here.
        if (located) {
            locationView.setText(address);
        }
        // The load is asynchronous. Until it succeeds, attendance is null, so the group click and
        // updateSignButton do nothing.
        PunchHelper.loadAttendanceList(new QDResultCallBack<List<QDAttendance>>() {
            @Override
            public void onSuccess(List<QDAttendance> list) {
                // the group picker lists the stored groups, so their order is the one used here
                attendances = QDAttendanceGroupDao.getInstance().getAttendanceList();
                // With no groups, attendance stays null and the clock button remains disabled.
                if (attendances.size() == 0) {
                    groupView.setText(R.string.str_empty);
                } else {
                    selectGroup(0);
                }
            }

            @Override
            public void onError(String error) {
                QDUtil.showToast(context, error);
            }
        });
        groupView.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // Nothing to change while the groups are still loading or none exist.
                if (attendance == null) {
                    return;
                }
                Intent intent = new Intent(context, QDSignGroupActivity.class);
                // The picker receives the current index and returns the chosen one under the same
                // "index" key. Request code 10000 must match the check in onActivityResult.
                intent.putExtra("index", groupIndex);
                intent.putExtra("isNew", true);
                startActivityForResult(intent, 10000);
            }
        });
        signLayout.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                punch();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the self-reposting clock when the fragment is destroyed.
        handler.removeCallbacks(ticker);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or null data keeps the current group; a result without "index" falls
        // back to group 0.
        if (requestCode == 10000 && resultCode == Activity.RESULT_OK && data != null) {
            selectGroup(data.getIntExtra("index", 0));
        }
    }

    /**
     * May be called before onCreateView. The values are stored first, so onActivityCreated can
     * show the address and updateSignButton can match against the fix later.
     */
    public void updateLocation(double latitude, double longitude, String address) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        located = true;
        // locationView is null until onCreateView runs; in that case onActivityCreated shows the
        // address later.
        if (locationView != null) {
            locationView.setText(address);
        }
        // Returns at once while no group is selected, so a fix arriving before the groups load has
        // no effect on the button yet.
        updateSignButton();
    }

    public void onLocationFailed() {
        // The old coordinates stay in the fields but are ignored, because GPS matching requires
        // located.
        located = false;
        if (locationView != null) {
            locationView.setText(R.string.location_error);
        }
        // a Wi-Fi place can still match
        updateSignButton();
    }

    /**
     * Loads today's punch of the group, which tells which rules are already clocked.
     */
    public final void selectGroup(int index) {
        // index must lie within attendances, or get throws IndexOutOfBoundsException.
        groupIndex = index;
        attendance = attendances.get(index);
        groupView.setText(attendance.getName());
        PunchHelper.loadPunch(attendance.getId(), new QDResultCallBack<QDPunch>() {
            @Override
            public void onSuccess(QDPunch punch) {
                showNextRule(punch);
            }

            @Override
            public void onError(String error) {
                QDUtil.showToast(context, error);
            }
        });
    }

    public final void showNextRule(QDPunch punch) {
        rule = null;
        // Takes the first rule, in the order the DAO returns them, that still has a side to clock,
        // and prefers its on side. Example: rule A has both sides clocked and rule B has on
        // clocked and off 0, so rule becomes B with punchType 2.
        for (QDPunchRule item : QDPunchRuleDao.getInstance().getRuleListByPunchId(punch.getId())) {
            // A zero on or off value marks the side still to be clocked.
            if (item.getOnPunch() == 0 || item.getOffPunch() == 0) {
                rule = item;
                punchType = item.getOnPunch() == 0 ? 1 : 2;
                break;
            }
        }
        // Either every rule is clocked or the punch has no rules. The page shows finished, and
        // updateSignButton then disables the button.
        if (rule == null) {
            ruleView.setText("");
            clockView.setText(R.string.punch_finished);
        } else {
            // context, not the fragment's getString: the reply may come after the page was left
            ruleView.setText(context.getString(R.string.go_on_work) + " " + rule.getOnTime() + "  " + context.getString(R.string.go_off_work) + " " + rule.getOffTime());
            clockView.setText(punchType == 1 ? R.string.clock_in : R.string.clock_out);
        }
        // The rule may have changed, so matching is redone; with rule null no place is tried and
        // the button is disabled.
        updateSignButton();
    }

    /**
     * GPS places are tried first (when the group allows GPS and there is a fix), then Wi-Fi.
     */
    public final void updateSignButton() {
        if (attendance == null) {
            return;
        }
        // Cleared first so a place matched for an earlier rule or fix can never keep the button
        // enabled.
        matched = null;
        // GPS is tried only with a rule to clock, a current fix and a group gpsStatus of 1.
        if (rule != null && located && attendance.getGpsStatus() == 1) {
            matched = PunchHelper.matchGps(attendance.getGpsList(), latitude, longitude);
            matchedType = "gps";
        }
        // Wi-Fi is tried only when GPS found nothing. It overwrites matchedType, so after a Wi-Fi
        // attempt the field reads "wifi" even when nothing matched.
        if (rule != null && matched == null && attendance.getWifiStatus() == 1) {
            matched = PunchHelper.matchWifi(context, attendance.getWifiList());
            matchedType = "wifi";
        }
        // The enabled state and the background are both driven by the same match result, so they
        // always agree.
        signLayout.setEnabled(matched != null);
        signLayout.setBackgroundResource(matched != null ? R.drawable.bg_sign_round : R.drawable.bg_sign_round_unfocus);
        if (matched != null) {
            // The matched place must have a "name" key. The left icon shows whether the match came
            // from GPS or Wi-Fi.
            locationView.setText(matched.get("name").getAsString());
            locationView.setCompoundDrawablesRelativeWithIntrinsicBounds(matchedType.equals("gps") ? R.mipmap.ic_punch_location : R.mipmap.ic_punch_wifi, 0, 0, 0);
        } else if (rule != null && located) {
            locationView.setText(R.string.distance_too_far);
            locationView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    public final void punch() {
        // Disabled while the request runs, so a second tap cannot send a second punch.
        signLayout.setEnabled(false);
        // Sends punchType, the matched place and its source, the rule's punch id and index, and
        // the group id. rule is non-null here, because the button is only enabled when a rule
        // exists.
        PunchHelper.punch(punchType, matched, matchedType, rule.getPunchId(), rule.getRuleIndex(), attendance.getId(), new QDResultCallBack<QDPunch>() {
            @Override
            public void onSuccess(QDPunch punch) {
                // The reply is the updated punch, so the next unclocked rule is shown and matching
                // runs again.
                showNextRule(punch);
            }

            @Override
            public void onError(String error) {
                QDUtil.showToast(context, error);
                // Re-enabled on failure so the user can retry with the same match.
                signLayout.setEnabled(true);
            }
        });
    }
}
