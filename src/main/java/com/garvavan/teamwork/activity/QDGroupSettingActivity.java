/*
 * Shows and edits the settings of one group chat, identified by the "groupId" intent extra and
 * loaded from the local group, member and conversation stores in onCreate. The screen shows a
 * member grid, editable items that open other activities, two switches that send conversation
 * updates to the server, and actions to clear history or to leave or disband the group through a
 * bottom action sheet. The shared fields group, members, selfMember and conversation are filled
 * before the views are built. After that, server callbacks (group and message) and EventBus events
 * keep them current. Those listeners are registered at the end of onCreate and removed in
 * onDestroy.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDConversation;
import com.eldanix.base.bean.QDGroup;
import com.eldanix.base.bean.QDGroupMember;
import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.callback.QDGroupCallBack;
import com.eldanix.base.callback.QDGroupCallBackManager;
import com.eldanix.base.callback.QDMessageCallBack;
import com.eldanix.base.callback.QDMessageCallBackManager;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.database.QDConversationDao;
import com.eldanix.base.database.QDGroupDao;
import com.eldanix.base.database.QDGroupMemberDao;
import com.eldanix.base.database.QDMessageDao;
import com.eldanix.base.database.QDSessionDao;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AppUtil;
import unnamed.BottomActionSheet;
import unnamed.EventMessage;
import unnamed.GroupMemberGridAdapter;
import unnamed.ListUtil;
import unnamed.MultiItemClickListener;
import unnamed.SettingItemHolder;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.EventBus;

/**
 * Acts as its own click listener for every settings row, and as a group and message callback so
 * that remote changes to this group update the open screen.
 */
