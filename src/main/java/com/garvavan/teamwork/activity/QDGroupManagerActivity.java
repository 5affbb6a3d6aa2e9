/*
 * Settings screen for one group, loaded from the local group store by the "groupId" intent extra.
 * Switches for join approval, public visibility and the group robot each send one update, and on
 * failure the switch is set back. The group's owner also picks one of three invite modes, which
 * are marked with check icons. Other entries open separate screens for managers, mute and
 * transfer. The screen listens on the EventBus: a type 3 event for this group replaces the local
 * group, and a type 7 event closes the screen. Its own updates post type 3 (toggles) or type 8
 * (invite mode).
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDGroup;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.database.QDGroupDao;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.util.QDLog;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;

import org.greenrobot.eventbus.EventBus;
import unnamed.EventMessage;
import com.google.gson.JsonObject;
import unnamed.SettingItemHolder;
import org.greenrobot.eventbus.Subscribe;

public class QDGroupManagerActivity extends QDBaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{

	public View managerView; // 群管理员
	public View muteView; // 全员禁言
	public View newJoinView; // 新成员入群
	public View transferView; // 转让群聊
	public View inviteView; // 群加人或者移除人设置
	public View inviteTypeOneView; // 群加人或者移除人设置--邀请方式1
	public View inviteTypeTwoView; // 群加人或者移除人设置--邀请方式0
	public View inviteTypeThreeView; // 群加人或者移除人设置--邀请方式2
	public ImageView inviteTypeTwoCheck; // 邀请方式0--钩钩
	public ImageView inviteTypeOneCheck; // 邀请方式1--钩钩
	public ImageView inviteTypeThreeCheck; // 邀请方式2--钩钩
	public Switch requestSwitch; // 入群验证
	public Switch publicSwitch; // 公开群
	public Switch robotSwitch; // 群聊机器人
	public TextView tvRobotInfo; // 群聊机器人简介
	/**
	 * Read in onCreate before initView, which reads it right away; later replaced when a type 3
	 * event for this group arrives.
	 */
	public QDGroup group;
	/**
	 * 1 only when the login config sets it to 1; otherwise it keeps the int default of 0.
	 */
	public int robotEnabled;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_manager);
		initTitleView();

		group = QDGroupDao.getInstance().getGroupById(getIntent().getStringExtra("groupId"));

		initView();

		// Must run before the robot switch and its info text are set below, since both depend on
		// robotEnabled.
		loadRobotConfig();

		tvTitleBack.setText(R.string.group_manage);

		// The switches are set here, before their listeners are attached below, so the starting
		// state sends no update.
		if (group.getIsRequest() == 0) {
			requestSwitch.setChecked(false);
		} else {
			requestSwitch.setChecked(true);
		}

		if (group.getIsPublic() == 0) {
			publicSwitch.setChecked(false);
		} else {
			publicSwitch.setChecked(true);
		}

		// The robot switch shows on only when the feature is enabled in the config and the group's
		// own flag is 1.
		if (robotEnabled == 1 && group.getIsRobot() == 1) { // 系统开启机器人功能且群开启了机器人功能，才显示开关打开状态
			robotSwitch.setChecked(true);
		} else {
			robotSwitch.setChecked(false);
		}

		if (robotEnabled == 1) { // 系统开启机器人功能，则显示开启简介
			tvRobotInfo.setText(R.string.group_robot_info);
		} else {
			tvRobotInfo.setText(R.string.group_robot_close_info);
		}

		// Only the owner (compared case-insensitively) sees the transfer entry; initView hides the
		// invite entries with the same check.
		if (!group.getOwner().equalsIgnoreCase(QDLoginInfo.getInstance().getUserId())) {
			transferView.setVisibility(View.GONE);
		}

		requestSwitch.setOnCheckedChangeListener(this);
		publicSwitch.setOnCheckedChangeListener(this);
		robotSwitch.setOnCheckedChangeListener(this);
		// Registration ends in onDestroy, so events arrive only while this screen exists.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * 从配置中决定是否可以使用群聊机器人功能
	 */
	public final void loadRobotConfig() {
		// The config is JSON whose "client_ext" field holds another JSON document as a string, so
		// it is parsed twice. With no config, or an empty client_ext, robotEnabled stays as it
		// was.
		String config = QDLoginInfo.getInstance().getConfig();
		if (!TextUtils.isEmpty(config)) {
			JsonObject jsonObject = QDGson.getGson().fromJson(config, JsonObject.class);
			if (jsonObject.has("client_ext") && !TextUtils.isEmpty(jsonObject.get("client_ext").getAsString())) {
				jsonObject = QDGson.getGson().fromJson(jsonObject.get("client_ext").getAsString(), JsonObject.class);
				if (jsonObject.has("enable_imrobot")) {
					// Read as an int; only the value 1 counts as enabled in onCreate, and 0 blocks
					// the switch in onCheckedChanged.
					robotEnabled = jsonObject.get("enable_imrobot").getAsInt();
				} else {
					robotEnabled = 0;
				}
			}
		}
	}

	@Subscribe
	public void onGroupEvent(EventMessage event) {
		// Events for other groups are ignored; the ids are compared case-insensitively.
		if (!group.getId().equalsIgnoreCase(event.getGroupId())) {
			return;
		}
		// Type 3 carries the updated group posted after a successful toggle; type 7 closes this
		// screen. Other types, including the type 8 this screen posts, are ignored.
		switch (event.getType()) {
			case 3:
				group = event.getGroup();
				break;
			case 7:
				finish();
				break;
		}
	}

	public void initView() {
		managerView = findViewById(R.id.view_manager);
		newJoinView = findViewById(R.id.view_new);
		muteView = findViewById(R.id.view_mute);
		transferView = findViewById(R.id.view_trans);
		requestSwitch = findViewById(R.id.confirm_switch);
		publicSwitch = findViewById(R.id.public_switch);
		robotSwitch = findViewById(R.id.robot_switch);
		tvRobotInfo = findViewById(R.id.tv_robot_info);
		inviteView = findViewById(R.id.view_invite_group);
		inviteTypeOneView = findViewById(R.id.view_group_invite_type01);
		inviteTypeTwoView = findViewById(R.id.view_group_invite_type02);
		inviteTypeThreeView = findViewById(R.id.view_group_invite_type03);

		// Each item holder is built before the owner check and refreshInviteTypeChecks, which uses
		// the check views these calls store.
		initManagerItem();
		initNewJoinItem();
		initMuteItem();
		initTransferItem();
		initInviteItem();
		initInviteTypeOneItem();
		initInviteTypeTwoItem();
		initInviteTypeThreeItem();

		// Non-owners lose the invite heading and all three mode rows, but their check icons are
		// still refreshed below.
		if (!group.getOwner().equalsIgnoreCase(QDLoginInfo.getInstance().getUserId())) { // 不是群主，都没权限设置邀请type
			inviteView.setVisibility(View.GONE);
			inviteTypeOneView.setVisibility(View.GONE);
			inviteTypeTwoView.setVisibility(View.GONE);
			inviteTypeThreeView.setVisibility(View.GONE);
		}

		refreshInviteTypeChecks();

		managerView.setOnClickListener(this);
		muteView.setOnClickListener(this);
		transferView.setOnClickListener(this);
		inviteTypeOneView.setOnClickListener(this);
		inviteTypeTwoView.setOnClickListener(this);
		inviteTypeThreeView.setOnClickListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		QDLog.e("111", "view is:"+buttonView.getId()+", isChecked is:"+isChecked);
		// The switch id selects the update type: 0 join approval, 1 public, 2 robot.
		if (buttonView.getId() == R.id.confirm_switch) {
			updateGroupSetting(isChecked, 0);
		} else if (buttonView.getId() == R.id.public_switch) {
			updateGroupSetting(isChecked, 1);
		} else if (buttonView.getId() == R.id.robot_switch) {
			// With the feature disabled the switch is forced back off. Setting it to the value it
			// already has does not notify again, so this does not loop.
			if (robotEnabled == 0) {
				robotSwitch.setChecked(false);
				return;
			}
			updateGroupSetting(isChecked, 2);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		// The invite rows call the server only when the tapped mode differs from the current one.
		// Row 01 means mode 1, row 02 means mode 0, and row 03 means mode 2.
		switch (v.getId()) {
			case R.id.view_manager:
				intent = new Intent(context, QDGroupManagerListActivity.class);
				intent.putExtra("groupId", group.getId());
				intent.putExtra("memberCount", group.getUserCount());
				intent.putExtra("owner", group.getOwner());
				break;
			case R.id.view_group_invite_type01:
				if (group.getInviteType() != 1) {
					setInviteType(1);
				}
				break;
			case R.id.view_group_invite_type02:
				if (group.getInviteType() != 0) {
					setInviteType(0);
				}
				break;
			case R.id.view_group_invite_type03:
				if (group.getInviteType() != 2) {
					setInviteType(2);
				}
				break;
			case R.id.view_mute:
				intent = new Intent(context, QDGroupMuteActivity.class);
				intent.putExtra("groupId", group.getId());
				intent.putExtra("groupMute", group.getIsMute());
				break;
			case R.id.view_trans:
				intent = new Intent(context, QDGroupMemberListActivity.class);
				intent.putExtra("groupId", group.getId());
				intent.putExtra("selectMode", 3);
				break;
			default:
				break;
		}

		if (intent != null) {
			startActivity(intent);
		}
	}

	public final void updateGroupSetting(final boolean isChecked, final int type) {
		getWaitingDialog().show();
		// One callback serves all three setting types; the type chooses which switch is reverted
		// on error.
		QDResultCallBack<QDGroup> callBack = new QDResultCallBack<QDGroup>() {
			@Override
			public void onSuccess(QDGroup result) {
				getWaitingDialog().dismiss();
				EventMessage mEvent = new EventMessage();
				mEvent.setType(3);
				mEvent.setGroupId(result.getId());
				mEvent.setGroup(result);
				// This screen is also subscribed, so onGroupEvent replaces group with the server's
				// result.
				EventBus.getDefault().post(mEvent);
			}

			@Override
			public void onError(String errorDescribe) {
				getWaitingDialog().dismiss();
				QDUtil.showToast(context, errorDescribe);
				// The listener is removed while the switch is set back, so the revert does not
				// trigger another update; then it is attached again.
				Switch sw = type == 0 ? requestSwitch : (type == 1 ? publicSwitch : robotSwitch);
				sw.setOnCheckedChangeListener(null);
				sw.setChecked(!isChecked);
				sw.setOnCheckedChangeListener(QDGroupManagerActivity.this);
			}
		};
		// isChecked is sent as 1 and unchecked as 0 for every type; any other type value sends
		// nothing, but the waiting dialog has already been shown.
		if (type == 0) { // 设置入群验证，0 不需要 | 1 需要
			QDClient.getInstance().getGroupManager().setGroupIsRequest(group.getId(), isChecked ? 1 : 0, callBack);
		} else if (type == 1){ // 设置群是否公开， 0 不公开 | 1 公开
			QDClient.getInstance().getGroupManager().setGroupIsPublic(group.getId(), isChecked ? 1 : 0, callBack);
		} else if (type == 2){ // 设置机器人开关， 0 关闭 | 1 开启
			QDClient.getInstance().getGroupManager().setGroupIsRobot(group.getId(), isChecked ? 1 : 0, callBack);
		}
	}

	/**
	 * 设置群邀请方式，成功后刷新勾选状态并通知其他界面
	 */
	public final void setInviteType(final int inviteType) {
		getWaitingDialog().show();
		QDClient.getInstance().getGroupManager().setGroupInviteType(group.getId(), inviteType, new QDResultCallBack() {
			@Override
			public void onSuccess(Object result) {
				getWaitingDialog().dismiss();

				// The local group is updated only after the server accepts the mode, and the
				// checks are then redrawn from it.
				group.setInviteType(inviteType);
				refreshInviteTypeChecks();

				EventMessage event = new EventMessage();
				event.setType(8);
				event.setGroupId(group.getId());
				event.setValue(inviteType);
				// Other screens receive the new mode as the event value under type 8.
				EventBus.getDefault().post(event);
			}

			@Override
			public void onError(String errorDescribe) {
				getWaitingDialog().dismiss();
				QDUtil.showToast(context, errorDescribe);
			}
		});
	}

	public final void initInviteItem() {
		// The invite heading is only a title with no arrow; it has no click listener.
		SettingItemHolder h = new SettingItemHolder(inviteView);
		h.titleView.setText(R.string.invite_to_group);
		h.arrowView.setVisibility(View.GONE);
	}

	public final void initInviteTypeOneItem() {
		SettingItemHolder h = new SettingItemHolder(inviteTypeOneView);
		h.titleView.setText(R.string.invite_type01);
		h.arrowView.setVisibility(View.GONE);
		inviteTypeOneCheck = h.checkView;
	}

	public final void initInviteTypeTwoItem() {
		SettingItemHolder h = new SettingItemHolder(inviteTypeTwoView);
		h.titleView.setText(R.string.invite_type02);
		h.arrowView.setVisibility(View.GONE);
		inviteTypeTwoCheck = h.checkView;
	}

	public final void initInviteTypeThreeItem() {
		SettingItemHolder h = new SettingItemHolder(inviteTypeThreeView);
		h.titleView.setText(R.string.invite_type03);
		h.arrowView.setVisibility(View.GONE);
		// The description is hidden only on the third mode row; the first two keep theirs.
		h.descView.setVisibility(View.INVISIBLE);
		inviteTypeThreeCheck = h.checkView;
	}

	/**
	 * 群管理员
	 */
	public final void initManagerItem() {
		SettingItemHolder h = new SettingItemHolder(managerView);
		h.titleView.setText(R.string.group_manager_list);
		h.arrowView.setVisibility(View.VISIBLE);
		h.descView.setVisibility(View.INVISIBLE);
	}

	/**
	 * 群禁言
	 */
	public final void initMuteItem() {
		SettingItemHolder holder = new SettingItemHolder(muteView);
		holder.titleView.setText(R.string.group_mute);
		holder.arrowView.setVisibility(View.VISIBLE);
		holder.descView.setVisibility(View.INVISIBLE);
	}

	/**
	 * 新人加入通知
	 */
	public final void initNewJoinItem() {
		SettingItemHolder holder = new SettingItemHolder(newJoinView);
		holder.titleView.setText(R.string.group_new_join);
		holder.switchView.setVisibility(View.VISIBLE);
		holder.descView.setVisibility(View.INVISIBLE);
		// Bit value 2 of the group flag drives this switch; other bits are left as they are.
		holder.switchView.setChecked((group.getFlag() & 2) != 0);
		holder.switchView.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
						// 标志位已是目标状态，无需更新
						if (checked) {
							if ((group.getFlag() & 2) != 0) {
								return;
							}
						} else if ((group.getFlag() & 2) == 0) {
							return;
						}

						// Adding or subtracting 2 flips only that bit, because the guard above
						// makes sure it is in the other state. Example: flag 5 becomes 7 when
						// checked, and 7 becomes 5 when unchecked.
						int flag = (checked ? group.getFlag()+2 : group.getFlag()-2);
						QDClient.getInstance().getGroupManager().updateGroupFlag(group.getId(), flag, new QDResultCallBack() {
							@Override
							public void onSuccess(Object result) {
								group.setFlag(flag);
							}

							@Override
							public void onError(String errorDescribe) {
								QDUtil.showToast(context, errorDescribe);
								// Setting the switch back calls this listener again, and the
								// unchanged flag makes it return at the guard.
								compoundButton.setChecked(!checked);
							}
						});
					}
				});
	}

	/**
	 * 转让群聊
	 */
	public final void initTransferItem() {
		SettingItemHolder holder = new SettingItemHolder(transferView);
		holder.titleView.setText(R.string.group_trans);
		holder.arrowView.setVisibility(View.VISIBLE);
		holder.descView.setVisibility(View.INVISIBLE);
	}

	/**
	 * 根据当前邀请方式显示对应的勾选标记
	 */
	public final void refreshInviteTypeChecks() {
		// All three icons are cleared first so that exactly one shows a check.
		inviteTypeTwoCheck.setImageResource(0);
		inviteTypeOneCheck.setImageResource(0);
		inviteTypeThreeCheck.setImageResource(0);

		if (group.getInviteType() == 0) {
			inviteTypeTwoCheck.setImageResource(R.drawable.ic_dagou_blue);
		} else if (group.getInviteType() == 1) {
			inviteTypeOneCheck.setImageResource(R.drawable.ic_dagou_blue);
		} else {
			inviteTypeThreeCheck.setImageResource(R.drawable.ic_dagou_blue);
		}
	}
}
