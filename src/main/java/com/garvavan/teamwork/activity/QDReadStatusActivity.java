/*
 * Shows read and unread members as two tabs that share one list view. shownList points at one of
 * two JsonArrays, the adapter reads through it, and showList switches the pointer, rewrites both
 * counts, recolours both tabs and redraws. The screen opens on the unread tab with empty arrays
 * and a waiting dialog while getMsgReadStatus runs. It then fills both arrays in place and redraws
 * whichever tab is selected. On an error the arrays stay empty and a toast shows the message.
 */
package com.garvavan.teamwork.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import unnamed.ImageLoaderUtil;
import unnamed.MemberViewHolder;

/**
 * Who has and has not read a group message, from QDClient.getMsgReadStatus: {read:[{id,name}],
 * unread:[{id,name}]}.
 */
public class QDReadStatusActivity extends QDBaseActivity {
    public TextView readText;
    public TextView unreadText;
    public JsonArray readList = new JsonArray();
    public JsonArray unreadList = new JsonArray();
    /**
     * Starts as the same object as unreadList. showList compares lists by identity, so readList
     * and unreadList must only ever be filled, never replaced.
     */
    public JsonArray shownList = unreadList;
    public BaseAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_status);
        initTitleView();
        tvTitleBack.setText(R.string.read_status);
        readText = findViewById(R.id.tv_read);
        unreadText = findViewById(R.id.tv_unread);
        readText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showList(readList);
            }
        });
        unreadText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showList(unreadList);
            }
        });
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return shownList.size();
            }

            @Override
            public JsonObject getItem(int position) {
                // Each entry must be an object with "id" and "name"; "avatar" is optional.
                return shownList.get(position).getAsJsonObject();
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_member, parent, false);
                }
                // A new holder is built from convertView on every call, and nothing is cached in a
                // tag.
                MemberViewHolder holder = new MemberViewHolder(convertView);
                JsonObject member = getItem(position);
                String id = member.get("id").getAsString();
                String name = member.get("name").getAsString();
                // When the entry has no avatar, an empty string is passed.
                ImageLoaderUtil.getInstance().loadAvatar(context, id, name, member.has("avatar") ? member.get("avatar").getAsString() : "", holder.iconView);
                holder.nameView.setText(name);
                return convertView;
            }
        };
        ((ListView) findViewById(R.id.lv_list)).setAdapter(adapter);
        // Before the data arrives, this shows both counts as (0) and an empty list.
        showList(unreadList);

        QDMessage message = getIntent().getParcelableExtra("message");
        getWaitingDialog().showDialog();
        QDClient.getInstance().getMsgReadStatus(message, new QDResultCallBack<JsonElement>() {
            @Override
            public void onSuccess(JsonElement data) {
                getWaitingDialog().dismissDialog();
                // addAll fills the existing arrays instead of assigning new ones, which keeps the
                // identities that shownList and showList rely on.
                readList.addAll(data.getAsJsonObject().getAsJsonArray("read"));
                unreadList.addAll(data.getAsJsonObject().getAsJsonArray("unread"));
                // Passing shownList keeps whichever tab the user picked while the request was
                // running.
                showList(shownList);
            }

            @Override
            public void onError(String error) {
                getWaitingDialog().dismissDialog();
                QDUtil.showToast(context, error);
            }
        });
    }

    public final void showList(JsonArray list) {
        shownList = list;
        readText.setText(getString(R.string.msg_read) + " (" + readList.size() + ")");
        unreadText.setText(getString(R.string.msg_unread) + " (" + unreadList.size() + ")");
        // The == check is identity, so the selected tab turns blue and the other turns grey.
        readText.setTextColor(getResources().getColor(list == readList ? R.color.colorBlue : R.color.colorTextGray));
        unreadText.setTextColor(getResources().getColor(list == unreadList ? R.color.colorBlue : R.color.colorTextGray));
        adapter.notifyDataSetChanged();
    }
}
