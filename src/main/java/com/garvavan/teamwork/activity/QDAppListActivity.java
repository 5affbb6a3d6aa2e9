/*
 * Loads the organisation's apps from the work manager and builds the rows in showApps. Whether
 * showcaseId is present picks the mode: ticked multiple choice with a save button, or a plain list
 * where a tap opens the app. apps holds the loaded array, and list positions index it.
 * saveCustomApps reads the ticked positions back from it, sends their codes to the server, and
 * only after success returns the full app objects to the caller.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.eldanix.base.QDClient;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtil;

/**
 * All apps of the portal's organisation ("orgId"). Opened for a custom showcase ("showcaseId",
 * "customCodeList" = its app codes) the apps are ticked in and out and saved; the new app list
 * goes back as "info" (JSON array). Otherwise a tap opens the app.
 */
public class QDAppListActivity extends QDBaseActivity {
    public String orgId;
    public String showcaseId;
    /**
     * Null until getAppList succeeds; its order is the row order, so a list position doubles as an
     * index into it.
     */
    public JsonArray apps;
    public ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_black_list);
        initTitleView();
        tvTitleBack.setText(R.string.all_apps);
        orgId = getIntent().getStringExtra("orgId");
        showcaseId = getIntent().getStringExtra("showcaseId");
        listView = findViewById(R.id.lv_list);
        // Edit mode has no tap handler, because in multiple-choice mode a tap only toggles the
        // tick.
        if (showcaseId != null) {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            tvTitleRight.setText(R.string.str_save);
            tvTitleRight.setVisibility(View.VISIBLE);
            tvTitleRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveCustomApps();
                }
            });
        } else {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    JsonObject app = apps.get(position).getAsJsonObject();
                    // The "[org_id]" placeholder in the target URL is filled with this
                    // organisation's id, and the numeric "mobile_target_type" is passed to openUri
                    // with it.
                    AppUtil.openUri(context, app.get("mobile_target_url").getAsString().replace("[org_id]", orgId),
                            app.get("mobile_target_type").getAsInt());
                }
            });
        }
        // Both callbacks dismiss the dialog, so it never stays up whether the load works or fails.
        getWaitingDialog().showDialog();
        QDClient.getInstance().getWorkManager().getAppList(orgId, new QDResultCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                getWaitingDialog().dismissDialog();
                showApps(QDGson.getGson().fromJson(result, JsonArray.class));
            }

            @Override
            public void onError(String error) {
                getWaitingDialog().dismissDialog();
                QDUtil.showToast(context, error);
            }
        });
    }

    public final void showApps(JsonArray list) {
        apps = list;
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            names.add(list.get(i).getAsJsonObject().get("name").getAsString());
        }
        // The row layout follows the mode, so checkboxes appear only when editing a showcase.
        listView.setAdapter(new ArrayAdapter<>(context, showcaseId != null ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_1, names));
        if (showcaseId != null) {
            // In edit mode the caller must pass "customCodeList". An app starts ticked when its
            // "code" is in that list.
            List<String> codes = getIntent().getStringArrayListExtra("customCodeList");
            for (int i = 0; i < list.size(); i++) {
                listView.setItemChecked(i, codes.contains(list.get(i).getAsJsonObject().get("code").getAsString()));
            }
        }
    }

    /**
     * Walks every loaded app in order and collects the ticked ones twice, as full objects and as
     * codes. For example, with apps A, B and C and only A and C ticked, the codes of A and C are
     * sent, and [A, C] goes back as "info".
     */
    public final void saveCustomApps() {
        final JsonArray selected = new JsonArray();
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < apps.size(); i++) {
            if (listView.isItemChecked(i)) {
                selected.add(apps.get(i));
                codes.add(apps.get(i).getAsJsonObject().get("code").getAsString());
            }
        }
        getWaitingDialog().showDialog();
        // The codes go to the server as a JSON array string. On error the screen stays open with
        // its ticks, so the user can save again.
        QDClient.getInstance().getWorkManager().setCustomShowcase(showcaseId, QDGson.getGson().toJson(codes), new QDResultCallBack() {
            @Override
            public void onSuccess(Object result) {
                getWaitingDialog().dismissDialog();
                Intent intent = new Intent();
                intent.putExtra("info", selected.toString());
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onError(String error) {
                getWaitingDialog().dismissDialog();
                QDUtil.showToast(context, error);
            }
        });
    }
}
