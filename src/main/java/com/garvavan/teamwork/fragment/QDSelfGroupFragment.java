package com.garvavan.teamwork.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.eldanix.base.bean.QDGroup;
import com.eldanix.base.database.QDGroupDao;
import com.eldanix.base.model.QDLoginInfo;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.activity.QDGroupActivity;
import com.garvavan.teamwork.activity.QDGroupChatActivity;
import com.garvavan.teamwork.adapter.QDGroupAdapter;

import java.util.ArrayList;
import java.util.List;

import unnamed.MultiItemClickListener;

/**
 * Lists the groups the user owns, out of the stored groups. The twin of QDJoinedGroupFragment;
 * the host must be QDGroupActivity.
 */
public class QDSelfGroupFragment extends QDBaseFragment {
    public View rootView;
    public ListView listView;
    public QDGroupAdapter adapter;
    public boolean forward;
    public View emptyView;

    public static QDSelfGroupFragment newInstance(boolean forward) {
        Bundle args = new Bundle();
        args.putBoolean("isForward", forward);

        QDSelfGroupFragment fragment = new QDSelfGroupFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_group, container, false);
            listView = (ListView) rootView.findViewById(R.id.lv_list);
            emptyView = ((ViewStub) rootView.findViewById(R.id.view_stub)).inflate();
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        listView.setEmptyView(emptyView);
        adapter = new QDGroupAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new MultiItemClickListener() {
            @Override
            public void OnMultiItemClickListener(AdapterView<?> adapterView, View view, int position, long id) {
                QDGroup group = adapter.getItem(position);
                // title rows have no id
                if (TextUtils.isEmpty(group.getId())) {
                    return;
                }
                if (forward) {
                    ((QDGroupActivity) getActivity()).onGroupSelected(group);
                } else {
                    Intent intent = new Intent(context, QDGroupChatActivity.class);
                    intent.putExtra("chatId", group.getId());
                    intent.putExtra("chatName", group.getName());
                    intent.putExtra("chatAvatar", group.getIcon());
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        loadGroups();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        forward = getArguments().getBoolean("isForward");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
    }

    /**
     * A group just created is already stored by the group manager, so reloading lists it.
     */
    public void addGroup(QDGroup group) {
        loadGroups();
    }

    public final void loadGroups() {
        List<QDGroup> groups = new ArrayList<>();
        String userId = QDLoginInfo.getInstance().getUserId();
        for (QDGroup group : QDGroupDao.getInstance().getJoinedGroupList()) {
            if (userId.equalsIgnoreCase(group.getOwner())) {
                groups.add(group);
            }
        }
        if (groups.size() == 0) {
            adapter.clear();
        } else {
            adapter.setGroups(((QDGroupActivity) getActivity()).addGroupTitles(groups));
        }
    }
}
