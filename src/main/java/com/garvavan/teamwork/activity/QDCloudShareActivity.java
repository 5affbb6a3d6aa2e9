/*
 * Shares one cloud file and has no screen of its own. It opens the contact picker in
 * multiple-choice mode (1001) at once. Its result then becomes one share request made of the
 * file's id, root id and name plus the picked user ids. Every path ends in finish(), so the user
 * lands back where the share started.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;

import com.eldanix.base.QDClient;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.entity.QDCloud;

import java.util.HashMap;
import java.util.Map;

/**
 * Shares a cloud file ("cloud") with colleagues picked in the contact picker; it then appears in
 * their shares and in mine.
 */
public class QDCloudShareActivity extends QDBaseActivity {
    public QDCloud cloud;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The file is read before the picker opens, because onActivityResult needs it to build the
        // request.
        cloud = getIntent().getParcelableExtra("cloud");
        Intent intent = new Intent(context, QDSelectContactActivity.class);
        intent.putExtra("selectMode", 1001);
        startActivityForResult(intent, 100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel, or a result with no data, closes the screen without sending anything.
        if (resultCode != RESULT_OK || data == null) {
            finish();
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("file_id", cloud.getId());
        params.put("root_id", cloud.getRootId());
        params.put("name", cloud.getName());
        // The picked ids go as a JSON array string under "users", for example ["u1","u2"] for two
        // colleagues.
        params.put("users", QDGson.getGson().toJson(data.getStringArrayListExtra("selectedIdList")));
        getWaitingDialog().showDialog();
        QDClient.getInstance().getCloudManager().shareFile(params, new QDResultCallBack() {
            @Override
            public void onSuccess(Object result) {
                getWaitingDialog().dismissDialog();
                QDUtil.showToast(context, R.string.send_success);
                finish();
            }

            @Override
            public void onError(String error) {
                getWaitingDialog().dismissDialog();
                // A failure shows the fixed share_failed text, not the server's error, and still
                // closes the screen.
                QDUtil.showToast(context, R.string.share_failed);
                finish();
            }
        });
    }
}
