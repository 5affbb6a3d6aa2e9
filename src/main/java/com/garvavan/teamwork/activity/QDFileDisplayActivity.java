/*
 * Shows a local document in an embedded reader view that fills the layout's frame container, using
 * the path and optional title from the launching intent. onCreate builds the view and makes sure a
 * temporary folder exists on external storage. It then asks the reader whether it can handle the
 * file's extension, and if not, hands the same path to QDFileDisplayThirdActivity and finishes.
 * When the file opens, the title-bar more button passes the path to AppUtil.openFile, and
 * onDestroy stops the reader view that onCreate created.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.eldanix.base.util.QDLog;
import com.tencent.smtt.sdk.TbsReaderView;
import com.garvavan.teamwork.R;

import java.io.File;

import unnamed.AppUtil;
import unnamed.MultiClickListener;

public class QDFileDisplayActivity extends QDBaseActivity implements TbsReaderView.ReaderCallback {


    public FrameLayout readerContainer;
    public TbsReaderView readerView;
    public String filePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_display);
        initTitleView();
        readerContainer = findViewById(R.id.frame_layout);
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // The activity itself is the reader callback, and its onCallBackAction ignores every
        // event.
        readerView = new TbsReaderView(context, this);
        readerContainer.addView(readerView, layoutParam);
        filePath = getIntent().getStringExtra("filePath");
        String title = getIntent().getStringExtra("title");
        if (TextUtils.isEmpty(title)) {
            // Without a title, the text after the last slash is shown, so "/sdcard/docs/a.pdf"
            // gives "a.pdf"; a path with no slash gives index -1, so the whole path is shown.
            int index = filePath.lastIndexOf("/") ;
            tvTitleBack.setText(filePath.substring(index + 1));
        } else {
            tvTitleBack.setText(title);
        }
        ivTitleRight.setVisibility(View.VISIBLE);
        ivTitleRight.setImageResource(R.mipmap.ic_title_more);
        // This folder is handed to the reader as "tempPath"; if creating it fails, the failure is
        // only logged and opening goes on.
        String tbsReaderTemp = Environment.getExternalStorageDirectory() + File.separator + "TbsReaderTemp";
        File bsReaderTemp = new File(tbsReaderTemp);
        if (!bsReaderTemp.exists()) {
            QDLog.d("TAG","准备创建/storage/emulated/0/TbsReaderTemp！！");
            boolean mkdir = bsReaderTemp.mkdir();
            if (!mkdir) {
                QDLog.e("TAG","创建/storage/emulated/0/TbsReaderTemp失败！！！！！");
            }
        }
        // The reader takes both the file and the temp folder from this bundle under these two
        // keys.
        Bundle localBundle = new Bundle();
        localBundle.putString("filePath", filePath);
        localBundle.putString("tempPath", tbsReaderTemp);
        // 判断是否支持该文件类型
        boolean result = readerView.preOpen(getFileExtension(filePath), false);
        if (result) {
            // 打开文件
            readerView.openFile(localBundle);
        } else {
            //不支持
            Intent intent = new Intent(context, QDFileDisplayThirdActivity.class);
            intent.putExtra("filePath", filePath);
            startActivity(intent);
            // Finishing keeps the empty reader screen off the back stack, so back from the
            // fallback screen returns to the caller.
            finish();
        }
        ivTitleRight.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                AppUtil.openFile(QDFileDisplayActivity.this.context, filePath);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        readerView.onStop();
    }

    /**
     * 获取文件类型
     *
     * @param path 文件路径
     */
    public String getFileExtension(String path) {
        // Returns everything after the last dot, so "a.tar.gz" gives "gz"; with no dot the reader
        // is asked about an empty extension.
        if (!path.contains(".")) {
            return "";
        }
        return path.substring(path.lastIndexOf(".") + 1);
    }


    @Override
    public void onCallBackAction(Integer integer, Object o, Object o1) {

    }

}
