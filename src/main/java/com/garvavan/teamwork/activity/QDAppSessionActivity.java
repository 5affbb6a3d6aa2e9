/*
 * Shows the app message sessions in a swipeable list, loaded from QDSessionDao on every resume and
 * again when a received batch starts with a ctype 3 message. Tapping a row opens a chat screen
 * chosen by the session's type. Swiping a row reveals a delete item that removes the session from
 * the database and then from the adapter. The activity registers as a message callback in onCreate
 * and unregisters in onDestroy, and of those callbacks only clear and receive change the list.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.bean.QDSession;
import com.eldanix.base.callback.QDMessageCallBack;
import com.eldanix.base.callback.QDMessageCallBackManager;
import com.eldanix.base.database.QDSessionDao;
import com.garvavan.teamwork.R;

import java.util.List;

import unnamed.AppSessionAdapter;
import unnamed.AppUtil;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import unnamed.MultiItemClickListener;

/**
 * APP message session list
 */
public class QDAppSessionActivity extends QDBaseActivity implements QDMessageCallBack {

    public SwipeMenuListView listView;
    public AppSessionAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_msg);
        initTitleView();
        tvTitleBack.setText(R.string.app_msg);

        // The layout carries a search view and a group view that this screen does not use, so both
        // are hidden.
        findViewById(R.id.view_search).setVisibility(View.GONE);
        findViewById(R.id.group).setVisibility(View.GONE);

        listView = (SwipeMenuListView) findViewById(R.id.lv_list);
        // Created empty; the data arrives in onResume, which runs after onCreate.
        adapter = new AppSessionAdapter(context, 0);
        listView.setAdapter(adapter);
        setMenu();

        listView.setOnItemClickListener(new MultiItemClickListener() {
            @Override
            public void OnMultiItemClickListener(AdapterView<?> parent, View view, int position, long id) {
                QDSession session = adapter.getItem(position);
                Intent intent;
                // Sessions of type 3 open QDAppChatActivity with chatId and chatName extras, and
                // every other type opens QDAccChatActivity with accId and title, so the extra keys
                // depend on the target screen.
                if (session.getType() == 3) {
                    intent = new Intent(context, QDAppChatActivity.class);
                    intent.putExtra("chatId", session.getId());
                    intent.putExtra("chatName", session.getName());
                } else {
                    intent = new Intent(context, QDAccChatActivity.class);
                    intent.putExtra("accId", session.getId());
                    intent.putExtra("title", session.getName());
                }
                startActivity(intent);
            }
        });
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                QDSession session = adapter.getItem(position);
                // The database row is deleted before the adapter row so that the next reload in
                // onResume or onReceiveMsg does not bring the session back.
                QDSessionDao.getInstance().deleteSessionById(session.getId());
                adapter.removeItem(position);
                // Returning false lets the swipe list close the open menu after the delete.
                return false;
            }
        });
        // Paired with the removal in onDestroy, so message events reach this screen only while it
        // exists.
        QDMessageCallBackManager.getInstance().addCallBack(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        QDMessageCallBackManager.getInstance().removeCallBack(this);
    }

    @Override
    public void onMessageRead(String from, long timestamp) {

    }

    @Override
    public void onSecretMessageRead(String readId, long mid) {

    }

    @Override
    public void onCmdMessageRead(String readId, String id) {

    }

    @Override
    public void onMessageConfirmed(String id) {

    }

    @Override
    public void onDeleteMessage(String id, String from) {

    }

    @Override
    public void onMessageClear() {
        // A clear event empties the adapter directly; the list is only refilled from the database
        // on the next resume or matching message.
        adapter.clear();
    }

    @Override
    public void onMessageCanceled(String id, String from) {

    }

    @Override
    public void onMessageSetTopOrUnTop(String id) {
    }

    @Override
    public void onReceiveMsg(List<QDMessage> newGroupMsg, String id) {
        // Only the first message of the batch is checked, and when its ctype is 3 the whole app
        // session list is reread rather than patched.
        if (newGroupMsg.get(0).getCtype() == 3) {
            adapter.setData(QDSessionDao.getInstance().getAppSessionList());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made while another screen, such as a chat
        // opened from this list, was in front.
        adapter.setData(QDSessionDao.getInstance().getAppSessionList());
    }

    /**
     * 设置menu
     */
    public final void setMenu() {
        // create a SwipeMenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // Each row gets one delete item, 90 dp wide, with a white title of size 18 on a
                // fixed background colour.
                SwipeMenuItem item1 = new SwipeMenuItem(context);
                item1.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                item1.setWidth(AppUtil.dpToPx(context, 90));
                item1.setTitle(R.string.str_del);
                item1.setTitleColor(Color.WHITE);
                item1.setTitleSize(18);
                menu.addMenuItem(item1);
            }
        };
        listView.setMenuCreator(creator);
    }

}
