/*
 * Shows a user's profile. When the id from the intent matches the logged-in account, the header
 * and department rows come from the login record, and the own record is fetched only for the field
 * rows. Otherwise the cached user is read, or requested when missing, and bindUserInfo fills the
 * screen, loads the friend record and picks which action buttons appear. The activity registers as
 * a user-info callback in onCreate and unregisters in onDestroy, so onGetUserInfo can bind a
 * record when it arrives. Department strings split on '|' into rows, each row on ';' into tags,
 * with ',' and '/' separating the parts inside them.
 */
package com.garvavan.teamwork.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDFriend;
import com.eldanix.base.bean.QDUser;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.callback.QDUserInfoCallBack;
import com.eldanix.base.callback.QDUserInfoCallBackManager;
import com.eldanix.base.database.QDFriendDao;
import com.eldanix.base.database.QDSessionDao;
import com.eldanix.base.database.QDUserDao;
import com.eldanix.base.http.QDFriendManager;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.view.FlowLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.AppUtil;
import unnamed.BottomActionSheet;
import com.yanzhenjie.permission.AndPermission;
import unnamed.ImageLoaderUtil;
import unnamed.MultiClickListener;
import unnamed.PermissionHelper;
import unnamed.UserDetailViewHolder;

public class QDUserDetailActivity extends QDBaseActivity implements View.OnClickListener, QDUserInfoCallBack {

	public ImageView icon;
	public ImageView sex;
	public TextView name;
	public TextView voice;
	public TextView sendMsg;
	public TextView addFriend;
	public TextView secretChat;
	public TextView note;
	public TextView intro;
	public View line2;
	public View line3;
	public View noteView;
	public ConstraintLayout deptInfoLayout;
	public LinearLayout fieldLayout;
	public LinearLayout container;

	/**
	 * Read from the "userId" extra and compared with the login id throughout to tell the own
	 * profile from another user's.
	 */
	public String userId;
	/**
	 * Set only in bindUserInfo, so it stays false on the own profile and until another user's
	 * record is bound; voice and message clicks show the no-permission toast while it is false.
	 */
	public boolean hasPermission;
	public QDUser user;
	/**
	 * Local friend record for userId, or null when the user is not a friend; whether it is null
	 * decides the note row, the more menu, secret chat and add-friend visibility.
	 */
	public QDFriend friend;
	/**
	 * First comma-part of each of the viewer's own departments; bindUserInfo checks the viewed
	 * user's departments against it.
	 */
	public List<String> deptList;
	/**
	 * Set by onDetailViewClick just before the bottom sheet is shown, and read by the sheet's
	 * items.
	 */
	public String selectedPhone;

