/*
 * Lists the current user's shares and cancels one on a confirmed long press. onCreate wires the
 * list and its long-press dialog, then calls loadShares. loadShares keeps the raw JsonArray in
 * shares and fills the adapter with each entry's name, so adapter row i and shares entry i stay
 * aligned. cancelShare reads the id at a row position from shares and, on success, reloads the
 * whole list instead of removing the row locally.
 */
package com.garvavan.teamwork.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.eldanix.base.QDClient;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.view.QDWarnDialog;
import com.google.gson.JsonArray;

/**
 * My shares (flag 0 of the share list). A long press cancels a share after a confirmation.
 */
public class QDCloudShareListActivity extends QDBaseActivity {
    /**
     * Holds display names only; a row's index is also its index in shares.
     */
    public ArrayAdapter<String> adapter;
    /**
     * Raw entries from the last successful load: null until the first reply arrives, then replaced
     * whole on each reload.
     */
    public JsonArray shares;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_black_list);
        initTitleView();
        tvTitleBack.setText(R.string.str_shares);
        ListView listView = findViewById(R.id.lv_list);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                getWarnDialog().setContent(R.string.is_del);
                getWarnDialog().setShowCancel(true);
                getWarnDialog().setConfirmListener(new QDWarnDialog.DeleteConfirmListener() {
                    @Override
                    public void onSure() {
                        // position is final so the confirm listener cancels exactly the row that
                        // was pressed.
                        cancelShare(position);
                    }
                });
                getWarnDialog().showDialog();
                // Returning true consumes the long press, so no ordinary item click follows it.
                return true;
            }
        });
        loadShares();
    }

    public final void loadShares() {
        getWaitingDialog().showDialog();
        // The waiting dialog is dismissed in both callbacks, so it never stays up after a reply.
        QDClient.getInstance().getCloudManager().getShareList(0, 0, 1, 100, new QDResultCallBack<JsonArray>() {
            @Override
            public void onSuccess(JsonArray list) {
                getWaitingDialog().dismissDialog();
                shares = list;
                // Clearing first makes a reload replace the old rows rather than append to them;
                // ArrayAdapter.add refreshes the list by default.
                adapter.clear();
                for (int i = 0; i < list.size(); i++) {
                    adapter.add(list.get(i).getAsJsonObject().get("name").getAsString());
                }
            }

            @Override
            public void onError(String error) {
                getWaitingDialog().dismissDialog();
                QDUtil.showToast(context, error);
            }
        });
    }

    public final void cancelShare(int position) {
        // The id comes from shares, not the adapter, because the adapter holds only names.
        String shareId = shares.get(position).getAsJsonObject().get("id").getAsString();
        QDClient.getInstance().getCloudManager().cancelShare(shareId, new QDResultCallBack() {
            @Override
            public void onSuccess(Object result) {
                // Success reloads from the server so shares and the adapter both reflect the new
                // state; no waiting dialog is shown for the cancel itself.
                loadShares();
            }

            @Override
            public void onError(String error) {
                QDUtil.showToast(context, error);
            }
        });
    }
}
