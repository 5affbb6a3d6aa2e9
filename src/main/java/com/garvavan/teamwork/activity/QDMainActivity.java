/*
 * Main screen that hosts the conversation list and three fragment tabs, and reacts to IM, login
 * and meeting events. onCreate builds the list and tabs, adds the tab fragments hidden, registers
 * itself with three callback managers and a logout receiver, and starts reconnecting when it is
 * opened without a fresh login; onDestroy undoes these registrations. refreshSessions is the one
 * place that rebuilds the list and both unread badges, and onResume and most message callbacks go
 * through it. currentTab is shared by selectTab and onBackPressed.
 */
package com.garvavan.teamwork.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.bean.QDUser;
import com.eldanix.base.bean.QDSession;
import com.eldanix.base.callback.QDLoginCallBack;
import com.eldanix.base.callback.QDLoginCallBackManager;
import com.eldanix.base.callback.QDMeetingCallBack;
import com.eldanix.base.callback.QDMeetingCallBackManager;
import com.eldanix.base.callback.QDMessageCallBack;
import com.eldanix.base.callback.QDMessageCallBackManager;
import com.eldanix.base.config.QDSDKConfig;
import com.eldanix.base.database.QDSessionDao;
import com.eldanix.base.database.QDUserDao;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.model.QDAVCmd;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.fragment.QDBaseFragment;
import com.garvavan.teamwork.fragment.QDContactFragment;
import com.garvavan.teamwork.fragment.QDWebFragment;
import com.garvavan.teamwork.fragment.QDWorkFragment;
import com.garvavan.teamwork.service.SignService;
import com.garvavan.teamwork.widget.NotificationHelper;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppSessionAdapter;
import unnamed.AppUtil;
import unnamed.MultiItemClickListener;

/**
 * Main screen: the conversation list (layout fragment_msg, included) and the contact, work and web
 * tabs. The "info" extra "addressList" or "conversationList" selects a tab.
 */
public class QDMainActivity extends QDBaseActivity implements QDMessageCallBack, QDLoginCallBack, QDMeetingCallBack {
    /**
     * Type of the one row standing for all app sessions when app messages are merged.
     */
    public static final int TYPE_APP_MERGED = -1;

    /**
     * Conversation list with a swipe-out delete button built by setMenu.
     */
    public SwipeMenuListView listView;
    public AppSessionAdapter adapter;
    public View msgView;
    /**
     * Array order is the tab index used by selectTab and tabOf: 0 messages, 1 contacts, 2 work, 3
     * web.
     */
    public TextView[] tabViews;
    public TextView msgPointText;
    public TextView contactPointText;
    /**
     * fragments[0] stays null because the message tab is msgView, not a fragment, so every loop
     * over this array starts at 1.
     */
    public Fragment[] fragments = new Fragment[4];
    public int currentTab;
    public Handler handler2 = new Handler();

    /**
     * Reposts itself after 1 s only while reload returns -1 and no service is bound yet; any other
     * outcome ends the loop, and later attempts come from onLostConnect.
     */
    public Runnable reconnect = new Runnable() {
        @Override
        public void run() {
            // The IM service may still be binding right after start-up.
            if (QDClient.getInstance().reload() == -1 && QDClient.getInstance().getService() == null) {
                handler2.postDelayed(this, 1000);
            }
        }
    };

