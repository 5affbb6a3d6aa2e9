/*
 * Fallback screen for files the embedded reader cannot show. It displays the file name from the
 * "filePath" extra and the icon that AppUtil.getFileIconRes picks from that name, and its open
 * button passes the same path to AppUtil.openFile.
 */
package com.garvavan.teamwork.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvavan.teamwork.R;

import java.io.File;

import unnamed.AppUtil;

public class QDFileDisplayThirdActivity extends QDBaseActivity {

    public ImageView iconView;
    public TextView nameView;
    public Button openButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_display_third);
        initTitleView();
        iconView = findViewById(R.id.iv_icon);
        nameView = findViewById(R.id.tv_name);
        openButton = findViewById(R.id.btn_open);
        // Declared final so the click listener below can capture it.
        final String filePath = getIntent().getStringExtra("filePath");
        File file = new File(filePath);
        int iconID = AppUtil.getFileIconRes(context, file.getName());
        iconView.setImageResource(iconID);
        nameView.setText(file.getName());
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               AppUtil.openFile(QDFileDisplayThirdActivity.this.context,filePath);
            }
        });
    }
}
