package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garvavan.teamwork.R;

/**
 * Name editor for a new cloud folder, or a rename ("info" = current name, "title", "isFile").
 * Returns the typed name as "info"; the caller does the server call.
 */
public class QDCloudSetNameActivity extends QDBaseActivity {
    public EditText nameEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_label_set_name);
        initTitleView();
        String title = getIntent().getStringExtra("title");
        if (TextUtils.isEmpty(title)) {
            tvTitleBack.setText(R.string.str_create_folder);
        } else {
            tvTitleBack.setText(title);
        }
        nameEdit = findViewById(R.id.et_name);
        String name = getIntent().getStringExtra("info");
        if (!TextUtils.isEmpty(name)) {
            nameEdit.setText(name);
            // A file keeps its extension: only the part before the last dot is selected.
            int dot = name.lastIndexOf('.');
            nameEdit.setSelection(0, getIntent().getBooleanExtra("isFile", false) && dot > 0 ? dot : name.length());
        }
        tvTitleRight.setText(R.string.str_save);
        tvTitleRight.setVisibility(View.VISIBLE);
        tvTitleRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = nameEdit.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("info", text);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
