/*
 * Shows the cloud transfer list. loadTransList reads the uploading, uploaded and download records
 * from the QDCloudFileTransDao singleton and hands the combined list to the adapter, with a
 * synthetic header row before each non-empty group. onViewCreated must bind listView and emptyStub
 * before onActivityCreated attaches the adapter and does the first load. clearUploads deletes the
 * stored upload records and then rebuilds the list from the DAO.
 */
package com.garvavan.teamwork.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.eldanix.base.bean.QDCloudFileTrans;
import com.eldanix.base.database.QDCloudFileTransDao;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.adapter.QDCloudTransAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists upload transfers in two sections, uploading then finished, then the downloads, each preceded by a header
 * row.
 */
public class QDCloudUploadFragment extends QDBaseFragment {
    /**
     * Cached across onCreateView calls, so the layout is inflated only once per fragment instance.
     */
    public View rootView;
    public ListView listView;
    public QDCloudTransAdapter adapter;
    public ViewStub emptyStub;
    public List<QDCloudFileTrans> transList;

    public void clearUploads() {
        QDCloudFileTransDao.getInstance().deleteAllUploadTrans();
        // The downloads stay listed.
        transList.clear();
        loadTransList();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle state) {
        super.onActivityCreated(state);
        // The list shows the stub whenever the adapter has no rows.
        listView.setEmptyView(emptyStub);
        emptyStub.setVisibility(View.VISIBLE);

        adapter = new QDCloudTransAdapter(context);
        listView.setAdapter(adapter);
        // Created before the first loadTransList, which adds to this list and would otherwise
        // dereference null.
        transList = new ArrayList<>();

        loadTransList();
    }

    public final void loadTransList() {
        List<QDCloudFileTrans> transingList = QDCloudFileTransDao.getInstance().getUploadingTrans();
        if (transingList.size() != 0) {
            // A header row is a bare record whose only field set is its name. Empty groups get no
            // header, so a count of zero is never shown.
            QDCloudFileTrans transHeader = new QDCloudFileTrans();
            String header = getResources().getString(R.string.cloud_uploading_count);
            // The count is turned into a string before substitution: with three uploads in
            // progress, "3" goes into the resource text.
            header = String.format(header, String.valueOf(transingList.size()));
            transHeader.setName(header);

            transList.add(transHeader);
            transList.addAll(transingList);
        }

        List<QDCloudFileTrans> finishedList = QDCloudFileTransDao.getInstance().getUploadedTrans();
        if (finishedList.size() != 0) {
            QDCloudFileTrans transHeader = new QDCloudFileTrans();
            String header = getResources().getString(R.string.cloud_uploaded_count);
            header = String.format(header, String.valueOf(finishedList.size()));
            transHeader.setName(header);
            transList.add(transHeader);
            transList.addAll(finishedList);
        }

        List<QDCloudFileTrans> downloadList = QDCloudFileTransDao.getInstance().getDownloadTrans();
        if (downloadList.size() != 0) {
            QDCloudFileTrans transHeader = new QDCloudFileTrans();
            // Built the same way as the other headers, but here getString applies the format
            // argument itself.
            transHeader.setName(getResources().getString(R.string.cloud_download_count, String.valueOf(downloadList.size())));
            transList.add(transHeader);
            transList.addAll(downloadList);
        }

        // The adapter receives the same list object that this fragment later clears and refills.
        adapter.setTransList(transList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle state) {
        if (null == rootView) {
            // Inflated without a parent, so no layout params from the container are applied. A
            // second onCreateView returns the same cached view.
            rootView = inflater.inflate(R.layout.fragment_group, null);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle state) {
        super.onViewCreated(view, state);
        // These lookups run before onActivityCreated, which relies on both fields being set.
        listView = (ListView) view.findViewById(R.id.lv_list);
        emptyStub = (ViewStub) view.findViewById(R.id.view_stub);
    }
}
