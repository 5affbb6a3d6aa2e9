/*
 * Shows the user's own meeting-room bookings and lets each one be cancelled. onCreate fetches the
 * list once behind a waiting dialog and gives the parsed JSON array to the adapter. The adapter's
 * row action reaches onItemActionClick, which asks for confirmation, calls removeBookRoom with the
 * row's id, and on success drops the matching row locally instead of reloading.
 */
package com.garvavan.teamwork.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.eldanix.base.QDClient;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.adapter.QDMeetingRoomSelfAdapter;
import com.garvavan.teamwork.view.QDWarnDialog;
import com.google.gson.JsonArray;

/**
 * My meeting-room bookings (list type "0", newest first); a row's action cancels the booking.
 */
public class QDMeetingRoomSelfActivity extends QDBaseActivity {
    /**
     * Filled by the getBookList result, then read and trimmed by onItemActionClick and its success
     * callback.
     */
    public QDMeetingRoomSelfAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_black_list);
        initTitleView();
        tvTitleBack.setText(R.string.meeting_room_self);
        adapter = new QDMeetingRoomSelfAdapter(context);
        ((ListView) findViewById(R.id.lv_list)).setAdapter(adapter);
        getWaitingDialog().showDialog();
        // The list is requested only here, so after a cancel the local row removal is what keeps
        // the screen in step with the server.
        QDClient.getInstance().getWorkManager().getBookList("0", 0, 0, new QDResultCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                getWaitingDialog().dismissDialog();
                // Each array element must be an object with an "id" field, because the cancel path
                // reads it with getAsString.
                adapter.setItems(QDGson.getGson().fromJson(result, JsonArray.class));
            }

            @Override
            public void onError(String error) {
                getWaitingDialog().dismissDialog();
                QDUtil.showToast(context, error);
            }
        });
    }

    /**
     * Called by the adapter for a row's cancel button.
     */
    public void onItemActionClick(View v, final int position) {
        // The id is captured now rather than the position, because rows may shift before the
        // server answers.
        final String id = adapter.getItem(position).get("id").getAsString();
        getWarnDialog().setShowCancel(true);
        getWarnDialog().setContent(R.string.meeting_book_cancel_warn);
        getWarnDialog().setConfirmListener(new QDWarnDialog.DeleteConfirmListener() {
            @Override
            public void onSure() {
                QDClient.getInstance().getWorkManager().removeBookRoom(id, new QDResultCallBack() {
                    @Override
                    public void onSuccess(Object o) {
                        // The success handler searches by id again; if no row matches, nothing is
                        // removed and no error is shown.
                        for (int i = 0; i < adapter.getCount(); i++) {
                            if (id.equals(adapter.getItem(i).get("id").getAsString())) {
                                adapter.removeItem(i);
                                break;
                            }
                        }
                    }

                    @Override
                    public void onError(String error) {
                        // On failure the row stays in the list and only the server's message is
                        // shown.
                        QDUtil.showToast(context, error);
                    }
                });
            }
        });
        getWarnDialog().showDialog();
    }
}
