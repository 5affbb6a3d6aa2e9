/*
 * Shows one cloud file's icon and name with a button that downloads it into CLOUD_PATH under its
 * md5 plus the name's extension. The button hides and a progress bar runs while the transfer is
 * active. Once the whole file is present, a later tap opens it. A readLength passed in with the
 * "cloud" extra shows how far an earlier attempt got and is used as the resume offset.
 */
package com.garvavan.teamwork.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eldanix.base.callback.QDFileDownLoadCallBack;
import com.eldanix.base.http.QDCloudFileManager;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.entity.QDCloud;

import java.io.File;

import unnamed.AppUtil;
import unnamed.MultiClickListener;
import unnamed.StoragePaths;

public class QDCloudFileDownloadActivity extends QDBaseActivity {

    public ImageView iconView;
    public TextView nameView;
    public ProgressBar progressBar;
    public Button downloadButton;
    public QDCloud cloud;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_file_download);
        initTitleView();
        initView();
        tvTitleBack.setText(R.string.cloud_file_detail);
        cloud = getIntent().getParcelableExtra("cloud");
        getIntent().getIntExtra("power", 0);
        if (cloud.getReadLength() != 0){
            progressBar.setVisibility(View.VISIBLE);
            // Percent of the earlier partial download, computed in long before the int cast; for
            // example, readLength 250 of size 1000 shows 25.
            progressBar.setProgress((int) (cloud.getReadLength() * 100L / cloud.getSize()));
        }
        iconView.setImageResource(AppUtil.getFileIconRes(context, cloud.getName()));
        nameView.setText(cloud.getName());
        downloadButton.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // The button stays disabled until the file opens or a download callback re-enables
                // it, so repeated taps cannot start overlapping downloads.
                downloadButton.setEnabled(false);
                downloadFile();
            }
        });
    }

    public final void downloadFile(){
        String cloudFilePath = StoragePaths.CLOUD_PATH + cloud.getMd5()+AppUtil.getExtension(cloud.getName());
        File cloudFile = new File(cloudFilePath);
        // After a successful download the next tap finds the whole file and opens it instead of
        // downloading again; a part left by a broken download is resumed.
        if (cloudFile.exists() && cloudFile.length() == cloud.getSize()){
            downloadButton.setEnabled(true);
            AppUtil.openFileWithTitle(context, cloudFilePath, cloud.getName());
        } else {
            downloadButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // The saved readLength is passed as the offset to resume from. Progress callbacks feed
            // the bar directly.
            QDCloudFileManager.getInstance().downloadFile(cloud.getMd5(), cloudFilePath, cloud.getUrl(), cloud.getSize(), cloud.getReadLength(), new QDFileDownLoadCallBack() {
                @Override
                public void onDownLoadSuccess(String filePath) {
                    downloadButton.setEnabled(true);
                    downloadButton.setVisibility(View.VISIBLE);
                    // The button is relabelled to open the file; the next tap goes back through
                    // downloadFile, which then finds the complete file.
                    downloadButton.setText(R.string.cloud_open_file);
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onDownLoadFailed(String error) {
                    // On failure the button comes back with its previous label, so the user can
                    // simply try again.
                    downloadButton.setEnabled(true);
                    QDUtil.showToast(context, R.string.file_download_failed);
                    downloadButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onDownLoading(int progress) {
                    progressBar.setProgress(progress);
                }
            });
        }
    }

    public final void initView() {
        iconView = findViewById(R.id.iv_icon);
        nameView = findViewById(R.id.tv_name);
        TextView info = findViewById(R.id.tv_info);
        progressBar = findViewById(R.id.pb_cf_bar);
        downloadButton = findViewById(R.id.btn_download);
    }
}