    /**
     * A logout (QDClient.loginOut) ends here: back to the login screen in a new task.
     */
    public BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            Intent loginIntent = new Intent(context, QDLoginActivity.class);
            // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the login screen
            // cannot return to a logged-out main screen.
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(loginIntent);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initTitleView();
        msgView = findViewById(R.id.view_msg);
        tvTitleBack.setText(R.string.main_tab_msg);
        // Removes every compound drawable from the title text.
        tvTitleBack.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        ivTitleRight.setVisibility(View.VISIBLE);
        ivTitleRight.setImageResource(R.mipmap.ic_add);
        ivTitleRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full add menu (group, friend, scan, my computer, mass message) lives in the
                // fragment base class; the contact tab's fragment hosts it.
                ((QDBaseFragment) fragments[1]).showAddMenu(ivTitleRight, false);
            }
        });
        findViewById(R.id.view_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, QDSearchAllActivity.class));
            }
        });
        msgPointText = findViewById(R.id.tv_msg_point);
        contactPointText = findViewById(R.id.tv_contact_point);
        // The order here fixes each tab's index, which must match the fragment slots filled in
        // initFragments.
        tabViews = new TextView[]{findViewById(R.id.tv_tab_msg), findViewById(R.id.tv_tab_contact),
                findViewById(R.id.tv_tab_work), findViewById(R.id.tv_tab_web)};
        for (int i = 0; i < tabViews.length; i++) {
            // Each listener captures its own copy of the loop index.
            final int index = i;
            tabViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                }
            });
        }

        listView = findViewById(R.id.lv_list);
        adapter = new AppSessionAdapter(context, 0);
        listView.setAdapter(adapter);
        setMenu();
        listView.setOnItemClickListener(new MultiItemClickListener() {
            @Override
            public void OnMultiItemClickListener(AdapterView<?> parent, View view, int position, long id) {
                openSession(adapter.getItem(position));
            }
        });
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                QDSession session = adapter.getItem(position);
                // The merged app row has the id "" and stands for no single conversation, so it is
                // never deleted; only real rows are removed and the list rebuilt.
                if (session.getType() != TYPE_APP_MERGED) {
                    QDClient.getInstance().deleteConversation(session.getId());
                    refreshSessions();
                }
                // Returning false lets the list close the swipe menu after the click.
                return false;
            }
        });

        // Must run before selectTab, which shows or hides fragments[1..3] and needs them to be
        // non-null.
        initFragments();
        // On a cold start the "info" extra chooses between the contact tab and the message tab.
        selectTab(tabOf(getIntent()));

        QDMessageCallBackManager.getInstance().addCallBack(this);
        QDLoginCallBackManager.getInstance().addCallBack(this);
        QDMeetingCallBackManager.getInstance().addCallBack(this);
        IntentFilter filter = new IntentFilter(QDClient.RECEIVER_LOGIN_OUT);
        // The flag overload of registerReceiver exists from API 33; RECEIVER_NOT_EXPORTED keeps
        // other apps from sending this logout broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(logoutReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(logoutReceiver, filter);
        }
        // The attendance service: it locates now and then and clocks in and out on its own (the clock page reuses its fix).
        startService(new Intent(context, SignService.class));
        // Opened from the splash screen with a stored login but no connection: log in again with
        // the saved token.
        if (!getIntent().getBooleanExtra("isFromLogin", false) && !QDClient.getInstance().isOnline()) {
            setOption();
            // post runs the first attempt as soon as the main looper is free; later ones follow
            // the 1 s retry in reconnect.
            handler2.post(reconnect);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls read the new extras instead of the launch intent.
        setIntent(intent);
        // Without an "info" extra the current tab is kept.
        if (intent.hasExtra("info")) {
            selectTab(tabOf(intent));
        }
    }

    public int tabOf(Intent intent) {
        // Only two results are possible: "addressList" gives 1, while "conversationList", null or
        // any other value gives 0, so the work and web tabs are never chosen by intent.
        return "addressList".equals(intent.getStringExtra("info")) ? 1 : 0;
    }

    /**
     * The contact, work and web fragments are added hidden at once (so the contact badge is known
     * before that tab is opened); after a re-creation the restored ones are reused.
     */
    public final void initFragments() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 1; i < fragments.length; i++) {
            // The tag "tab" + i finds a fragment restored after re-creation, so it is reused
            // instead of added twice.
            fragments[i] = fm.findFragmentByTag("tab" + i);
            if (fragments[i] == null) {
                if (i == 1) {
                    fragments[i] = QDContactFragment.newInstance();
                } else if (i == 2) {
                    // The work fragment is told whether this screen was opened straight after a
                    // login.
                    fragments[i] = QDWorkFragment.newInstance(getIntent().getBooleanExtra("isFromLogin", false));
                } else {
                    // The web tab gets the resolved app-zone URL and a JSON option whose title is
                    // the tab label, e.g. {"title":"<label>"}.
                    fragments[i] = QDWebFragment.newInstance(AppUtil.resolveUrl("[webserver]/appzone/"),
                            "{\"title\":\"" + getString(R.string.main_tab_web) + "\"}", true);
                }
                ft.add(R.id.fl_container, fragments[i], "tab" + i);
            }
            // New and restored fragments are all hidden here, leaving visibility to selectTab
            // alone.
            ft.hide(fragments[i]);
        }
        // commitNow attaches the fragments synchronously, so selectTab's transaction right after
        // and the add-menu click on fragments[1] find them in place.
        ft.commitNow();
    }

    public final void selectTab(int index) {
        currentTab = index;
        // For index 0 the loop below matches no fragment, so all three are hidden and only the
        // message list shows.
        msgView.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (int i = 1; i < fragments.length; i++) {
            if (i == index) {
                ft.show(fragments[i]);
            } else {
                ft.hide(fragments[i]);
            }
        }
        // Allows the call after the state was saved, as onNewIntent may run while paused, without
        // throwing; the visibility change is then simply not in the saved state.
        ft.commitAllowingStateLoss();
        for (int i = 0; i < tabViews.length; i++) {
            // The selected tab's text turns blue, the others gray.
            tabViews[i].setTextColor(getResources().getColor(i == index ? R.color.colorBlue : R.color.colorTextGray));
        }
    }

    /**
     * Unread friend and group requests, shown on the contact tab (QDContactFragment.refreshContacts).
     */
    public void setContactBadge(int unreadApplyCount) {
        setPoint(contactPointText, unreadApplyCount);
    }

    public final void setPoint(TextView pointView, int count) {
        // A count of 0 or less hides the badge; 150 shows "99+", 7 shows "7".
        pointView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        pointView.setText(count > 99 ? "99+" : String.valueOf(count));
    }

    /**
     * Reloads the conversation list. App and official-account sessions become one "App messages"
     * row when app messages are merged in the settings. Unread counts of muted chats are left out of
     * the tab and launcher badge.
     */
    public final void refreshSessions() {
        List<QDSession> list = new ArrayList<>();
        QDSession appSession = null;
        int unread = 0;
        for (QDSession session : QDSessionDao.getInstance().getSessionList()) {
            // Muted sessions still appear in the list but add nothing to the tab and launcher
            // count.
            if (session.getIsMute() == 0) {
                unread += session.getPoint();
            }
            // Types 3 and 4 are the app and official-account sessions opened by QDAppChatActivity
            // and QDAccChatActivity in openSession.
            boolean isApp = session.getType() == 3 || session.getType() == 4;
            if (isApp && QDSDKConfig.getInstance().isAppMerge()) {
                // The first app session met creates the merged row at its place in the list and
                // lends it its subject and time; later ones only add unread points, e.g. app
                // sessions with 2 and 3 unread give one row showing 5.
                if (appSession == null) {
                    appSession = new QDSession();
                    appSession.setId("");
                    appSession.setType(TYPE_APP_MERGED);
                    appSession.setName(getString(R.string.app_msg));
                    appSession.setSubject(session.getSubject());
                    appSession.setCreateTime(session.getCreateTime());
                    list.add(appSession);
                }
                // The merged row's count includes muted app sessions, unlike the unread total
                // above.
                appSession.setPoint(appSession.getPoint() + session.getPoint());
            } else {
                list.add(session);
            }
        }
        adapter.setData(list);
        setPoint(msgPointText, unread);
        // The launcher badge gets the same total as the message tab.
        AppUtil.setBadgeCount(context, unread);
    }

    public final void openSession(QDSession session) {
        Intent intent;
        // Type picks the screen: -1 merged app list, 3 app chat, 4 official account, 1 secret
        // chat, 2 group, anything else a person chat.
        switch (session.getType()) {
            case TYPE_APP_MERGED:
                intent = new Intent(context, QDAppSessionActivity.class);
                break;
            case 3:
                intent = new Intent(context, QDAppChatActivity.class);
                intent.putExtra("chatId", session.getId());
                intent.putExtra("chatName", session.getName());
                break;
            case 4:
                intent = new Intent(context, QDAccChatActivity.class);
                intent.putExtra("accId", session.getId());
                intent.putExtra("title", session.getName());
                break;
            case 1:
                intent = new Intent(context, QDSecretChatActivity.class);
                // Secret-chat session ids carry a "secret_" prefix that is stripped, e.g.
                // "secret_42" opens chat "42".
                intent.putExtra("chatId", session.getId().substring("secret_".length()));
                break;
            case 2:
                intent = new Intent(context, QDGroupChatActivity.class);
                intent.putExtra("chatId", session.getId());
                break;
            default:
                intent = new Intent(context, QDPersonChatActivity.class);
                intent.putExtra("chatId", session.getId());
                break;
        }
        // Only types 0 to 2 get name and avatar extras; the merged row, app and account chats, and
        // any type outside 0 to 4 that falls to the person chat get none.
        if (session.getType() <= 2 && session.getType() >= 0) {
            intent.putExtra("chatName", session.getName());
            intent.putExtra("chatAvatar", session.getIcon());
        }
        startActivity(intent);
    }

    public final void setMenu() {
        listView.setMenuCreator(new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem item = new SwipeMenuItem(context);
                // Red delete button, 90 dp wide, with 18-size white text.
                item.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                item.setWidth(AppUtil.dpToPx(context, 90));
                item.setTitle(R.string.str_del);
                item.setTitleColor(Color.WHITE);
                item.setTitleSize(18);
                menu.addMenuItem(item);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list on every return, picking up changes made while other screens were on
        // top.
        refreshSessions();
    }

    @Override
    public void onBackPressed() {
        // On the web tab Back is handed to the web fragment instead of leaving the screen.
        if (currentTab == 3) {
            ((QDWebFragment) fragments[3]).handleBackPress(true);
        } else {
            // Sends the task to the background instead of finishing, so this activity and its
            // registered callbacks and receiver stay alive.
            moveTaskToBack(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending reconnect so it cannot run after the screen is gone.
        handler2.removeCallbacks(reconnect);
        QDMessageCallBackManager.getInstance().removeCallBack(this);
        QDLoginCallBackManager.getInstance().removeCallBack(this);
        QDMeetingCallBackManager.getInstance().removeCallBack(this);
        unregisterReceiver(logoutReceiver);
    }

    /*************************IM events***************************/

    /**
     * New messages refresh the list; an incoming one outside the open chat raises a notification
     * unless notifications or that chat are muted.
     */
    @Override
    public void onReceiveMsg(List<QDMessage> msgs, String chatId) {
        refreshSessions();
        // The list is already refreshed; a global mute or the chat marked by getDoNotRemindId only
        // stops the notification.
        if (QDSDKConfig.getInstance().isHaveMute() || chatId.equals(QDClient.getInstance().getDoNotRemindId())) {
            return;
        }
        QDSession session = QDSessionDao.getInstance().getSessionById(chatId);
        // A session missing from the database counts as not muted.
        if (session != null && session.getIsMute() != 0) {
            return;
        }
        for (QDMessage message : msgs) {
            // Only messages with direction 1 raise a notification.
            if (message.getDirection() != 1) {
                continue;
            }
            // ctype 1 gets a group notification, 0 and 4 a chat notification, and any other ctype
            // none.
            if (message.getCtype() == 1) {
                NotificationHelper.showGroupNotification(context, message);
            } else if (message.getCtype() == 0 || message.getCtype() == 4) {
                NotificationHelper.showChatNotification(context, message);
            }
        }
    }

    @Override
    public void onMessageRead(String id, long msgNum) {
    }

    @Override
    public void onSecretMessageRead(String id, long msgNum) {
    }

    @Override
    public void onMessageCanceled(String chatId, String msgId) {
        refreshSessions();
    }

    @Override
    public void onDeleteMessage(String chatId, String msgId) {
        refreshSessions();
    }

    @Override
    public void onMessageConfirmed(String msgId) {
        refreshSessions();
    }

    @Override
    public void onCmdMessageRead(String cmd, String fromId) {
    }

    @Override
    public void onMessageSetTopOrUnTop(String chatId) {
        refreshSessions();
    }

    @Override
    public void onMessageClear() {
        refreshSessions();
    }

    /**
     * An invite to a one-to-one web call (the caller's QDAVActivity room, with its page's mobile_url) opens the
     * call page to answer it, wherever the user is in the app. A room with a target (a group's call, a SIP call)
     * is answered on its own screens.
     */
    @Override
    public void onMeetingReceive(QDAVCmd cmd) {
        if (!"MeetReq".equalsIgnoreCase(cmd.getCmdName())) {
            return;
        }
        // The command body is the room as a JSON object.
        JsonObject room = QDGson.getGson().fromJson(cmd.getBody(), JsonObject.class);
        String callerId = room.get("create_uid").getAsString();
        // Skips rooms without mobile_url, rooms with a target_id, and rooms this user created, so
        // one's own call does not ring back.
        if (!room.has("mobile_url") || room.has("target_id") || callerId.equals(QDLoginInfo.getInstance().getUserId())) {
            return;
        }
        // A caller missing from the local user table is built from the room's id and create_uname
        // so the call page can show a name.
        QDUser caller = QDUserDao.getInstance().getUserById(callerId);
        if (caller == null) {
            caller = new QDUser();
            caller.setId(callerId);
            caller.setName(room.get("create_uname").getAsString());
        }
        Intent intent = new Intent(context, QDAudioActivity.class);
        intent.putExtra("user", caller);
        // The whole room JSON string is passed as roomId, not a single id field.
        intent.putExtra("roomId", cmd.getBody());
        intent.putExtra("isOut", false);
        // Call type 0 is voice, 1 video (QDSelfService.createAVRoom).
        intent.putExtra("isAudio", room.get("type").getAsInt() == 0);
        startActivity(intent);
    }

    @Override
    public void onLoginSuccess() {
        // Puts back the title that onLostConnect replaced with the waiting text.
        tvTitleBack.setText(R.string.main_tab_msg);
    }

    @Override
    public void onLoginFailed(int code, String info) {
        // The error code is turned into a readable message for the toast.
        QDUtil.showToast(context, AppUtil.getErrorMessage(context, code));
    }

    /**
     * A dropped connection is retried every 5 s while this screen lives.
     */
    @Override
    public void onLostConnect() {
        // The title shows the waiting state until a login success or onComplete restores it.
        tvTitleBack.setText(R.string.waiting_for_connect);
        // Each lost connection schedules one reconnect attempt 5 s later.
        handler2.postDelayed(reconnect, 5000);
    }

    @Override
    public void onProcess(String flag) {
    }

    @Override
    public void onComplete() {
        // Reconnect processing has finished, so the title and list are brought up to date.
        tvTitleBack.setText(R.string.main_tab_msg);
        refreshSessions();
    }
}
