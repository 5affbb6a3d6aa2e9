package com.garvavan.teamwork.activity;

import android.net.Uri;
import android.os.Bundle;

import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.fragment.QDClockOnAndOffFragment;

import unnamed.DateFormatUtil;

/**
 * Attendance screen: the clock-in and field sign-in tabs ("isNew" picks the new punch page). A link
 * qdim://sign?statistics=1 opens the records and the monthly summary instead.
 */
public class QDClockActivity extends QDBaseActivity {
    public QDClockOnAndOffFragment clockFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        initTitleView();
        tvTitleBack.setText(R.string.clock_in);
        // A page the fragment manager restored is kept, so that a fresh one does not stack on it.
        clockFragment = (QDClockOnAndOffFragment) getSupportFragmentManager().findFragmentById(R.id.fl_container);
        if (clockFragment == null) {
            clockFragment = QDClockOnAndOffFragment.newInstance(getIntent().getBooleanExtra("isNew", false));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_container, clockFragment)
                    .commit();
        }
        Uri uri = getIntent().getData();
        clockFragment.isStatistics = uri != null && "1".equals(uri.getQueryParameter("statistics"));
    }

    /**
     * Called by the clock and sign pages after the server stored a record: confirms it with its time
     * and place, and has the record pages reload it.
     */
    public void addRecord(String recordId, long timeMillis, String area, String note, boolean flag) {
        QDUtil.showToast(context, DateFormatUtil.format(timeMillis, "HH:mm") + " " + area);
        clockFragment.refreshCurrentPage();
    }
}
