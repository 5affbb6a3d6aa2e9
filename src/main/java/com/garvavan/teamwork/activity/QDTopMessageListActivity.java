/*
 * Lists the pinned messages passed as the "messageList" parcelable extra for the group in
 * "groupId". Each row shows the message subject and an unpin button. The button calls cancelTop,
 * which asks the group manager to unpin by message id. On success the entry is removed from the
 * messages list and the anonymous adapter is refreshed. The screen closes by itself once the last
 * pinned message is gone.
 */
package com.garvavan.teamwork.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.eldanix.base.QDClient;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.entity.QDTopMessageEntity;

import java.util.List;

import unnamed.MemberViewHolder;
import unnamed.MultiClickListener;

/**
 * The pinned messages of a group, each with an unpin button. Any unpin sets RESULT_OK so the chat
 * reloads its pinned bar.
 */
public class QDTopMessageListActivity extends QDBaseActivity {
    /**
     * Backing list of the adapter; cancelTop removes entries from it and then notifies the
     * adapter.
     */
    public List<QDTopMessageEntity> messages;
    public String groupId;
    public BaseAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the black list layout, which supplies the lv_list ListView.
        setContentView(R.layout.activity_black_list);
        initTitleView();
        tvTitleBack.setText(R.string.group_top_message);
        messages = getIntent().getParcelableArrayListExtra("messageList");
        groupId = getIntent().getStringExtra("groupId");
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return messages.size();
            }

            @Override
            public QDTopMessageEntity getItem(int position) {
                return messages.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_member, parent, false);
                }
                // No holder is stored as a tag, so a new holder is built on every bind, including
                // for recycled rows.
                MemberViewHolder holder = new MemberViewHolder(convertView);
                // The member row layout is reused with the avatar hidden and the action button
                // turned into the unpin button.
                holder.iconView.setVisibility(View.GONE);
                holder.nameView.setText(getItem(position).getMsgData().getSubject());
                holder.actionView.setVisibility(View.VISIBLE);
                holder.actionView.setText(R.string.cancel_top);
                holder.actionView.setOnClickListener(new MultiClickListener() {
                    @Override
                    public void onMultiClick(View v) {
                        // position is captured at bind time. Each removal redraws the list, so the
                        // rows rebind with current positions.
                        cancelTop(getItem(position));
                    }
                });
                return convertView;
            }
        };
        ((ListView) findViewById(R.id.lv_list)).setAdapter(adapter);
    }

    public final void cancelTop(final QDTopMessageEntity entity) {
        getWaitingDialog().showDialog();
        QDClient.getInstance().getGroupManager().cancelTopMessage(groupId, entity.getMsgId(), new QDResultCallBack() {
            @Override
            public void onSuccess(Object o) {
                getWaitingDialog().dismissDialog();
                QDUtil.showToast(context, R.string.un_top_success);
                // Removed by object rather than by position, so the entry taken from getItem is
                // the one dropped.
                messages.remove(entity);
                adapter.notifyDataSetChanged();
                // Set on every successful unpin, so the caller sees RESULT_OK even after several
                // unpins.
                setResult(RESULT_OK);
                if (messages.isEmpty()) {
                    finish();
                }
            }

            @Override
            public void onError(String error) {
                getWaitingDialog().dismissDialog();
                QDUtil.showToast(context, error);
            }
        });
    }
}
