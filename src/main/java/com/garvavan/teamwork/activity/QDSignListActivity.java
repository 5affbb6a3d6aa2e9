/*
 * Shows the user's own sign-in records and the report records on two tabs of a pager. Loading is
 * chained: the own-records request starts in onCreate, and its success handler stores that list
 * before it asks for the report list. The report success handler then hands both lists to the
 * pager adapter and refreshes its pages. An error at either step shows a toast and stops the
 * chain, so the pages are not filled.
 */
package com.garvavan.teamwork.activity;

import android.net.Uri;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.eldanix.base.QDClient;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.util.QDStringUtil;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.entity.QDSignModel;

import java.util.List;

import unnamed.SignPagerAdapter;
import com.google.gson.reflect.TypeToken;

/**
 * 签到列表显示页面
 *
 */
public class QDSignListActivity extends QDBaseActivity {
    public TabLayout tabLayout;
    public ViewPager viewPager;
    /**
     * Both lists are parsed from JSON strings returned by the server callbacks. selfRecords is
     * always set before the report request starts, so it is present when the report callback
     * pushes both lists into the adapter.
     */
    public List<QDSignModel.ListBean> selfRecords, reportRecords;
    public String[] tabTitles;
    public String selfTitle, reportTitle;
    public SignPagerAdapter pagerAdapter;
    public QDResultCallBack selfRecordCallBack = new QDResultCallBack<String>() {
        @Override
        public void onSuccess(String data) {
            selfRecords = QDGson.getGson().fromJson(data, new TypeToken<List<QDSignModel.ListBean>>() {
            }.getType());
            QDClient.getInstance().getSelfManager().getRecordReport(reportCallBack);
        }

        @Override
        public void onError(String msg) {
            QDUtil.showToast(context, "获取记录失败：" + msg);
        }
    };
    public QDResultCallBack reportCallBack = new QDResultCallBack<String>() {
        @Override
        public void onSuccess(String data) {
            reportRecords = QDGson.getGson().fromJson(data, new TypeToken<List<QDSignModel.ListBean>>() {
            }.getType());
            pagerAdapter.setSelfRecords(selfRecords);
            pagerAdapter.setReportRecords(reportRecords);
            pagerAdapter.refreshPages();
        }

        @Override
        public void onError(String msg) {
            QDUtil.showToast(context, "获取记录失败：" + msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_list);
        // The starting tab comes from the "index" extra, replaced by the "flag" query parameter
        // when launched from a URI. 0 selects the own-records tab and 1 the report tab, following
        // the order of tabTitles.
        int flag = getIntent().getIntExtra("index", 0);
        Uri uri = getIntent().getData();
        if (uri != null) {
            flag = QDStringUtil.strToInt(uri.getQueryParameter("flag"));
        }
        initTitleView();
        tvTitleBack.setText(R.string.sign_sign);
        tabLayout = findViewById(R.id.tl_group_layout);
        viewPager = findViewById(R.id.vp_group_pager);
        selfTitle = getResources().getString(R.string.sign_self);
        reportTitle = getResources().getString(R.string.sign_report);
        tabTitles = new String[]{selfTitle, reportTitle};
        QDClient.getInstance().getSelfManager().getMineRecord(selfRecordCallBack);
        pagerAdapter = new SignPagerAdapter(context, tabTitles);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(flag);
    }
}
