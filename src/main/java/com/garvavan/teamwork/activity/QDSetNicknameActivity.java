/*
 * Edits the remark name of the friend named by the "userId" extra, with the field prefilled from
 * "nickname". Save trims the text and sends it as "remark" through updateFriendInfo. On success,
 * the locally stored QDFriend, if one exists, takes the same value as its nickname and is inserted
 * again, and the caller gets RESULT_OK. On error a toast shows and the screen stays open so the
 * user can try again.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDFriend;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.database.QDFriendDao;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;

import java.util.HashMap;
import java.util.Map;

import unnamed.MultiClickListener;

/**
 * A friend's remark name. An empty one clears it; the new value goes back under "nickname".
 */
public class QDSetNicknameActivity extends QDBaseActivity {
    public EditText nameEdit;
    public String userId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_label_set_name);
        initTitleView();
        tvTitleBack.setText(R.string.set_note_and_label);
        tvTitleRight.setText(R.string.str_save);
        tvTitleRight.setVisibility(View.VISIBLE);
        userId = getIntent().getStringExtra("userId");
        nameEdit = findViewById(R.id.et_name);
        nameEdit.setText(getIntent().getStringExtra("nickname"));
        // Puts the cursor after the prefilled text.
        nameEdit.setSelection(nameEdit.length());
        tvTitleRight.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // Trimmed, so a name made only of spaces is sent as an empty remark.
                final String nickname = nameEdit.getText().toString().trim();
                Map<String, String> params = new HashMap<>();
                params.put("remark", nickname);
                getWaitingDialog().showDialog();
                QDClient.getInstance().getFriendManager().updateFriendInfo(userId, params, new QDResultCallBack() {
                    @Override
                    public void onSuccess(Object o) {
                        getWaitingDialog().dismissDialog();
                        // The local cache changes only after the server accepts the change. A
                        // friend missing from QDFriendDao is skipped, and the result is still
                        // returned to the caller.
                        QDFriend friend = QDFriendDao.getInstance().getFriendByAccount(userId);
                        if (friend != null) {
                            friend.setNickName(nickname);
                            QDFriendDao.getInstance().insertFriend(friend);
                        }
                        Intent intent = new Intent();
                        intent.putExtra("nickname", nickname);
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
        });
    }
}
