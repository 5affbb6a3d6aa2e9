/*
 * Lists a group's notices. A user whose groupRole is non-zero can also publish notices and delete
 * them by swiping. onCreate reads groupRole, attaches the adapter, and installs the swipe menu and
 * publish button only for a non-zero role, then loads the notices for the groupId extra. Publish
 * opens the edit screen for a result, and the notice it returns is appended in onActivityResult.
 * Tapping a row opens the detail screen with that notice passed as a serializable extra.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDGroupNotice;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.adapter.QDGroupNoticeAdapter;

import java.util.List;

import unnamed.AppUtil;
import com.baoyz.swipemenulistview.SwipeMenuCreator;

public class QDGroupNoticeActivity extends QDBaseActivity {
    //当前用户在群组中的角色
    public int groupRole;

    public SwipeMenuListView noticeListView;
    public ViewStub emptyStub;

    public QDGroupNoticeAdapter adapter;

    /**
     * The group id is read from the launching intent on each call. On success the result replaces
     * the adapter's notices; on error a toast shows the message.
     */
    public final void loadNotices(){
        getWaitingDialog().showLoading();
        QDClient.getInstance().getGroupManager().getNoticeList(getIntent().getStringExtra("groupId"),
                new QDResultCallBack<List<QDGroupNotice>>() {
            @Override
            public void onSuccess(List<QDGroupNotice> list) {
                getWaitingDialog().hideLoading();
                adapter.setNotices(list);
            }

            @Override
            public void onError(String error) {
                getWaitingDialog().hideLoading();
                QDUtil.showToast(context, error);
            }
        });
    }

    public final void initView(){
        noticeListView = findViewById(R.id.lv_list);
        emptyStub = findViewById(R.id.view_stub);
        // The list shows the stub whenever the adapter has no items.
        noticeListView.setEmptyView(emptyStub);
        emptyStub.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any RESULT_OK is treated as a new notice and the request code is not checked. The only
        // startActivityForResult here uses 130, with the edit screen.
        if (resultCode == RESULT_OK) {
            QDGroupNotice notice = (QDGroupNotice) intent.getSerializableExtra("groupNotice");
            adapter.addNotice(notice);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_notice);
        initTitleView();
        initView();
        tvTitleBack.setText(R.string.group_notice);
        // Without the extra, the role is 0, which turns off publishing and swipe delete.
        groupRole = getIntent().getIntExtra("groupRole", 0);
        adapter = new QDGroupNoticeAdapter(context);
        noticeListView.setAdapter(adapter);
        if (groupRole != 0){
            SwipeMenuCreator creator = new SwipeMenuCreator() {
                @Override
                public void create(SwipeMenu menu) {
                    SwipeMenuItem deleteItem = new SwipeMenuItem(context);
                    deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 63, 37)));
                    // The delete button is 90dp wide, converted to pixels for this screen's
                    // density.
                    deleteItem.setWidth(AppUtil.dpToPx(context, 90));
                    deleteItem.setTitle(R.string.str_del);
                    deleteItem.setTitleColor(Color.WHITE);
                    deleteItem.setTitleSize(18);
                    menu.addMenuItem(deleteItem);
                }
            };
            noticeListView.setMenuCreator(creator);
        }
        // Only the visibility depends on the role; the click listener below is attached in every
        // case.
        if (groupRole != 0){
            tvTitleRight.setText(R.string.str_release);
            tvTitleRight.setVisibility(View.VISIBLE);
        }
        loadNotices();
        tvTitleRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, QDGroupNoticeEditActivity.class);
                intent.putExtra("groupId", getIntent().getStringExtra("groupId"));
                startActivityForResult(intent, 130);
            }
        });

        noticeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has no header views, so position indexes the adapter directly.
                QDGroupNotice notice = adapter.getItem(position);
                Intent intent = new Intent(context, QDGroupNoticeDetailActivity.class);
                intent.putExtra("groupNotice", notice);
                startActivity(intent);
            }
        });
        if (groupRole != 0){
            noticeListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                    QDGroupNotice notice = adapter.getItem(position);
                    getWaitingDialog().showLoading();
                    // The delete request uses the notice's own group id, not the intent extra.
                    QDClient.getInstance().getGroupManager().deleteNotice(notice.getGroupId(), notice.getId(), new QDResultCallBack() {
                        @Override
                        public void onSuccess(Object o) {
                            getWaitingDialog().hideLoading();
                            // The row is removed locally only after the server confirms; the final
                            // position captured from the swipe click is used.
                            adapter.removeNotice(position);
                        }

                        @Override
                        public void onError(String error) {
                            getWaitingDialog().hideLoading();
                            QDUtil.showToast(context, error);
                        }
                    });
                    // Returning false tells the swipe list to close the open menu after the click.
                    return false;
                }
            });
        }
    }
}
