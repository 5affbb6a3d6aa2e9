/*
 * Writes and publishes a new group notice. The title bar's publish button sends the typed text to
 * the group manager's addNotice for the groupId extra. On success the created notice goes back to
 * the caller with RESULT_OK under "groupNotice" and the screen finishes. On failure the screen
 * stays open and shows a toast, so the text can be sent again.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDGroupNotice;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;

public class QDGroupNoticeEditActivity extends QDBaseActivity {
    public EditText inputView;

    public String groupId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_notice_edit);
        initTitleView();
        tvTitleBack.setText(R.string.group_notice);
        tvTitleRight.setText(R.string.str_release);
        tvTitleRight.setVisibility(View.VISIBLE);
        groupId = getIntent().getStringExtra("groupId");
        inputView = findViewById(R.id.et_input);
        // LengthFilter caps the input at 200 characters and also cuts pasted text to that length.
        inputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        tvTitleRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getWaitingDialog().showLoading();
                // The text is sent exactly as typed, with no trimming or empty check here.
                QDClient.getInstance().getGroupManager().addNotice(groupId, inputView.getText().toString(),
                        new QDResultCallBack<QDGroupNotice>() {
                    @Override
                    public void onSuccess(QDGroupNotice notice) {
                        getWaitingDialog().hideLoading();
                        Intent intent = new Intent();
                        // QDGroupNoticeActivity reads this key to append the new notice to its
                        // list.
                        intent.putExtra("groupNotice", notice);
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onError(String error) {
                        getWaitingDialog().hideLoading();
                        QDUtil.showToast(context, error);
                    }
                });
            }
        });
    }
}
