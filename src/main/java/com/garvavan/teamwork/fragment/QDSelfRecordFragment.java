/*
 * Builds the list view once and keeps it across view recreations. When the activity is created,
 * the fragment attaches a fresh adapter and requests the current user's records for the current
 * month, formatted as a six-digit year and month. A status of 1 fills the adapter with the
 * returned JSON array; any other status or an error shows the message as a toast.
 */
package com.garvavan.teamwork.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ListView;

import com.eldanix.base.http.QDBaseEntity;
import com.eldanix.base.http.QDBaseObserver;
import com.eldanix.base.manager.QDSignManager;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.adapter.QDSelfRecordAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import unnamed.DateFormatUtil;

/**
 * The user's clock records of the current month for the old (not isNew) attendance: time, place
 * and remark of each record.
 */
public class QDSelfRecordFragment extends QDBaseFragment {
    public View rootView;
    public ListView listView;
    public QDSelfRecordAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is cached, so the ViewStub, which can only be inflated once, is inflated
        // just on the first call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_group, container, false);
            listView = rootView.findViewById(R.id.lv_list);
            listView.setEmptyView(((ViewStub) rootView.findViewById(R.id.view_stub)).inflate());
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter only exists from this point on. refreshRecords must not run before this,
        // because its success path writes to the adapter.
        adapter = new QDSelfRecordAdapter(context);
        listView.setAdapter(adapter);
        refreshRecords();
    }

    public void refreshRecords() {
        QDSignManager.getInstance();
        QDSignManager.service.getSelfRecordList(QDLoginInfo.getInstance().getUserId(), DateFormatUtil.format(System.currentTimeMillis(), "yyyyMM"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new QDBaseObserver<QDBaseEntity>() {
                    @Override
                    public void onHandleSuccess(QDBaseEntity resultData) {
                        // A status of 1 means success, and only then is the data read as an array.
                        if (resultData.getStatus() == 1) {
                            adapter.setData(resultData.getData().getAsJsonArray());
                        } else {
                            QDUtil.showToast(context, resultData.getMsg());
                        }
                    }

                    @Override
                    public void onHandleError(String msg) {
                        QDUtil.showToast(context, msg);
                    }
                });
    }
}
