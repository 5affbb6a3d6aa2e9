/*
 * Hosts a two-page tab pager and, for sign pages, gets one device location and passes it to the
 * child pages. isNew, read from the newInstance arguments, and isStatistics choose the pages.
 * Statistics mode shows a self-record page and a summary page; otherwise it shows a punch page or
 * a clock page, plus a sign page. For sign pages, a valid fix from SignService is reused;
 * otherwise location permission is requested and a one-shot AMap lookup runs. handleLocation then
 * forwards the coordinates and address to the child pages.
 */
package com.garvavan.teamwork.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.google.android.material.tabs.TabLayout;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.util.QDLog;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.service.SignService;

import java.util.ArrayList;
import java.util.List;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import com.yanzhenjie.permission.runtime.Permission;
import unnamed.PermissionHelper;

public class QDClockOnAndOffFragment extends QDBaseFragment {
    public View rootView;
    public TabLayout tabLayout;
    public ViewPager viewPager;
    public QDPunchFragment punchFragment;
    public QDSignFragment signFragment;
    public QDClockFragment clockFragment;
    public QDSelfRecordFragment selfRecordFragment;
    public QDSelfRecordNewFragment selfRecordNewFragment;
    public QDSummaryFragment summaryFragment;
    public boolean isNew;
    /**
     * Public and read in onActivityCreated, so it must be set before that call to take effect.
     */
    public boolean isStatistics;
    public String[] tabTitles;
    public List<Fragment> fragments;
    /**
     * Recreated on each request; the previous client is destroyed first, and the last one is
     * destroyed in onDestroy.
     */
    public AMapLocationClient locationClient;
    public AMapLocationClientOption locationOption;
    public double longitude;
    public double latitude;
    public String address;

    /**
     * Passing the flag as an argument, rather than a field, keeps it across fragment recreation.
     */
    public static QDClockOnAndOffFragment newInstance(boolean isNew) {
        QDClockOnAndOffFragment fragment = new QDClockOnAndOffFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isNew", isNew);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_clock_on_and_off, null);
        }
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Defaults to false when the argument is absent.
        isNew = getArguments().getBoolean("isNew", false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabLayout = view.findViewById(R.id.tab_layout);
        viewPager = view.findViewById(R.id.view_pager);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The titles array must have an entry for each page, because getPageTitle indexes it by
        // position.
        if (isStatistics) {
            tabTitles = getResources().getStringArray(R.array.statistics_title_tabs);
        } else {
            tabTitles = getResources().getStringArray(R.array.sign_title_tabs);
        }
        setupViewPager();

        // Statistics pages need no location.
        if (!isStatistics) {
            // Reuse the sign service's last fix when it is valid, otherwise locate anew
            if (SignService.getInstance() == null || SignService.getInstance().getLocation() == null
                    || SignService.getInstance().getLocation().getErrorCode() != 0) {
                // When permission is granted a lookup starts; when it is refused a settings dialog
                // opens under request code 150.
                PermissionHelper.requestLocationPermissionForFragment(this, new QDResultCallBack() {
                    @Override
                    public void onSuccess(Object entity) {
                        requestLocation();
                    }

                    @Override
                    public void onError(String errorData) {
                        PermissionHelper.showPermissionSettingsDialogForFragment(QDClockOnAndOffFragment.this, 150,
                                "位置", Permission.Group.LOCATION);
                    }
                });
            } else {
                handleLocation(SignService.getInstance().getLocation());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationClient != null) {
            locationClient.onDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Coming back from that settings dialog with RESULT_CANCELED triggers a new location
        // attempt.
        if (resultCode == Activity.RESULT_CANCELED && requestCode == 150) {
            requestLocation();
        }
    }

    /**
     * Asks for a single high-accuracy fix with the cache disabled and the address included; the
     * result arrives in locationListener.
     */
    public final void requestLocation() {
        if (locationClient != null) {
            locationClient.onDestroy();
        }
        locationClient = new AMapLocationClient(getActivity().getApplicationContext());
        locationClient.setLocationListener(locationListener);

        locationOption = new AMapLocationClientOption();
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        locationOption.setOnceLocation(true);
        locationOption.setLocationCacheEnable(false);
        locationOption.setNeedAddress(true);

        locationClient.setLocationOption(locationOption);
        locationClient.startLocation();
    }

    public AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            if (null != amapLocation) {
                if (amapLocation.getErrorCode() == 0) {
                    handleLocation(amapLocation);
                } else {
                    QDUtil.showToast(context, "定位失败");
                    if (isNew) {
                        punchFragment.onLocationFailed();
                    }
                }
            }
        }
    };

    /**
     * Receives both fresh fixes and the reused SignService fix. The first page gets the
     * coordinates, and the clock page also gets fixed=false. The sign page gets them together with
     * isNew.
     */
    public final void handleLocation(AMapLocation location) {
        address = location.getAddress();
        location.getDescription();
        longitude = location.getLongitude();
        latitude = location.getLatitude();
        QDLog.e("QDGaoDeLocationActivity", "the longitude is:" + longitude + ", the latitude is:" + latitude);

        if (isNew) {
            punchFragment.updateLocation(latitude, longitude, address);
        } else {
            clockFragment.updateLocation(latitude, longitude, address, false);
        }
        signFragment.updateLocation(latitude, longitude, address, isNew);
    }

    /**
     * Creates exactly two pages in an order that matches the tab titles.
     */
    public final void setupViewPager() {
        fragments = new ArrayList<>();
        if (isStatistics) {
            if (isNew) {
                selfRecordNewFragment = new QDSelfRecordNewFragment();
                fragments.add(selfRecordNewFragment);
            } else {
                selfRecordFragment = new QDSelfRecordFragment();
                fragments.add(selfRecordFragment);
            }
            summaryFragment = QDSummaryFragment.newInstance(isNew);
            fragments.add(summaryFragment);
        } else {
            if (isNew) {
                punchFragment = new QDPunchFragment();
                fragments.add(punchFragment);
            } else {
                clockFragment = new QDClockFragment();
                fragments.add(clockFragment);
            }
            signFragment = new QDSignFragment();
            fragments.add(signFragment);
        }

        // Behaviour 1 is FragmentPagerAdapter's resume-only-current-fragment mode.
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), 1);

        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // With only two pages, a limit of 2 keeps both alive, so a location update also reaches
        // the page that is not visible.
        viewPager.setOffscreenPageLimit(2);
    }

    /**
     * Only acts in statistics mode while attached, and reloads only the record page, not the
     * summary.
     */
    public void refreshCurrentPage() {
        if (!isAdded() || !isStatistics) {
            return;
        }
        if (isNew) {
            selfRecordNewFragment.reload();
        } else {
            selfRecordFragment.refreshRecords();
        }
    }

    /**
     * Reads pages from fragments and titles from tabTitles, so the two must stay the same length.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }
}
