/*
 * Manages who is muted in one group: a switch that mutes the whole group, and a list of members
 * muted one by one. onCreate reads the group id and the starting all-mute state from the intent,
 * builds the switch and the add button in initView, builds the header and adapter, and then
 * fetches the muted list from the group manager. Each switch toggle and each member add or remove
 * is sent to the server. The member list changes locally only after the server reports success;
 * the switch changes muteState first and puts it back if the call fails. refreshMuteList shows
 * muted members only while muteState is 0.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDGroup;
import com.eldanix.base.bean.QDGroupMember;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.database.QDGroupMemberDao;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.adapter.QDGroupMuteAdapter;

import java.util.ArrayList;
import java.util.List;

import unnamed.EventMessage;
import unnamed.SettingItemHolder;
import org.greenrobot.eventbus.EventBus;

/**
 * 群组禁言页面
 */
public class QDGroupMuteActivity extends QDBaseActivity {
    //群组id
    public String groupId;
    //0：正常，1：全体禁言
    public int muteState;

    public View allMuteView;
    public ListView listView;

    public List<QDGroupMember> mutedMembers = new ArrayList<>();
    public QDGroupMuteAdapter adapter;
    public View headerView;

    public final void initView(){
        allMuteView = findViewById(R.id.view_all_mute);
        listView = findViewById(R.id.lv_list);
        //全体禁言
        SettingItemHolder holder = new SettingItemHolder(allMuteView);
        holder.titleView.setText(R.string.group_all_mute);
        holder.switchView.setVisibility(View.VISIBLE);
        holder.lineView.setVisibility(View.INVISIBLE);
        // The switch starts checked for any non-zero muteState, so any value other than 0 counts
        // as all-muted.
        if (muteState == 0){
            holder.switchView.setChecked(false);
        }else {
            holder.switchView.setChecked(true);
        }
        holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // muteState changes before the request so that refreshMuteList, called on success,
                // already sees the new state.
                if (isChecked){
                    muteState = 1;
                }else {
                    muteState = 0;
                }
                getWaitingDialog().showLoading();
                // The listener keeps a reference to itself so the error path can detach it and
                // then reattach it.
                final CompoundButton.OnCheckedChangeListener self = this;
                QDClient.getInstance().getGroupManager().setGroupIsMute(groupId, muteState, new QDResultCallBack<QDGroup>() {
                    @Override
                    public void onSuccess(QDGroup group) {
                        getWaitingDialog().hideLoading();
                        EventMessage event = new EventMessage();
                        // A type 3 event carrying the group id and the updated group is posted on
                        // the default EventBus for any subscribers.
                        event.setType(3);
                        event.setChatId(group.getId());
                        event.setData(group);
                        EventBus.getDefault().post(event);
                        refreshMuteList();
                    }

                    @Override
                    public void onError(String error) {
                        getWaitingDialog().hideLoading();
                        // The error path puts back the value muteState had before the toggle: a
                        // failed check returns it to 0, a failed uncheck returns it to 1.
                        muteState = isChecked ? 0 : 1;
                        // Detaching the listener first means reverting the switch does not call
                        // onCheckedChanged again, which would send a second server request.
                        buttonView.setOnCheckedChangeListener(null);
                        buttonView.setChecked(!isChecked);
                        buttonView.setOnCheckedChangeListener(self);
                        QDUtil.showToast(context, error);
                    }
                });
            }
        });

        ivTitleRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, QDGroupMemberListActivity.class);
                intent.putExtra("selectMode", 2);
                intent.putExtra("groupId", groupId);
                // Request code 112 is the one onActivityResult checks to receive the picked
                // member.
                startActivityForResult(intent, 112);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Only a successful return from the member picker that carries data is handled.
            if (requestCode == 112 && data != null) {
                String userId = data.getStringExtra("userId");
                // A duplicate pick is ignored: if the account is already in mutedMembers (compared
                // without case), the method returns before any server call.
                for (QDGroupMember member:mutedMembers){
                    if (member.getAccount().equalsIgnoreCase(userId)){
                        return;
                    }
                }
                // -1 means add to the mute list; in that branch setMemberMute ignores the position
                // argument of 0.
                setMemberMute(userId, -1, 0);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_mute);
        initTitleView();
        groupId = getIntent().getStringExtra("groupId");
        // Without the extra, muteState is 0, meaning the group is not all-muted.
        muteState = getIntent().getIntExtra("groupMute", 0);
        // initView has to run after groupId and muteState are read, because it sets the switch's
        // starting state and its listener sends groupId.
        initView();
        tvTitleBack.setText(R.string.group_mute_title);
        ivTitleRight.setVisibility(View.VISIBLE);
        ivTitleRight.setImageResource(R.mipmap.ic_add);
        // The adapter and header must exist before loadMuteList, because its callback runs
        // refreshMuteList, which uses both.
        initHeaderAdapter();
        loadMuteList();
    }

    /**
     * isMute 0 removes the mute; position is the index in mutedMembers that is dropped once the
     * server reports success.
     */
    public void removeMember(String userId, int position){
        setMemberMute(userId, 0, position);
    }

    public final void loadMuteList(){
        getWaitingDialog().showLoading();
        QDClient.getInstance().getGroupManager().getMute(groupId, new QDResultCallBack<List<QDGroupMember>>() {
            @Override
            public void onSuccess(List<QDGroupMember> mutes) {
                getWaitingDialog().hideLoading();
                // The server result replaces the whole list. On error the old list stays and no
                // message is shown.
                mutedMembers = mutes;
                refreshMuteList();
            }

            @Override
            public void onError(String error) {
                getWaitingDialog().hideLoading();
            }
        });
    }

    public final void initHeaderAdapter(){
        // The header is inflated once and reused; it is added and removed as the list fills or
        // empties.
        headerView = LayoutInflater.from(context).inflate(R.layout.item_contact_title, null);
        headerView.setBackgroundColor(Color.parseColor("#F8F8F8"));
        TextView textView = headerView.findViewById(R.id.tv_name);
        View lineView = headerView.findViewById(R.id.iv_line);
        lineView.setVisibility(View.INVISIBLE);
        textView.setText(R.string.muted_members);
        adapter = new QDGroupMuteAdapter(context);
        // The header is not attached here; refreshMuteList and setMemberMute add it when there are
        // muted members.
        listView.setAdapter(adapter);
    }

    public final void refreshMuteList(){
        // When the group is not all-muted, members are shown and the header appears only for a
        // non-empty list: 3 members adds it, 0 removes it. When the group is all-muted, the
        // adapter gets null and the header is removed.
        if (muteState == 0){
            adapter.setMembers(mutedMembers);
            if (mutedMembers.size() != 0){
                listView.addHeaderView(headerView);
            }else {
                listView.removeHeaderView(headerView);
            }
        }else {
            adapter.setMembers((List<QDGroupMember>) null);
            listView.removeHeaderView(headerView);
        }
    }

    /**
     * @param isMute 设置或解除禁言：0、解除禁言 -1、拉入禁言列表
     * @param position 解除禁言时成员在列表中的位置
     */
    public final void setMemberMute(String userId, final int isMute, final int position){
        getWaitingDialog().showLoading();
        QDClient.getInstance().getGroupManager().updateMemberMute(groupId, userId, isMute, new QDResultCallBack() {
            @Override
            public void onError(String error) {
                getWaitingDialog().hideLoading();
                QDUtil.showToast(context, error);
            }

            @Override
            public void onSuccess(Object o) {
                getWaitingDialog().hideLoading();
                // Adding a member: the member is read from the local member DAO by group id and
                // account, appended, and the header is added only if the list has none.
                if (isMute == -1){
                    QDGroupMember member = QDGroupMemberDao.getInstance().getMemberByGroupIdAndAccount(groupId, userId);
                    mutedMembers.add(member);
                    adapter.notifyDataSetChanged();
                    if (listView.getHeaderViewsCount() == 0){
                        listView.addHeaderView(headerView);
                    }
                }else {
                    // Removing a member: position must be a valid index into mutedMembers. When
                    // the last entry goes, the header is removed too.
                    mutedMembers.remove(position);
                    adapter.notifyDataSetChanged();
                    if (mutedMembers.size() == 0){
                        listView.removeHeaderView(headerView);
                    }
                }
            }
        });
    }
}
