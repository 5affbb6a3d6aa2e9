package com.garvavan.teamwork.activity;

import android.os.Bundle;

import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.fragment.QDClockOnAndOffFragment;

import unnamed.DateFormatUtil;

/**
 * Attendance screen: the clock-in and field sign-in tabs ("isNew" picks the new punch page).
 */
public class QDClockActivity extends QDBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        initTitleView();
        tvTitleBack.setText(R.string.clock_in);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fl_container, QDClockOnAndOffFragment.newInstance(getIntent().getBooleanExtra("isNew", false)))
                .commit();
    }

    /**
     * Called by the clock page after the server stored a clock record: confirms it with its time
     * and place.
     */
    public void addRecord(String recordId, long timeMillis, String area, String note, boolean flag) {
        QDUtil.showToast(context, DateFormatUtil.format(timeMillis, "HH:mm") + " " + area);
    }
}
