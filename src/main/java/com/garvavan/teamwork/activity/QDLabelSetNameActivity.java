/*
 * Lets the user rename one contact label. The label and the titles of the existing labels arrive
 * in the launching Intent, the edit box starts with the current title, and the title-bar save
 * button is shown only while the text differs from it. Tapping save checks the new name and sends
 * it to the friend manager. On success it writes the new title into the same label object and
 * returns that label to the caller under the "label" extra with RESULT_OK.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.eldanix.base.QDClient;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.model.QDLabel;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;

import java.util.List;

import unnamed.MultiClickListener;

/**
 * 标签,修改标签名称
 */
public class QDLabelSetNameActivity extends QDBaseActivity {
    public QDLabel label;
    public EditText nameEdit;
    public List<String> labelTitles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_label_set_name);
        initTitleView();

        // Both extras are read without null checks, so the caller must supply a label under
        // "label" and a string list under "labelTitleList", because the code below dereferences
        // both.
        label = getIntent().getParcelableExtra("label");
        labelTitles = getIntent().getStringArrayListExtra("labelTitleList");

        tvTitleBack.setText(R.string.modify_label_name);
        nameEdit = findViewById(R.id.et_name);
        nameEdit.setText(label.getTitle());
        // Places the cursor after the prefilled title instead of at its start.
        nameEdit.setSelection(nameEdit.length());

        tvTitleRight.setText(R.string.str_save);
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The comparison ignores case: with a current title of "Work", typing "work" hides
                // the save button just as an empty field does.
                if (s.length() == 0 || s.toString().equalsIgnoreCase(label.getTitle())) {
                    tvTitleRight.setVisibility(View.GONE);
                } else {
                    tvTitleRight.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        tvTitleRight.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                final String labelName = nameEdit.getText().toString();
                if (TextUtils.isEmpty(labelName)) {
                    QDUtil.showToast(context, R.string.label_name_empty);
                    return;
                } else if (labelTitles.contains(labelName)) {
                    QDUtil.showToast(context, R.string.label_name_exist);
                    return;
                }

                // The waiting dialog stays up until the server call reports back, and both
                // callbacks dismiss it.
                getWaitingDialog().show();
                QDClient.getInstance().getFriendManager().setLabelName(label.getGid(), labelName, new QDResultCallBack() {
                    @Override
                    public void onError(String s) {
                        getWaitingDialog().dismiss();
                        QDUtil.showToast(context, s);
                    }

                    @Override
                    public void onSuccess(Object o) {
                        getWaitingDialog().dismiss();
                        // The title is changed only after the server confirms, so a failed call
                        // leaves this label's title as it was.
                        label.setTitle(labelName);
                        Intent intent = new Intent();
                        intent.putExtra("label", label);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }
        });
    }
}
