/*
 * Lists a group's managers under a header that shows their count against the group's member count,
 * and lets the user add or remove managers. Adding opens a member picker for a result with the
 * owner and current managers banned, and the returned ids are sent as an add request. Removing
 * goes through showRemoveDialog, which stores the id and position in fields that the confirm
 * listener reads later. After the server accepts a change, the list is either trimmed in place or
 * reloaded from the local member store, and the header count is rewritten.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDGroupMember;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.database.QDGroupMemberDao;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.view.QDWarnDialog;

import java.util.ArrayList;
import java.util.List;

import unnamed.GroupMemberAdapter;

public class QDGroupManagerListActivity extends QDBaseActivity {

    public String groupId;
    public int memberCount;
    public String owner;
    public String removeWarnFormat;
    public String memberCountFormat;


    public ListView listView;
    public GroupMemberAdapter adapter;
    public List<QDGroupMember> managers;
    public TextView titleView;
    public int removePosition;
    public List<String> pendingIds;
    /**
     * Reads pendingIds and removePosition only when the user confirms, so showRemoveDialog must
     * set both before showing the dialog.
     */
    public QDWarnDialog.DeleteConfirmListener deleteListener = new QDWarnDialog.DeleteConfirmListener() {
        @Override
        public void onSure() {
            changeManagerRequest(0, pendingIds, removePosition);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a picker result for request 111 that carries data is acted on, so a cancelled
        // picker changes nothing.
        if (resultCode == RESULT_OK && requestCode == 111 &&
                data != null) {
            List<String> list = data.getStringArrayListExtra("selectedIdList");
            // The position is passed as 0 because the add branch of changeManagerRequest ignores
            // it.
            changeManagerRequest(1, list, 0);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_member_list);
        initTitleView();
        listView = (ListView) findViewById(R.id.lv_list);
        View searchView = findViewById(R.id.view_search);
        searchView.setVisibility(View.GONE);
        tvTitleBack.setText(R.string.group_manager_list);
        ivTitleRight.setVisibility(View.VISIBLE);
        ivTitleRight.setImageResource(R.mipmap.ic_add);
        memberCountFormat = context.getResources().getString(R.string.group_manager_count);
        removeWarnFormat = context.getResources().getString(R.string.remove_manager_warn);
        groupId = getIntent().getStringExtra("groupId");
        owner = getIntent().getStringExtra("owner");
        memberCount = getIntent().getIntExtra("memberCount", 0);
        // The same local query is run again after a successful add, so the list always comes from
        // this store.
        managers = QDGroupMemberDao.getInstance().getManagerMembersByGroupId(groupId);
        View head = LayoutInflater.from(context).inflate(R.layout.item_contact_title, null);
        head.setBackgroundColor(Color.parseColor("#F8F8F8"));
        titleView = (TextView) head.findViewById(R.id.tv_name);
        View headDiver = head.findViewById(R.id.iv_line);
        headDiver.setVisibility(View.INVISIBLE);
        // The format gets the manager count first and the group size second, for example 3
        // managers with memberCount 20.
        titleView.setText(String.format(memberCountFormat, managers.size(), memberCount));
        // The header is added before setAdapter, which older ListView versions require.
        listView.addHeaderView(head);

        adapter = new GroupMemberAdapter(context, true);
        listView.setAdapter(adapter);
        adapter.setData(managers);
        ivTitleRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // the owner and current managers cannot be picked again
                ArrayList<String> banList = new ArrayList<String>();
                banList.add(owner);
                // The owner plus each current manager goes into the ban list, so the list holds
                // managers.size() + 1 ids.
                for (QDGroupMember manager : managers) {
                    banList.add(manager.getAccount());
                }
                Intent intent = new Intent(context, QDGroupMemberListActivity.class);
                intent.putExtra("groupId", groupId);
                intent.putStringArrayListExtra("banIdList", banList);
                intent.putExtra("selectMode", 1);
                startActivityForResult(intent, 111);
            }
        });

    }

    /**
     * position indexes managers, and the single id is wrapped in a list because the request always
     * sends a JSON array of ids.
     */
    public void showRemoveDialog(int position, String id) {
        pendingIds = new ArrayList<>(1);
        pendingIds.add(id);
        removePosition = position;
        QDGroupMember manager = managers.get(position);
        String name = manager.getName();
        getWarnDialog().setTitle(R.string.remove_manager);
        getWarnDialog().setShowCancel(true);
        String content = String.format(removeWarnFormat, name);
        getWarnDialog().setContent(content);
        getWarnDialog().setOnSureListener(deleteListener);
        getWarnDialog().show();
    }

    // type 0 removes the manager at position, any other type adds the given ids as managers
    public final void changeManagerRequest(final int type, List<String> ids, final int position) {
        getWaitingDialog().show();
        // The ids are serialized to a JSON array string, for example two ids become a two-element
        // array.
        QDClient.getInstance().getGroupManager().changeManager(groupId, type, QDGson.getGson().toJson(ids), new QDResultCallBack() {
            @Override
            public void onError(String error) {
                // On failure the waiting dialog closes, the error is shown as a toast, and the
                // list and header are left as they were.
                getWaitingDialog().dismiss();
                QDUtil.showToast(context, error);
            }

            @Override
            public void onSuccess(Object response) {
                getWaitingDialog().dismiss();
                if (type == 0) {
                    // A removal deletes the entry at the stored index without querying again, so
                    // managers must be unchanged since the dialog opened.
                    managers.remove(position);
                    adapter.notifyDataSetChanged();
                } else {
                    // An add replaces the managers list with a fresh query and passes the new list
                    // to the adapter.
                    managers = QDGroupMemberDao.getInstance().getManagerMembersByGroupId(groupId);
                    adapter.setData(managers);
                }
                // The header is rewritten in both branches, so the count follows the list after an
                // add or a remove.
                titleView.setText(String.format(memberCountFormat, managers.size(), memberCount));
            }
        });
    }

}