	public BottomActionSheet bottomDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_detail);
		// The title views must exist before initView, because initView attaches a click listener
		// to ivTitleRight.
		initTitleView();
		initView();
		initBottomDialog();
		tvTitleBack.setVisibility(View.VISIBLE);
		tvTitleBack.setText(R.string.user_detail);
		ivTitleRight.setImageResource(R.mipmap.ic_title_more);

		userId = getIntent().getStringExtra("userId");
		//如果是自己查看资料
		if (TextUtils.equals(userId, QDLoginInfo.getInstance().getUserId())) {
			ImageLoaderUtil.getInstance().loadAvatar(context, userId, QDLoginInfo.getInstance().getUserName(),
					QDLoginInfo.getInstance().getUserIcon(), icon);
			name.setText(QDLoginInfo.getInstance().getUserName());
			intro.setText(QDLoginInfo.getInstance().getIntro());
			setSex(QDLoginInfo.getInstance().getSex() + "");
			addFriend.setVisibility(View.GONE);
			voice.setVisibility(View.GONE);
			sendMsg.setVisibility(View.GONE);
			secretChat.setVisibility(View.GONE);
			noteView.setVisibility(View.GONE);
			line2.setVisibility(View.GONE);
			note.setVisibility(View.GONE);
			// Each '|'-separated part becomes one row, and only the last row hides its divider:
			// "a|b|c" gives visible, visible, invisible.
			String info = QDLoginInfo.getInstance().getOwnDeptInfo();
			if (TextUtils.isEmpty(info)) {
				deptInfoLayout.setVisibility(View.GONE);
				line3.setVisibility(View.GONE);
			} else {
				deptInfoLayout.setVisibility(View.VISIBLE);
				line3.setVisibility(View.VISIBLE);
				if (info.contains("|")) {
					String[] infos = info.split("\\|");
					for (int i = 0; i < infos.length; i++) {
						if (i != infos.length - 1) {
							addDeptRow(infos[i], View.VISIBLE);
						} else {
							addDeptRow(infos[i], View.INVISIBLE);
						}
					}
				} else {
					addDeptRow(info, View.INVISIBLE);
				}
			}
			// The own fields come with the own record (onGetUserInfo); an editable one opens the editor (127).
			QDClient.getInstance().getUserInfo(userId);
		} else {
			//如果不是自己 查看的是好友资料
			user = QDUserDao.getInstance().getUserById(userId);
			// Built before any binding, because bindUserInfo matches departments against this
			// list.
			deptList = getOwnDeptList();
			// With no cached record, the screen stays empty until onGetUserInfo receives the
			// fetched user.
			if (user == null) {
				QDClient.getInstance().getUserInfo(userId);
			} else {
				bindUserInfo();
			}
			// Only another user's status is subscribed; deleteFriend2 cancels the subscription
			// after a successful delete.
			QDClient.getInstance().subscribeStatus(userId);
		}
		// Registered for both branches; records requested above arrive through onGetUserInfo until
		// onDestroy removes this listener.
		QDUserInfoCallBackManager.getInstance().addCallBack(this);
	}

	/**
	 * Built once. Position 0 dials and any other position texts, both using the selectedPhone
	 * value set by onDetailViewClick.
	 */
	public final void initBottomDialog() {
		BottomActionSheet.BottomActionSheetBuilder builder = new BottomActionSheet.BottomActionSheetBuilder();
		builder.setContext(context);
		builder.setItems(getString(R.string.call_phone), getString(R.string.send_message));
		builder.setCancelable(true);
		builder.setOnItemClickListener(new BottomActionSheet.OnActionSheetItemClickListener() {
			@Override
			public void onItemClick(String showMsg, int position) {
				if (position == 0) {
					dialPhone(selectedPhone);
				} else {
					sendSms(selectedPhone);
				}
			}
		});
		bottomDialog = builder.build();
	}

	public final void initView() {
		icon = (ImageView) findViewById(R.id.iv_icon);
		sex = (ImageView) findViewById(R.id.iv_sex);
		name = (TextView) findViewById(R.id.tv_name);
		note = (TextView) findViewById(R.id.tv_note);
		sendMsg = (TextView) findViewById(R.id.tv_send_msg);
		voice = (TextView) findViewById(R.id.tv_voice);
		addFriend = (TextView) findViewById(R.id.tv_add_friend);
		secretChat = (TextView) findViewById(R.id.tv_secret_chat);
		intro = (TextView) findViewById(R.id.tv_intro);
		noteView = findViewById(R.id.view_note);
		line2 = findViewById(R.id.view_line2);
		line3 = findViewById(R.id.view_line3);
		deptInfoLayout = (ConstraintLayout) findViewById(R.id.cl_dept_info);
		container = (LinearLayout) findViewById(R.id.layout_container);
		fieldLayout = (LinearLayout) findViewById(R.id.ll_field_layout);
		setupNoteItem();
		// 音视频入口由功能开关决定
		if (AppUtil.hasCflag(16) || AppUtil.isMsgAceEnabled(2)) {
			voice.setVisibility(View.GONE);
		} else {
			voice.setVisibility(View.VISIBLE);
		}
		sendMsg.setOnClickListener(this);
		addFriend.setOnClickListener(this);
		secretChat.setOnClickListener(this);
		ivTitleRight.setOnClickListener(this);
		noteView.setOnClickListener(this);
		voice.setOnClickListener(this);
		// 头像预览
		icon.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_title_right:
				showMoreMenu(ivTitleRight);
				break;
			case R.id.tv_voice:
				// The call needs, in order: messaging permission, a network, a call service (flag
				// 8388608 or a non-empty media server), then audio and camera permissions, which
				// are requested when missing.
				if (!hasPermission) {
					QDUtil.showToast(context, R.string.user_detail_no_permission_chat);
				} else {
					if (QDUtil.isNetworkAvailable(context)) {
						if (AppUtil.hasCflag(8388608)
								|| !TextUtils.isEmpty(QDLoginInfo.getInstance().getMediaServer())) {
							if (AndPermission.hasPermissions(context, Manifest.permission.RECORD_AUDIO,
									Manifest.permission.CAMERA)) {
								startCall();
							} else {
								checkCallPermission();
							}
						} else {
							QDUtil.showToast(context, context.getResources().getString(
									R.string.cannot_request_call_service_empty));
						}
					} else {
						QDUtil.showToast(context, context.getResources().getString(
								R.string.cannot_request_call_network_bad));
					}
				}
				break;
			case R.id.tv_send_msg:
				if (!hasPermission) {
					QDUtil.showToast(context, R.string.user_detail_no_permission_chat);
					return;
				}
				// hasPermission is true only after bindUserInfo has run with a non-null user, so
				// user is set here; status 0 blocks the chat, matching the hidden buttons in
				// bindUserInfo.
				if (user.getStatus() == 0) {
					return;
				}
				Intent intent = new Intent(context, QDPersonChatActivity.class);
				intent.putExtra("chatId", userId);
				intent.putExtra("chatName", user.getName());
				intent.putExtra("chatAvatar", user.getAvatar());
				startActivity(intent);
				break;
			case R.id.tv_secret_chat:
				if (user == null) {
					return;
				}
				Intent intent1 = new Intent(context, QDSecretChatActivity.class);
				intent1.putExtra("chatId", userId);
				intent1.putExtra("chatName", user.getName());
				intent1.putExtra("chatAvatar", user.getAvatar());
				startActivity(intent1);
				break;
			case R.id.tv_add_friend:
				if (user == null || user.getStatus() == 0) {
					return;
				}
				Intent intent2 = new Intent(context, QDAddContactActivity.class);
				intent2.putExtra("userId", userId);
				intent2.putExtra("userName", user.getName());
				intent2.putExtra("userAvatar", user.getAvatar());
				startActivity(intent2);
				break;
			// The nickname editor starts with request code 131, and its result lands in the last
			// branch of onActivityResult.
			case R.id.view_note:
				if (friend == null) {
					return;
				}
				Intent intent3 = new Intent(context, QDSetNicknameActivity.class);
				intent3.putExtra("userId", userId);
				intent3.putExtra("nickname", friend.getNickName());
				startActivityForResult(intent3, 131);
				break;
			case R.id.iv_icon:
				// 头像预览
				String url;
				if (TextUtils.equals(userId, QDLoginInfo.getInstance().getUserId())) {
					url = QDLoginInfo.getInstance().getUserIcon();
				} else {
					url = user == null ? null : user.getAvatar();
				}
				if (TextUtils.isEmpty(url)) {
					return;
				}
				ArrayList<String> list = new ArrayList<>(1);
				list.add(AppUtil.toAbsoluteUrl(url));
				Intent iconIntent = new Intent(context, QDPreviewImgActivity.class);
				iconIntent.putStringArrayListExtra("imgList", list);
				iconIntent.putExtra("user", user);
				startActivity(iconIntent);
				break;
		}
	}

	/**
	 * Flag 8388608 chooses QDCallActivity with isVideo false; otherwise QDAVActivity with isAudio
	 * true. Both are outgoing calls to userId.
	 */
	public final void startCall() {
		Intent intent;
		if (AppUtil.hasCflag(8388608)) {
			intent = new Intent(context, QDCallActivity.class);
			intent.putExtra("isVideo", false);
		} else {
			intent = new Intent(context, QDAVActivity.class);
			intent.putExtra("isAudio", true);
		}
		intent.putExtra("isOut", true);
		intent.putExtra("userId", userId);
		startActivity(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 153 is the request code given to the permission settings dialog in checkCallPermission,
		// so returning OK from it starts the call.
		if (resultCode == RESULT_OK && requestCode == 153) {
			startCall();
		} else if (resultCode == RESULT_OK && requestCode == 127) {
			// An own field was saved: laid out again from the server's record.
			QDClient.getInstance().getUserInfo(userId);
		} else if (resultCode == RESULT_OK) {
			friend.setNickName(data.getStringExtra("nickname"));
			if (TextUtils.isEmpty(friend.getNickName())) {
				note.setVisibility(View.GONE);
				QDSessionDao.getInstance().updateSessionNameById(friend.getAccount(), friend.getName());
			} else {
				String formate = getResources().getString(R.string.detail_note);
				note.setText(String.format(formate, friend.getNickName()));
				note.setVisibility(View.VISIBLE);
				QDSessionDao.getInstance().updateSessionNameById(friend.getAccount(), friend.getNickName());
			}
		}
	}

	/**
	 * Shows the waiting dialog while the server deletes the friend. On success the screen switches
	 * to the non-friend layout and the add button reappears; on error only the message is toasted.
	 */
	public final void deleteFriend2() {
		getWaitingDialog().show();
		QDFriendManager.getInstance().deleteFriend(userId, new QDResultCallBack() {
			@Override
			public void onSuccess(Object data) {
				getWaitingDialog().dismiss();
				note.setVisibility(View.GONE);
				noteView.setVisibility(View.GONE);
				line2.setVisibility(View.GONE);
				secretChat.setVisibility(View.GONE);
				addFriend.setVisibility(View.VISIBLE);
				ivTitleRight.setVisibility(View.GONE);
				// 取消订阅状态
				QDClient.getInstance().cancelSubscribeStatus(userId);
			}

			@Override
			public void onError(String errMsg) {
				getWaitingDialog().dismiss();
				QDUtil.showToast(context, errMsg);
			}
		});
	}

	/**
	 * A grant starts the call at once. A denial opens the settings dialog with request code 153,
	 * so onActivityResult can start the call when the user returns with OK.
	 */
	public final void checkCallPermission() {
		PermissionHelper.requestAudioPermission(context, new QDResultCallBack() {
			@Override
			public void onSuccess(Object data) {
				startCall();
			}

			@Override
			public void onError(String errMsg) {
				PermissionHelper.showPermissionSettingsDialog(context, 153, "录音",
						new String[]{Manifest.permission.RECORD_AUDIO});
			}
		});
	}

	/**
	 * Keeps the first comma-part of each '|' row: "a,b|c,d" gives [a, c], and a string without '|'
	 * gives one entry.
	 */
	public final List<String> getOwnDeptList() {
		List<String> list = new ArrayList<>();
		String deptInfo = QDLoginInfo.getInstance().getOwnDeptInfo();
		if (deptInfo.contains("|")) {
			String[] infos = deptInfo.split("\\|");
			for (String info : infos) {
				list.add(info.split(",")[0]);
			}
		} else {
			list.add(deptInfo.split(",")[0]);
		}
		return list;
	}

	/**
	 * The note row shows its arrow as a navigable item, and its own divider is hidden.
	 */
	public final void setupNoteItem() {
		UserDetailViewHolder holder = new UserDetailViewHolder(noteView);
		holder.title.setText(R.string.set_note_and_label);
		holder.arrow.setVisibility(View.VISIBLE);
		holder.divider.setVisibility(View.INVISIBLE);
	}

	/**
	 * A null user toasts and closes the screen. Otherwise it loads the friend record, computes
	 * hasPermission, fills the header, friend views, department rows and field rows, and finally
	 * sets the buttons from the user's status.
	 */
	public final void bindUserInfo() {
		if (user == null) {
			QDUtil.showToast(context, R.string.user_not_exist);
			finish();
		} else {
			friend = QDFriendDao.getInstance().getFriendByAccount(userId);

			// The grade check uses the user's id, security level and department info; the voice
			// and message clicks read the result.
			hasPermission = AppUtil.canMessageByGrade(user.getId(), user.getSecLevel(), user.getDeptInfo());

			ImageLoaderUtil.getInstance().loadAvatar(context, userId, user.getName(), user.getAvatar(), icon);
			name.setText(user.getName());
			intro.setText(user.getIntro());
			setSex(user.getSex());
			updateFriendViews();
			// match becomes true when the first comma-part of any of the user's departments is in
			// deptList. The field rows are shown on a match or for a friend.
			boolean match = false;
			String deptInfo = user.getDeptInfo();
			if (TextUtils.isEmpty(deptInfo)) {
				deptInfoLayout.setVisibility(View.GONE);
				line3.setVisibility(View.GONE);
			} else {
				deptInfoLayout.setVisibility(View.VISIBLE);
				line3.setVisibility(View.VISIBLE);
				if (deptInfo.contains("|")) {
					String[] infos = deptInfo.split("\\|");
					for (int i = 0; i < infos.length; i++) {
						if (i != infos.length - 1) {
							addDeptRow(infos[i], View.VISIBLE);
						} else {
							addDeptRow(infos[i], View.INVISIBLE);
						}
						String dept = infos[i].split(",")[0];
						if (deptList.contains(dept)) {
							match = true;
						}
					}
				} else {
					addDeptRow(deptInfo, View.INVISIBLE);
					String dept = deptInfo.split(",")[0];
					if (deptList.contains(dept)) {
						match = true;
					}
				}
			}
			if (match || friend != null) {
				fieldLayout.setVisibility(View.VISIBLE);
			} else {
				fieldLayout.setVisibility(View.GONE);
			}
			// The user is round-tripped through Gson into a Map so setUserDetailLayout can read
			// fields by key; in a raw Map, Gson returns numbers as Double.
			String json = QDGson.getGson().toJson(user);
			Map<String, Object> map = QDGson.getGson().fromJson(json, Map.class);
			setUserDetailLayout(map, fieldLayout);
			// Status 0 hides send, add and voice. Otherwise send and voice show, and add shows
			// only for non-friends, repeating what updateFriendViews decided.
			if (user.getStatus() == 0) {
				sendMsg.setVisibility(View.GONE);
				addFriend.setVisibility(View.GONE);
				voice.setVisibility(View.GONE);
			} else {
				sendMsg.setVisibility(View.VISIBLE);
				addFriend.setVisibility(friend == null ? View.VISIBLE : View.GONE);
				voice.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * A non-friend gets the add button and loses every friend-only item. A friend gets the note
	 * row and more menu, plus secret chat when flag 16384 is set; a non-empty nickname fills the
	 * note text in the detail_note format.
	 */
	public final void updateFriendViews() {
		if (friend == null) {
			addFriend.setVisibility(View.VISIBLE);
			secretChat.setVisibility(View.GONE);
			ivTitleRight.setVisibility(View.GONE);
			note.setVisibility(View.GONE);
			noteView.setVisibility(View.GONE);
			line2.setVisibility(View.GONE);
		} else {
			addFriend.setVisibility(View.GONE);
			if (AppUtil.hasCflag(16384)) {
				secretChat.setVisibility(View.VISIBLE);
			} else {
				secretChat.setVisibility(View.GONE);
			}
			ivTitleRight.setVisibility(View.VISIBLE);
			noteView.setVisibility(View.VISIBLE);
			line2.setVisibility(View.VISIBLE);
			if (TextUtils.isEmpty(friend.getNickName())) {
				note.setVisibility(View.GONE);
			} else {
				String formate = getResources().getString(R.string.detail_note);
				note.setText(String.format(formate, friend.getNickName()));
			}
		}
	}

	@Override
	public void onDetailViewClick(String value, boolean isPhone) {
		if (isPhone) {
			this.selectedPhone = value;
			bottomDialog.show();
		} else {
			dialPhone(value);
		}
	}

	/**
	 * "1" shows the male icon and "2" the female icon; empty or any other value hides the icon.
	 * The own profile passes the sex number as a string.
	 */
	public final void setSex(String sex2) {
		if (TextUtils.isEmpty(sex2)) {
			sex.setVisibility(View.GONE);
		} else {
			sex.setVisibility(View.VISIBLE);
			if (sex2.equalsIgnoreCase("1")) {
				sex.setImageResource(R.mipmap.ic_male);
			} else if (sex2.equalsIgnoreCase("2")) {
				sex.setImageResource(R.mipmap.ic_female);
			} else {
				sex.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 显示更多操作菜单
	 */
	public final void showMoreMenu(View v) {
		// The popup holds the delete-friend item. The background dims to 0.8 while it is shown and
		// returns to 1.0 on dismiss.
		View parent = LayoutInflater.from(context).inflate(R.layout.view_popup_menu_member, null);
		final PopupWindow popup = new PopupWindow(parent, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, true);
		TextView delFriendTv = parent.findViewById(R.id.tv_del_friend);
		delFriendTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteFriend2();
				popup.dismiss();
			}
		});
		popup.setTouchable(true);
		popup.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 不拦截触摸事件
				return false;
			}
		});
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(1.0f);
			}
		});
		// A background drawable lets the focusable popup close on touches outside it.
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.showAsDropDown(v);
		backgroundAlpha(0.8f);
	}

	/**
	 * ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
	 */
	public final void dialPhone(String phone) {
		Intent intent = new Intent("android.intent.action.DIAL");
		intent.setData(Uri.parse("tel:" + phone));
		startActivity(intent);
	}

	public final void sendSms(String phone) {
		// Numbers that fail the global phone number check open nothing.
		if (PhoneNumberUtils.isGlobalPhoneNumber(phone)) {
			Uri uri = Uri.parse("smsto:" + phone);
			Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
			intent.putExtra("sms_body", "");
			startActivity(intent);
		}
	}

	/**
	 * Expects a comma before the first '/'. For "d1,Sales;d2,East" the title is "Sales" (text
	 * after the first comma, cut at ';') and the tags are "Sales" and "East" (the last comma-part
	 * of each ';' piece). Only tags after the first get a start margin.
	 */
	public final void addDeptRow(String info, int line) {
		View view = LayoutInflater.from(context).inflate(R.layout.layout_detail_dept, null);
		TextView title = (TextView) view.findViewById(R.id.tv_title);
		FlowLayout layout = (FlowLayout) view.findViewById(R.id.flow_layout);
		ImageView iv = (ImageView) view.findViewById(R.id.iv_line);
		String firstPart = info.split("/")[0];
		String deptName = firstPart.split(",")[1];
		if (deptName.contains(";")) {
			deptName = deptName.split(";")[0];
		}
		title.setText(deptName);
		if (info.contains(";")) {
			String[] infos = info.split(";");
			for (int i = 0; i < infos.length; i++) {
				if (i == 0) {
					layout.addView(createDeptTag(getLastSegment(infos[i]), false));
				} else {
					layout.addView(createDeptTag(getLastSegment(infos[i]), true));
				}
			}
		} else {
			layout.addView(createDeptTag(getLastSegment(info), false));
		}
		// The line argument sets the divider's visibility, so callers hide it on the final row.
		iv.setVisibility(line);
		container.addView(view);
		// A click opens the department path screen with this row's raw info string.
		view.setOnClickListener(new MultiClickListener() {
			@Override
			public void onMultiClick(View v) {
				Intent intent = new Intent(context, QDDeptPathActivity.class);
				intent.putExtra("info", info);
				startActivity(intent);
			}
		});
	}

	/**
	 * "a,b,c" gives "c"; a string without a comma comes back whole.
	 */
	public final String getLastSegment(String path) {
		String[] segments = path.split(",");
		return segments[segments.length - 1];
	}

	/**
	 * Builds one department tag at 10sp with 3.5dp by 2dp padding; isLeft adds a 5dp start margin
	 * to space tags after the first.
	 */
	public final View createDeptTag(String content, boolean isLeft) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		TextView tv = new TextView(context);
		tv.setTextSize(10);
		tv.setTextColor(getResources().getColor(R.color.colorTextTitle));
		tv.setText(content);
		tv.setBackgroundResource(R.drawable.bg_detail_dept);
		tv.setPadding(AppUtil.dpToPx(context, 3.5f), AppUtil.dpToPx(context, 2),
				AppUtil.dpToPx(context, 3.5f), AppUtil.dpToPx(context, 2));
		if (isLeft) {
			lp.setMarginStart(AppUtil.dpToPx(context, 5));
		}
		tv.setLayoutParams(lp);
		return tv;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the listener added in onCreate so records arriving after destruction no longer
		// reach this activity.
		QDUserInfoCallBackManager.getInstance().removeCallBack(this);
	}

	/**
	 * Records for other users may arrive, so each one is filtered by id first.
	 */
	@Override
	public void onGetUserInfo(QDUser user) {
		// The own profile takes only its own record, for the field rows.
		if (TextUtils.equals(userId, QDLoginInfo.getInstance().getUserId())) {
			if (TextUtils.equals(user.getId(), userId)) {
				setUserDetailLayout(QDGson.getGson().fromJson(QDGson.getGson().toJson(user), Map.class), fieldLayout);
			}
			return;
		}
		// A null record passes only when nothing is bound yet; bindUserInfo then toasts
		// user_not_exist and finishes. A non-null record passes only when its id equals userId.
		if (user == null ? this.user != null : !TextUtils.equals(user.getId(), userId)) {
			return;
		}
		this.user = user;
		bindUserInfo();
	}

	@Override
	public void onUserInfoChange(String userId) {
	}

	@Override
	public void onUserStatusChange(String userId, int status) {
	}
}