public class QDGroupSettingActivity extends QDBaseActivity implements View.OnClickListener, QDGroupCallBack,
		QDMessageCallBack {
	/**
	 * UI
	 */
	public View historyView;
	public View nameView;
	public View descView;
	public View msgTopView;
	public View msgDisturbView;
	public View scanView;
	public View fileView;
	public View nicknameView;
	public TextView nameText;
	public TextView descText;
	public TextView nicknameText;
	public TextView noticeText;
	public View backgroundView;
	public View managerView;
	public View complaintView;
	public TextView clearHistoryText;
	public TextView exitText;
	public GridView gridView;

	public ImageView nicknameArrow;
	public ImageView qrCodeArrow;
	public View noticeView;

	public GroupMemberGridAdapter memberAdapter;
	public TextView moreText;
	public String sureClearText;
	public String clearHistoryWarnText;
	public String disbandedGroupWarnText;
	public String exitGroupWarnText;
	public String sureText;

	/**
	 * Data
	 */
	public String groupId;
	public QDGroup group;
	/**
	 * Holds the members shown in the grid; refreshMemberList may trim it to a sublist, so after a
	 * refresh its size is the number of shown cells, not the group size.
	 */
	public List<QDGroupMember> members;
	/**
	 * Found by matching the logged-in user's account in onCreate; if the user is not in the list,
	 * a local member object is built instead, so it is non-null once onCreate has passed that
	 * point.
	 */
	public QDGroupMember selfMember;
	/**
	 * Looked up as conversation type 1 for this group and may be null; both switches then start
	 * unchecked, and the title shows no disturb icon.
	 */
	public QDConversation conversation;

	public BottomActionSheet bottomActionSheet;

	/**
	 * Builds one reusable sheet; onClick sets its title and single item before each show, and
	 * itemClickListener tells the actions apart by the item text.
	 */
	public final void initBottomDialog() {
		BottomActionSheet.BottomActionSheetBuilder builder = new BottomActionSheet.BottomActionSheetBuilder();
		builder.setContext(context);
		builder.setCancelable(true);
		builder.setOnItemClickListener(itemClickListener);

		bottomActionSheet = builder.build();
	}

	/**
	 * Chooses the action by comparing the tapped text with the two localized strings;
	 * sureClearText is shown only for clearing history and sureText only for exit or disband.
	 */
	public BottomActionSheet.OnActionSheetItemClickListener itemClickListener = new BottomActionSheet.OnActionSheetItemClickListener() {

		@Override
		public void onItemClick(String itemText, int type) {
			// Clearing is local only: it deletes this group's stored messages, blanks the session
			// subject, and posts event type 5 so other screens can update.
			if (itemText.equalsIgnoreCase(sureClearText)) {
				//清除该群的消息
				QDMessageDao.getInstance().deleteMessageByGroupId(groupId);
				QDSessionDao.getInstance().updateSessionSubject(groupId, "");
				EventMessage eventMessage = new EventMessage();
				eventMessage.setGroupId(groupId);
				eventMessage.setType(5);
				EventBus.getDefault().post(eventMessage);

			} else if (itemText.equalsIgnoreCase(sureText)) {
				// Handles both leaving and disbanding; the owner check runs again when the result
				// arrives, so only a non-owner sees the exit toast.
				QDResultCallBack resultCallBack = new QDResultCallBack() {
					@Override
					public void onError(String errorInfo) {
						getWaitingDialog().dismissLoading();
						QDUtil.showToast(context, errorInfo);
					}

					@Override
					public void onSuccess(Object object) {
						getWaitingDialog().dismissLoading();
						if (!group.getOwner().equalsIgnoreCase(QDLoginInfo.getInstance().getUserId())) {
							QDUtil.showToast(context, R.string.exit_success);
						}

						// Removes the local session and messages for the group, posts event type 6
						// and closes this screen, because the user is no longer in the group.
						QDUtil.deleteGroupSessionAndMessage(groupId);

						EventMessage eventMessage = new EventMessage();
						eventMessage.setGroupId(groupId);
						eventMessage.setType(6);
						EventBus.getDefault().post(eventMessage);

						finish();
					}
				};

				getWaitingDialog().showLoading();
				// The owner cannot simply leave, so the same confirmation calls deleteGroup for
				// the owner and exitGroup for everyone else.
				if (group.getOwner().equalsIgnoreCase(QDLoginInfo.getInstance().getUserId())) {
					QDClient.getInstance().getGroupManager().deleteGroup(groupId, resultCallBack);
				} else {
					QDClient.getInstance().getGroupManager().exitGroup(groupId, resultCallBack);
				}
			}
		}
	};

	/**
	 * Finds the row views, fills each row through its init method, then wires clicks; it runs
	 * before memberAdapter exists, so none of these init methods may touch the adapter.
	 */
	public final void initView() {
		moreText = (TextView) findViewById(R.id.tv_more);
		gridView = (GridView) findViewById(R.id.grid_view);
		nameView = findViewById(R.id.view_name);
		scanView = findViewById(R.id.view_scan);
		descView = findViewById(R.id.view_desc);
		nicknameView = findViewById(R.id.view_nickname);
		backgroundView = findViewById(R.id.view_background);
		managerView = findViewById(R.id.view_manager);
		msgDisturbView = findViewById(R.id.view_msg_disturb);
		msgTopView = findViewById(R.id.view_msg_top);
		historyView = findViewById(R.id.view_history);
		noticeView = findViewById(R.id.view_notice);
		fileView = findViewById(R.id.view_file);
		complaintView = findViewById(R.id.view_complaint);
		clearHistoryText = (TextView) findViewById(R.id.tv_clear_history);
		exitText = (TextView) findViewById(R.id.tv_exit);

		// When this app flag check is true, the background row is hidden; onCreate later reads
		// that visibility to decide the nickname arrow for non-managers.
		if (AppUtil.hasCflag(128)) {
			backgroundView.setVisibility(View.GONE);
		}
		initNameItem();
		initQrCodeItem();
		initDescItem();
		initNicknameItem();
		initBackgroundItem();
		initManagerItem();
		initMsgDisturbItem();
		initMsgTopItem();
		initHistoryItem();
		initComplaintItem();
		initBottomDialog();
		initNoticeItem();
		initFileItem();

		managerView.setOnClickListener(this);
		moreText.setOnClickListener(this);
		scanView.setOnClickListener(this);
		nameView.setOnClickListener(this);
		descView.setOnClickListener(this);
		nicknameView.setOnClickListener(this);
		backgroundView.setOnClickListener(this);
		clearHistoryText.setOnClickListener(this);
		exitText.setOnClickListener(this);
		historyView.setOnClickListener(this);
		fileView.setOnClickListener(this);
		noticeView.setOnClickListener(this);
		complaintView.setOnClickListener(this);

		// The grid has two cells after the shown members: position members.size() opens contact
		// selection to add people, and members.size() + 1 opens the member list to pick people to
		// remove; for 13 shown members these are positions 13 and 14.
		gridView.setOnItemClickListener(new MultiItemClickListener() {
			@Override
			public void OnMultiItemClickListener(final AdapterView<?> gridView, final View view, final int position,
					final long id) {
				if (position == members.size()) {
					openSelectContact();
				} else if (position == members.size() + 1) {
					// The owner, and the current user when they are not the owner, go into the ban
					// list so neither can be picked for removal; the result returns to
					// onActivityResult with code 110.
					ArrayList<String> idList = new ArrayList<>(1);
					idList.add(group.getOwner());
					if (!group.getOwner().equalsIgnoreCase(QDLoginInfo.getInstance().getUserId())) {
						idList.add(QDLoginInfo.getInstance().getUserId());
					}
					Intent intent = new Intent(context, QDGroupMemberListActivity.class);
					intent.putExtra("groupId", groupId);
					intent.putStringArrayListExtra("banIdList", idList);
					intent.putExtra("selectMode", 1);
					startActivityForResult(intent, 110);

				} else {
					// Any other position is a member cell; this relies on the adapter listing
					// members in the same order as the members field.
					QDGroupMember groupMember = memberAdapter.getItem(position);
					Intent intent = new Intent(context, QDUserDetailActivity.class);
					intent.putExtra("userId", groupMember.getAccount());
					startActivity(intent);
				}
			}
		});
	}

	//群管理
	public final void initManagerItem() {
		SettingItemHolder holder = new SettingItemHolder(managerView);
		holder.titleText.setText(R.string.group_manage);
		holder.editIcon.setVisibility(View.VISIBLE);
		holder.arrow.setVisibility(View.INVISIBLE);
	}

	/**
	 * Caps the grid at 13 members when the current user has a non-zero role and at 15 otherwise,
	 * and shows the "more" link only when the cap applies; for example, 20 members and a manager
	 * gives 13 cells and a visible "more". Callers that show a count in the title must read
	 * members.size() before this call, because the field is replaced by the trimmed sublist.
	 */
	public final void refreshMemberList() {
		moreText.setVisibility(View.GONE);
		int memberCount = members.size();
		if (selfMember != null && selfMember.getRole() != 0) {
			if (memberCount > 13) {
				members = members.subList(0, 13);
				moreText.setVisibility(View.VISIBLE);
			}
		} else {
			if (memberCount > 15) {
				members = members.subList(0, 15);
				moreText.setVisibility(View.VISIBLE);
			}
		}
		memberAdapter.setMemberList(members);
	}

	//消息免打扰
	public final void initMsgDisturbItem() {
		SettingItemHolder holder = new SettingItemHolder(msgDisturbView);
		holder.titleText.setText(R.string.msg_disturb);
		holder.switchView.setVisibility(View.VISIBLE);
		holder.arrow.setVisibility(View.INVISIBLE);
		if (conversation != null && conversation.getNoDisturbingStyle() != 0) {
			holder.switchView.setChecked(true);
		} else {
			holder.switchView.setChecked(false);
		}
		// Each switch passes its own listener along so that a failed request can flip the switch
		// back without firing this handler again.
		holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
				if (isChecked) {
					updateNoDisturbing(1, compoundButton, this);
				} else {
					updateNoDisturbing(0, compoundButton, this);
				}
			}
		});
	}

	//消息置顶
	public final void initMsgTopItem() {
		SettingItemHolder holder = new SettingItemHolder(msgTopView);
		holder.titleText.setText(R.string.msg_top);
		holder.switchView.setVisibility(View.VISIBLE);
		if (conversation != null && conversation.getIsTop() != 0) {
			holder.switchView.setChecked(true);
		} else {
			holder.switchView.setChecked(false);
		}
		holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
				if (isChecked) {
					updateTopState(1, compoundButton, this);
				} else {
					updateTopState(0, compoundButton, this);
				}
			}
		});
	}

	@Override
	public void managerChange(final String groupId, final String memberId, final int role) {
		if (groupId.equalsIgnoreCase(group.getId())) {
			members = QDGroupMemberDao.getInstance().getMembersByGroupId(groupId);
			if (memberId.equalsIgnoreCase(QDLoginInfo.getInstance().getUserId())) {
				selfMember.setRole(role);
				memberAdapter.setSelfMember(selfMember);
				if (selfMember.getRole() == 0) {
					managerView.setVisibility(View.GONE);
					nicknameArrow.setVisibility(View.INVISIBLE);
				} else {
					managerView.setVisibility(View.VISIBLE);
					nicknameArrow.setVisibility(View.VISIBLE);
					qrCodeArrow.setVisibility(View.VISIBLE);
				}
			}
			tvTitleBack.setText(getResources().getString(R.string.chat_group_title, String.valueOf(members.size())));
			refreshMemberList();
		}
	}

	@Override
	public void memberJoined(final String groupId, final List<QDGroupMember> memberList) {
		if (groupId.equalsIgnoreCase(group.getId())) {
			// Reloads the full member list from the local store instead of appending memberList;
			// the title uses the local list size, which is not trimmed.
			List<QDGroupMember> list = QDGroupMemberDao.getInstance().getMembersByGroupId(groupId);
			members = list;
			refreshMemberList();
			tvTitleBack.setText(getResources().getString(R.string.chat_group_title, String.valueOf(list.size())));
		}
	}

	@Override
	public void memberRemoved(final String groupId, final List<String> memberIdList) {
		if (groupId.equalsIgnoreCase(group.getId())) {
			members = QDGroupMemberDao.getInstance().getMembersByGroupId(groupId);
			tvTitleBack.setText(getResources().getString(R.string.chat_group_title, String.valueOf(members.size())));
			refreshMemberList();
			// If the current user is among those removed, the screen closes, since its settings no
			// longer apply.
			if (memberIdList.contains(QDLoginInfo.getInstance().getUserId())) {
				finish();
			}
		}
	}

	@Override
	public void muteChange(String groupId, int isMute) {
		if (groupId.equalsIgnoreCase(group.getId())) {
			group.setIsMute(isMute);
		}
	}

	@Override
	public void memberMuteChange(final String groupId, final List<String> idList, final int muteTime) {

	}

	//群名称
	public final void initNameItem() {
		SettingItemHolder holder = new SettingItemHolder(nameView);
		holder.titleText.setText(R.string.group_name);
		holder.editIcon.setVisibility(View.VISIBLE);
		nameText = holder.valueText;
		// The name edit icon shows only for a known member with a non-zero role; this runs during
		// initView, before onCreate builds a fallback selfMember, so a non-member sees no icon.
		if (selfMember == null || selfMember.getRole() == 0) {
			holder.editIcon.setVisibility(View.GONE);
		}
	}

	//群昵称
	public final void initNicknameItem() {
		SettingItemHolder holder = new SettingItemHolder(nicknameView);
		holder.titleText.setText(R.string.group_nickname);
		holder.editIcon.setVisibility(View.VISIBLE);
		nicknameText = holder.valueText;
		nicknameArrow = holder.arrow;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			ArrayList<String> selectedIdList = data.getStringArrayListExtra("selectedIdList");
			getWaitingDialog().showLoading();
			QDResultCallBack resultCallBack = new QDResultCallBack() {
				@Override
				public void onError(final String errorInfo) {
					getWaitingDialog().dismissLoading();
					QDUtil.showToast(context, errorInfo);
				}

				@Override
				public void onSuccess(final Object object) {
					getWaitingDialog().dismissLoading();
					// After the server accepts the change, the full list is reloaded, event type 9
					// is posted, and the grid is trimmed again.
					members = QDGroupMemberDao.getInstance().getMembersByGroupId(groupId);
					tvTitleBack.setText(getResources().getString(R.string.chat_group_title,
							String.valueOf(members.size())));

					EventMessage eventMessage = new EventMessage();
					eventMessage.setType(9);
					EventBus.getDefault().post(eventMessage);

					refreshMemberList();
				}
			};
			if(requestCode == 109){
				QDClient.getInstance().getGroupManager().addMember(groupId, QDGson.getGson().toJson(selectedIdList), resultCallBack);
			} else if(requestCode == 110){
				QDClient.getInstance().getGroupManager().removeMember(groupId, QDGson.getGson().toJson(selectedIdList), resultCallBack);
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.tv_exit:
				// Same button, two meanings: the owner is warned about disbanding, and others
				// about exiting; the confirmation itself goes to itemClickListener.
				if (group.getOwner().equalsIgnoreCase(QDLoginInfo.getInstance().getUserId())) {
					bottomActionSheet.setTitleText(disbandedGroupWarnText);
				} else {
					bottomActionSheet.setTitleText(exitGroupWarnText);
				}
				bottomActionSheet.setItems(new String[] { sureText });
				bottomActionSheet.showActionSheet();
				break;

			case R.id.view_scan:
				Intent qrIntent = new Intent(context, QDQrcodeActivity.class);
				qrIntent.putExtra("group", group);
				startActivity(qrIntent);
				break;

			case R.id.view_file:
				Intent fileIntent = new Intent(context, QDGroupFileActivity.class);
				fileIntent.putExtra("groupId", group.getId());
				fileIntent.putExtra("groupRole", selfMember.getRole());
				startActivity(fileIntent);
				break;

			case R.id.tv_clear_history:
				bottomActionSheet.setTitleText(clearHistoryWarnText);
				bottomActionSheet.setItems(new String[] { sureClearText });
				bottomActionSheet.showActionSheet();
				break;

			case R.id.view_notice:
				Intent gnIntent = new Intent(context, QDGroupNoticeActivity.class);
				gnIntent.putExtra("groupId", group.getId());
				gnIntent.putExtra("groupRole", selfMember.getRole());
				startActivity(gnIntent);
				break;

			case R.id.view_name:
				// Non-managers tap the name row without effect; the edit screen opens only for a
				// non-zero role.
				if (selfMember != null && selfMember.getRole() != 0) {
					Intent nameIntent = new Intent(context, QDGroupSetNameActivity.class);
					nameIntent.putExtra("groupId", group.getId());
					nameIntent.putExtra("groupName", group.getName());
					nameIntent.putExtra("groupIcon", group.getIcon());
					startActivity(nameIntent);
				}
				break;

			case R.id.view_desc:
				// The description, notice and file screens get the current role so that they can
				// decide for themselves what the user may change.
				Intent descIntent = new Intent(context, QDGroupSetDescActivity.class);
				descIntent.putExtra("groupId", group.getId());
				descIntent.putExtra("groupDesc", group.getDescription());
				descIntent.putExtra("groupRole", selfMember.getRole());
				startActivity(descIntent);
				break;

			case R.id.view_nickname:
				// The nickname shown on screen is passed as the starting value, which is either
				// the member's nickname or, when that is empty, the member name.
				Intent nnIntent = new Intent(context, QDGroupSetNicknameActivity.class);
				nnIntent.putExtra("groupId", group.getId());
				nnIntent.putExtra("groupNickname", nicknameText.getText().toString());
				nnIntent.putExtra("groupIcon", group.getIcon());
				startActivity(nnIntent);
				break;

			case R.id.view_background:
				Intent cbIntent = new Intent(context, QDSetChatBackgroundActivity.class);
				cbIntent.putExtra("chatId", groupId);
				cbIntent.putExtra("isGroup", true);
				startActivity(cbIntent);
				break;

			case R.id.view_history:
				Intent hsIntent = new Intent(context, QDGroupSearchActivity.class);
				hsIntent.putExtra("chatId", group.getId());
				hsIntent.putExtra("isGroup", true);
				startActivity(hsIntent);
				break;

			case R.id.view_manager:
				Intent mgNNIntent = new Intent(context, QDGroupManagerActivity.class);
				mgNNIntent.putExtra("groupId", group.getId());
				startActivity(mgNNIntent);
				break;

			case R.id.tv_more:
				Intent moreIntent = new Intent(context, QDGroupMemberListActivity.class);
				moreIntent.putExtra("groupId", group.getId());
				startActivity(moreIntent);
				break;

			case R.id.view_complaint:
				// The group name is URI-encoded so that spaces or '&' in it cannot break the query
				// string; the rest of the path comes from AppUtil.getWebApiUrl.
				String params = "/connect/complaint/create?target_type=group" + "&target_id=" + groupId
						+ "&target_name=" + Uri.encode(group.getName()) + "&token=[token]";
				String url = AppUtil.getWebApiUrl() + params;
				AppUtil.openUrl(context, url);
				break;

			default:
				break;
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_setting);
		initTitleView();

		groupId = getIntent().getStringExtra("groupId");
		group = QDGroupDao.getInstance().getGroupById(groupId);
		// An unknown group id closes the screen at once; nothing after this point runs, so the
		// listeners are never registered for this instance.
		if (group == null) {
			QDUtil.showToast(context, R.string.group_not_exist);
			finish();
			return;
		}
		members = QDGroupMemberDao.getInstance().getMembersByGroupId(groupId);
		// Sorting happens once here, and the grid shows the first 13 or 15 of this sorted order.
		ListUtil.sortMembers(members);

		conversation = QDConversationDao.getInstance().getConversationByIdAndType(groupId, 1);

		sureClearText = context.getResources().getString(R.string.sure_clear);
		clearHistoryWarnText = context.getResources().getString(R.string.clear_history_warn);
		disbandedGroupWarnText = context.getResources().getString(R.string.disbanded_group_warn);
		exitGroupWarnText = context.getResources().getString(R.string.exit_group_warn);
		sureText = context.getResources().getString(R.string.str_sure);
		for (QDGroupMember member : members) {
			if (member.getAccount().equals(QDLoginInfo.getInstance().getUserId())) {
				selfMember = member;
				break;
			}
		}
		initView();

		if (selfMember == null) {
			selfMember = new QDGroupMember();
			selfMember.setAccount(QDLoginInfo.getInstance().getUserId());
			selfMember.setName(QDLoginInfo.getInstance().getUserName());
			selfMember.setIcon(QDLoginInfo.getInstance().getUserIcon());
			selfMember.setGroupId(groupId);
		}
		// For role 0 the nickname arrow follows the background row: it is hidden when that row is
		// hidden and shown otherwise. Any non-zero role shows both the nickname and QR-code
		// arrows.
		if (selfMember.getRole() == 0) {
			managerView.setVisibility(View.GONE);
			if (backgroundView.getVisibility() == View.GONE) {
				nicknameArrow.setVisibility(View.INVISIBLE);
			} else {
				nicknameArrow.setVisibility(View.VISIBLE);
			}
		} else {
			nicknameArrow.setVisibility(View.VISIBLE);
			qrCodeArrow.setVisibility(View.VISIBLE);
		}
		if (group.getOwner().equalsIgnoreCase(QDLoginInfo.getInstance().getUserId())) {
			exitText.setText(R.string.disbanded_group);
		} else {
			exitText.setText(R.string.exit_group);
		}
		// Groups of type 3 or 1 get no exit or disband button at all.
		if (group.getType() == 3 || group.getType() == 1) {
			exitText.setVisibility(View.GONE);
		}

		refreshTitleIcon();
		String formatString = context.getResources().getString(R.string.people_count);
		// The title uses the full member count here, before refreshMemberList trims members
		// further down.
		tvTitleBack.setText(getResources().getString(R.string.chat_group_title, String.valueOf(members.size())));

		memberAdapter = new GroupMemberGridAdapter(context, selfMember, group);
		gridView.setAdapter(memberAdapter);

		refreshMemberList();

		nameText.setText(group.getName());
		descText.setText(group.getDescription());
		if (TextUtils.isEmpty(selfMember.getNickName())) {
			nicknameText.setText(selfMember.getName());
		} else {
			nicknameText.setText(selfMember.getNickName());
		}

		EventBus.getDefault().register(this);
		QDGroupCallBackManager.getInstance().addCallBack(this);
		QDMessageCallBackManager.getInstance().addCallBack(this);
	}

	@Override
	public void onCmdMessageRead(final String groupId, final String fromId) {

	}

	@Override
	public void onDeleteMessage(final String groupId, final String msgId) {
		// A deleted message with id "-1" triggers a reload of the notice text from the local
		// store.
		if (groupId.equalsIgnoreCase(groupId) && TextUtils.equals(msgId, "-1")) {
			refreshNoticeText();
		}
	}

	@Override
	public void onMessageCanceled(final String msgId, final String fromId) {

	}

	@Override
	public void onMessageClear() {

	}

	@Override
	public void onMessageConfirmed(final String msgId) {

	}

	@Override
	public void onMessageRead(final String msgId, final long time) {

	}

	@Override
	public void onMessageSetTopOrUnTop(final String msgId) {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		QDGroupCallBackManager.getInstance().removeCallBack(this);
		QDMessageCallBackManager.getInstance().removeCallBack(this);
	}

	@Override
	public void onReceiveMsg(final List<QDMessage> messageList, final String groupId) {
		if (groupId.equalsIgnoreCase(this.groupId)) {
			for (QDMessage qdMessage : messageList) {
				if (qdMessage.getType().equalsIgnoreCase("notify")
						&& qdMessage.getExtData().equalsIgnoreCase("group_createnotice")) {
					refreshNoticeText();
				}
			}
		}
	}

	@Override
	public void onSecretMessageRead(final String toId, final long time) {

	}

	@Subscribe
	public void onGroupEvent(EventMessage eventMessage) {
		if (!group.getId().equalsIgnoreCase(eventMessage.getGroupId())) {
			return;
		}
		switch (eventMessage.getType()) {
			case 0:
				group = eventMessage.getGroup();
				nameText.setText(group.getName());
				tvTitleBack.setText(getResources().getString(R.string.chat_group_title, String.valueOf(group.getUserCount())));
				// The new name is also written to the stored session so that the chat list shows
				// it.
				QDSessionDao.getInstance().updateSessionNameById(group.getId(), group.getName());
				break;

			case 1:
				group = eventMessage.getGroup();
				descText.setText(group.getDescription());
				break;

			case 3:
				group = eventMessage.getGroup();
				break;

			case 4:
				members.addAll(eventMessage.getMemberList());
				refreshMemberList();
				// The title adds the new members to the group's stored user count instead of
				// counting the trimmed members list.
				tvTitleBack.setText(getResources().getString(R.string.chat_group_title, String.valueOf(group.getUserCount() + eventMessage.getMemberList().size())));
				break;

			case 2:
				QDGroupMember member = eventMessage.getMember();
				// A nickname change for the current user also updates selfMember and the nickname
				// row; for any member, the matching grid cell is found by account and updated in
				// place, and nothing changes if that member is not shown.
				if(selfMember.getAccount().equalsIgnoreCase(member.getAccount())){
					selfMember.setNameSp(member.getNameSp());
					selfMember.setNickName(member.getNickName());
					nicknameText.setText(member.getNickName());
				}
				int position = -1;
				List<QDGroupMember> memberList = memberAdapter.getMemberList();
				for(int i = 0; i < memberList.size(); i++){
					if(memberList.get(i).getAccount().equalsIgnoreCase(member.getAccount())){
						position = i;
						break;
					}
				}
				if(position != -1){
					memberAdapter.updateMemberNickName(position, member.getNickName(), member.getNameSp());
				}
				break;

			case 8:
				group.setInviteType(eventMessage.getInviteType());
				memberAdapter.setGroup(group);
				break;

			case 7:
				// Ownership passed to someone else, so the current user becomes role 0, loses the
				// manager row and nickname arrow, and the button changes from disband to exit.
				group.setOwner(eventMessage.getOwnerId());
				members = QDGroupMemberDao.getInstance().getMembersByGroupId(groupId);
				selfMember.setRole(0);
				memberAdapter.setSelfMember(selfMember);
				memberAdapter.setMemberList(members);
				managerView.setVisibility(View.GONE);
				nicknameArrow.setVisibility(View.INVISIBLE);
				exitText.setText(R.string.exit_group);
				break;
		}
	}

	//群公告
	public final void initNoticeItem() {
		SettingItemHolder holder = new SettingItemHolder(noticeView);
		holder.titleText.setText(R.string.group_notice);
		holder.editIcon.setVisibility(View.VISIBLE);
		noticeText = holder.valueText;
		refreshNoticeText();
	}

	//二维码
	public final void initQrCodeItem() {
		SettingItemHolder holder = new SettingItemHolder(scanView);
		holder.titleText.setText(R.string.qr_code);
		holder.editIcon.setVisibility(View.VISIBLE);
		holder.iconView.setBackgroundResource(R.mipmap.ic_qr_code);
		qrCodeArrow = holder.arrow;
	}

	//刷新群公告
	public final void refreshNoticeText() {
		// Shows the text of the latest stored notice message, or clears the row when there is
		// none.
		QDMessage noticeMessage = QDMessageDao.getInstance().getLastNoticeMessageByGroupId(groupId);
		if (noticeMessage != null) {
			noticeText.setText(noticeMessage.getText());
		} else {
			noticeText.setText("");
		}
	}

	//群文件
	public final void initFileItem() {
		SettingItemHolder holder = new SettingItemHolder(fileView);
		holder.titleText.setText(R.string.group_file);
		holder.editIcon.setVisibility(View.VISIBLE);
		holder.arrow.setVisibility(View.INVISIBLE);
	}

	/**
	 * Status 1 turns do-not-disturb on and 0 turns it off; the value is sent as
	 * "no_disturbing_style".
	 */
	public final void updateNoDisturbing(final int status, CompoundButton button, CompoundButton.OnCheckedChangeListener listener) {
		Map<String, Object> params = new HashMap<>();
		params.put("no_disturbing_style", status);
		sendConversationUpdate(params, button, listener);
	}

	/**
	 * Adds the conversation type (1) and this group's id to the caller's map, so each caller only
	 * supplies the field it changes.
	 */
	public final void sendConversationUpdate(Map<String, Object> params, final CompoundButton button,
			final CompoundButton.OnCheckedChangeListener listener) {
		params.put("conversion_type", 1);
		params.put("conversion_id", groupId);
		QDClient.getInstance()
				.getSelfManager()
				.setConversation(params, new QDResultCallBack<QDConversation>() {

					@Override
					public void onError(final String errorInfo) {
						QDUtil.showToast(context, errorInfo);
						// The switch goes back to the stored state without sending it again.
						button.setOnCheckedChangeListener(null);
						button.setChecked(!button.isChecked());
						button.setOnCheckedChangeListener(listener);
					}

					@Override
					public void onSuccess(final QDConversation conversation) {
						// The server's returned conversation replaces the stored one, and the
						// title icon is redrawn from it.
						QDGroupSettingActivity.this.conversation = conversation;
						refreshTitleIcon();
					}
				});
	}

	public final void refreshTitleIcon() {
		// The disturb icon appears only when the style is exactly 1, while the switch in
		// initMsgDisturbItem treats any non-zero style as on.
		if (conversation != null && conversation.getNoDisturbingStyle() == 1) {
			tvTitleBack.setCompoundDrawablesRelativeWithIntrinsicBounds(R.mipmap.ic_title_white_back, 0,
					R.drawable.ic_disturb_white, 0);
		} else {
			tvTitleBack.setCompoundDrawablesRelativeWithIntrinsicBounds(R.mipmap.ic_title_white_back, 0, 0, 0);
		}
	}

	@Override
	public void updateGroupInfo(final String groupId, final QDGroup group1) {
		if (group.getId().equalsIgnoreCase(groupId)) {
			group = group1;
			memberAdapter.setGroup(group);
		}
	}

	@Override
	public void updateNickName(final String groupId, final String account, final String nickName) {
		if (groupId.equalsIgnoreCase(group.getId())) {
			members = QDGroupMemberDao.getInstance().getMembersByGroupId(groupId);
			refreshMemberList();
		}
	}

	@Override
	public void ownerChange(final String groupId, final String ownerId) {
		if (groupId.equalsIgnoreCase(group.getId())) {
			members = QDGroupMemberDao.getInstance().getMembersByGroupId(groupId);
			if (group.getOwner().equalsIgnoreCase(QDLoginInfo.getInstance().getUserId())
					|| ownerId.equalsIgnoreCase(QDLoginInfo.getInstance().getUserId())) {
				if (group.getOwner().equalsIgnoreCase(QDLoginInfo.getInstance().getUserId())) {
					selfMember.setRole(0);
				} else {
					selfMember.setRole(2);
				}
				memberAdapter.setSelfMember(selfMember);
				if (selfMember.getRole() == 0) {
					managerView.setVisibility(View.GONE);
					nicknameArrow.setVisibility(View.INVISIBLE);
				} else {
					managerView.setVisibility(View.VISIBLE);
					nicknameArrow.setVisibility(View.VISIBLE);
					qrCodeArrow.setVisibility(View.VISIBLE);
				}
			}
			refreshMemberList();
			group.setOwner(ownerId);
		}
	}

	//背景设置
	public final void initBackgroundItem() {
		SettingItemHolder holder = new SettingItemHolder(backgroundView);
		holder.titleText.setText(R.string.set_chat_background);
		holder.editIcon.setVisibility(View.VISIBLE);
	}

	//举报
	public final void initComplaintItem() {
		SettingItemHolder holder = new SettingItemHolder(complaintView);
		holder.titleText.setText(R.string.str_complaint);
		holder.editIcon.setVisibility(View.VISIBLE);
		holder.arrow.setVisibility(View.INVISIBLE);
	}

	//群描述
	public final void initDescItem() {
		SettingItemHolder holder = new SettingItemHolder(descView);
		holder.titleText.setText(R.string.group_desc);
		holder.editIcon.setVisibility(View.VISIBLE);
		descText = holder.valueText;
	}

	//聊天记录
	public final void initHistoryItem() {
		SettingItemHolder holder = new SettingItemHolder(historyView);
		holder.titleText.setText(R.string.search_chat_history);
		holder.editIcon.setVisibility(View.VISIBLE);
		holder.arrow.setVisibility(View.INVISIBLE);
	}

	/**
	 * Sends "is_top" as 1 to pin the conversation or 0 to unpin it, through the same request and
	 * rollback path as do-not-disturb.
	 */
	public final void updateTopState(final int isTop, CompoundButton button, CompoundButton.OnCheckedChangeListener listener) {
		Map<String, Object> params = new HashMap<>();
		params.put("is_top", isTop);
		sendConversationUpdate(params, button, listener);
	}

	public final void openSelectContact() {
		// Every current member, read from the full stored list rather than the trimmed grid list,
		// is banned from selection so that only non-members can be added; the choice returns with
		// code 109.
		ArrayList<String> idList = new ArrayList<>();
		for (QDGroupMember qdGroupMember : QDGroupMemberDao.getInstance().getMembersByGroupId(groupId)) {
			idList.add(qdGroupMember.getAccount());
		}
		Intent intent = new Intent(context, QDSelectContactActivity.class);
		intent.putExtra("selectMode", 1001);
		intent.putStringArrayListExtra("banIdList", idList);
		startActivityForResult(intent, 109);
	}

}
