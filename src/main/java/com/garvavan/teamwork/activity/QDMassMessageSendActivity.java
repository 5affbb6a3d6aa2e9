/*
 * Sends one text to each chosen contact as a separate one-to-one message. The receiver line opens
 * the contact picker with the current selection, and its result replaces selectedIds and
 * selectedUsers. send then fires one sendMessage per contact with a shared callback that counts
 * replies in answered and closes the screen only when all of them succeeded.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.database.QDSessionDao;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.entity.QDContact;

import java.util.ArrayList;
import java.util.List;

import unnamed.MultiClickListener;

/**
 * Mass message: one text sent to each picked contact as a one-to-one message. The screen closes
 * once every send has answered.
 */
public class QDMassMessageSendActivity extends QDBaseActivity {
    public TextView receiverText;
    public EditText inputEdit;
    public ArrayList<String> selectedIds = new ArrayList<>();
    public ArrayList<QDContact> selectedUsers = new ArrayList<>();
    /**
     * Replies received in the current send round; compared with the number of receivers to know
     * when all have answered.
     */
    public int answered;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mass_message);
        initTitleView();
        tvTitleBack.setText(R.string.mass_messages);
        tvTitleRight.setText(R.string.str_send);
        tvTitleRight.setVisibility(View.VISIBLE);
        receiverText = findViewById(R.id.tv_receivers);
        inputEdit = findViewById(R.id.et_input);
        receiverText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, QDSelectContactActivity.class);
                // The current selection is passed along so the picker opens with these contacts
                // already ticked.
                intent.putExtra("selectMode", 1001);
                intent.putStringArrayListExtra("selectedIdList", selectedIds);
                intent.putParcelableArrayListExtra("selectedUserList", selectedUsers);
                startActivityForResult(intent, 1);
            }
        });
        tvTitleRight.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                String text = inputEdit.getText().toString();
                if (selectedUsers.isEmpty()) {
                    QDUtil.showToast(context, R.string.warn_select_member_first);
                } else if (!TextUtils.isEmpty(text.trim())) {
                    send(text);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // The picker's lists replace the old selection rather than adding to it.
            selectedIds = data.getStringArrayListExtra("selectedIdList");
            selectedUsers = data.getParcelableArrayListExtra("selectedUserList");
            List<String> names = new ArrayList<>();
            for (QDContact contact : selectedUsers) {
                names.add(contact.getName());
            }
            // Receivers are listed by name, e.g. "Ann, Bo".
            receiverText.setText(TextUtils.join(", ", names));
        }
    }

    public final void send(String text) {
        getWaitingDialog().showDialog();
        // Reset for each round, so a retry starts counting from zero.
        answered = 0;
        final int size = selectedUsers.size();
        QDResultCallBack callBack = new QDResultCallBack() {
            // A new callback object is made for each send, so a failure from an earlier round is
            // not carried over.
            boolean failed;

            @Override
            public void onSuccess(Object o) {
                onAnswer();
            }

            @Override
            public void onError(String error) {
                failed = true;
                onAnswer();
            }

            public void onAnswer() {
                answered++;
                if (answered == size) {
                    getWaitingDialog().dismissDialog();
                    // On any failure the dialog closes but the screen stays open; sending again
                    // resends to every receiver, including those that already succeeded.
                    if (failed) {
                        QDUtil.showToast(context, R.string.send_failed);
                        return;
                    }
                    QDUtil.showToast(context, R.string.send_success);
                    finish();
                }
            }
        };
        for (QDContact contact : selectedUsers) {
            QDMessage message = QDClient.getInstance().createTextMessage(contact.getId(), contact.getName(), text);
            QDClient.getInstance().sendMessage(message, callBack);
            // Stores each receiver's avatar on its session so the conversation list can show it.
            if (!TextUtils.isEmpty(contact.getIcon())) {
                QDSessionDao.getInstance().updateSessionIcon(contact.getId(), contact.getIcon());
            }
        }
    }
}
