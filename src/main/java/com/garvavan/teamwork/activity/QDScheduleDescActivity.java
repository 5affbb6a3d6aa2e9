/*
 * Edits a description in the group-notice layout, prefilled from the "content" extra. Save returns
 * the typed text under "content" with RESULT_OK and closes. Leaving any other way sets no result.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.garvavan.teamwork.R;

/**
 * Editor of a schedule's description; the text goes back under "content".
 */
public class QDScheduleDescActivity extends QDBaseActivity {
    public EditText inputView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_notice_edit);
        initTitleView();
        tvTitleBack.setText(R.string.str_desc);
        tvTitleRight.setText(R.string.str_save);
        tvTitleRight.setVisibility(View.VISIBLE);
        inputView = findViewById(R.id.et_input);
        inputView.setHint(R.string.enter_desc);
        inputView.setText(getIntent().getStringExtra("content"));
        // Places the cursor after the prefilled text.
        inputView.setSelection(inputView.length());
        tvTitleRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The text is returned as typed, untrimmed, and may be empty.
                intent.putExtra("content", inputView.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
