/*
 * Shows the blocked-contacts list with a count header and lets the user block or unblock contacts.
 * onCreate builds the views and starts loadBlackList. The title-bar add button opens a contact
 * picker; its result comes back through onActivityResult, which blocks the chosen contact on the
 * server and then appends it locally. confirmRemoveBlack asks the user first, then removeBlack2
 * unblocks on the server and drops the row. Each server call shows the shared waiting dialog and
 * dismisses it in both callbacks.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDFriend;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.adapter.QDBlackListAdapter;
import com.garvavan.teamwork.entity.QDContact;
import com.garvavan.teamwork.view.QDWarnDialog;

import java.util.List;

import unnamed.AppUtil;
import unnamed.MultiClickListener;

/**
 * 我的黑名单
 */
public class QDBlackListActivity extends QDBaseActivity {
    public ListView listView;
    public QDBlackListAdapter adapter;
    /**
     * Format string that every count update fills with one number, the list size.
     */
    public String titleFormat;
    /**
     * List header showing the formatted count; it is separate from the adapter's rows.
     */
    public TextView countView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_black_list);
        initTitleView();
        tvTitleBack.setText(R.string.black_list);
        listView = (ListView) findViewById(R.id.lv_list);
        titleFormat = context.getResources().getString(R.string.black_list_title);
        loadBlackList();
        adapter = new QDBlackListAdapter(context);
        listView.setAdapter(adapter);
        countView = new TextView(context);
        countView.setTextColor(context.getResources().getColor(R.color.colorTextGray));
        countView.setTextSize(12.0F);
        countView.setPadding(AppUtil.dpToPx(context, 15), AppUtil.dpToPx(context, 10), 0, AppUtil.dpToPx(context, 10));
        listView.addHeaderView(countView);
        tvTitleRight.setVisibility(View.VISIBLE);
        tvTitleRight.setText(R.string.str_add);
        tvTitleRight.setOnClickListener(new MultiClickListener() {

            @Override
            public void onMultiClick(View v) {
                Intent intent=new Intent(context, QDSelectContactActivity.class);
                intent.putExtra("selectMode", 1003);
                // Request code 100 must match the check in onActivityResult, or the picked contact
                // is ignored.
                startActivityForResult(intent, 100);
            }
        });
    }

    /**
     * Replaces the adapter's whole list with the server's blocked friends and sets the header from
     * that list's size; three friends fill the format with 3.
     */
    public final void loadBlackList() {
        getWaitingDialog().show();
        QDClient.getInstance().getFriendManager().getBlack(new QDResultCallBack<List<QDFriend>>() {

            @Override
            public void onSuccess(List<QDFriend> object) {
                getWaitingDialog().dismiss();
                adapter.setList(object);
                countView.setText(String.format(titleFormat, object.size()));
            }

            @Override
            public void onError(String errmsg) {
                getWaitingDialog().dismiss();
                QDUtil.showToast(context, errmsg);
                // On failure the header is forced to 0 while the adapter keeps whatever it already
                // held.
                countView.setText(String.format(titleFormat, 0));
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Continues only for this picker's successful result with data; a cancelled pick leaves
        // the list untouched.
        if (requestCode==100&&resultCode==RESULT_OK && data != null) {
            getWaitingDialog().show();
            final QDContact contact = data.getParcelableExtra("contact");
            QDClient.getInstance().getFriendManager()
                    .setBlack(contact.getId(), new QDResultCallBack() {

                        @Override
                        public void onSuccess(Object object) {
                            getWaitingDialog().dismiss();
                            // The row is added only after the server confirms, and the count is
                            // then read from the adapter so it includes the new entry.
                            appendContact(contact);
                            countView.setText(String.format(titleFormat,
                                    adapter.getCount()));
                        }

                        @Override
                        public void onError(String errmsg) {
                            getWaitingDialog().dismiss();
                            QDUtil.showToast(context, errmsg);
                        }
                    });

        }
    }

    /**
     * Copies the picked contact's id, name and icon into a new friend object so it fits the
     * adapter beside server-loaded entries.
     */
    public final void appendContact(QDContact contact){
        QDFriend friend=new QDFriend();
        friend.setAccount(contact.getId());
        friend.setName(contact.getName());
        friend.setIcon(contact.getIcon());
        adapter.addFriend(friend);
    }

    /**
     * 确认删除拉黑
     */
    public void confirmRemoveBlack(final String account, final int pos){
        // The warn dialog is shared, so its content and listener are reset before each show;
        // unblocking runs only on confirm.
        getWarnDialog().setCancelable(true);
        getWarnDialog().setContent(R.string.black_list_warn);
        getWarnDialog().setOnSureListener(new QDWarnDialog.DeleteConfirmListener() {
            @Override
            public void onSure() {
                removeBlack2(account, pos);
            }
        });
        getWarnDialog().show();
    }

    public final void removeBlack2(final String id, final int pos){
        getWaitingDialog().show();
        QDClient.getInstance().getFriendManager().removeBlack(id, new QDResultCallBack() {

            @Override
            public void onSuccess(Object object) {
                getWaitingDialog().dismiss();
                // Removes by the position captured when confirmation was requested.
                adapter.removeItem(pos);
                countView.setText(String.format(titleFormat, adapter.getCount()));
            }

            @Override
            public void onError(String errmsg) {
                getWaitingDialog().dismiss();
                QDUtil.showToast(context, errmsg);
            }
        });
    }

}
