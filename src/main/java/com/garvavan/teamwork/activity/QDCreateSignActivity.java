/*
 * Reuses the notice-edit layout as a text box; the title button returns the trimmed text as "info"
 * with RESULT_OK and closes the screen.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garvavan.teamwork.R;

/**
 * Writes the subject of a "please confirm" message; the chat sends it from the "info" result.
 */
public class QDCreateSignActivity extends QDBaseActivity {
    public EditText inputView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_notice_edit);
        initTitleView();
        tvTitleBack.setText(R.string.confirm_sign);
        inputView = findViewById(R.id.et_input);
        inputView.setHint(R.string.str_hint_content);
        tvTitleRight.setText(R.string.str_send);
        tvTitleRight.setVisibility(View.VISIBLE);
        tvTitleRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming first makes input of only spaces count as empty, so the tap does
                // nothing and the screen stays open with no message.
                String text = inputView.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("info", text);
                // The caller gets the text only through this result; leaving with back sets no
                // result, so the caller gets RESULT_CANCELED.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
