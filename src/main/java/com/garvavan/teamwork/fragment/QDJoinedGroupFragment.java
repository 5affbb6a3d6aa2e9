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
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.activity.QDGroupActivity;
import com.garvavan.teamwork.activity.QDGroupChatActivity;
import com.garvavan.teamwork.adapter.QDGroupAdapter;

import java.util.List;

import unnamed.MultiItemClickListener;

/**
 * Lists the groups the user has joined. The host must be QDGroupActivity, because both selection
 * and title insertion cast to it.
 */
public class QDJoinedGroupFragment extends QDBaseFragment {
    public View rootView;
    public ListView listView;
    public QDGroupAdapter adapter;
    public boolean forward;
    public View emptyView;

    public static QDJoinedGroupFragment newInstance(boolean forward) {
        Bundle args = new Bundle();
        // The flag is read back in onAttach, so it comes back after the fragment is recreated.
        args.putBoolean("isForward", forward);

        QDJoinedGroupFragment fragment = new QDJoinedGroupFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is cached and reused across view recreation instead of being inflated
        // again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_group, container, false);
            listView = (ListView) rootView.findViewById(R.id.lv_list);
            ViewStub stub = (ViewStub) rootView.findViewById(R.id.view_stub);
            emptyView = stub.inflate();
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
                // Items with an empty id do nothing when clicked.
                if (TextUtils.isEmpty(group.getId())) {
                    return;
                }
                // In forward mode the group goes back to the host activity instead of opening a
                // chat.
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
        // The list is reloaded on every resume, so changes made elsewhere show up on return.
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
        // The cached root is detached from its old parent, because a view that still has a parent
        // cannot be added to a new one.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
    }

    public void loadGroups() {
        List<QDGroup> groups = QDGroupDao.getInstance().getJoinedGroupList();
        // For an empty list the adapter is cleared and the empty view shows. Title rows are added
        // only when there are groups.
        if (groups.size() == 0) {
            adapter.clear();
            listView.setEmptyView(emptyView);
        } else {
            groups = ((QDGroupActivity) getActivity()).addGroupTitles(groups);
            adapter.setGroups(groups);
        }
    }
}
