package com.garvavan.teamwork.activity;

import android.os.Bundle;
import android.view.View;

import com.garvavan.teamwork.R;
import com.garvavan.teamwork.fragment.QDCloudUploadFragment;

/**
 * Cloud drive transfer list: the uploads, which the title button clears, and the downloads.
 */
public class QDCloudTransActivity extends QDBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        initTitleView();
        tvTitleBack.setText(R.string.str_transfers);
        // A page the fragment manager restored is kept, so that a fresh one does not stack on it.
        QDCloudUploadFragment restored = (QDCloudUploadFragment) getSupportFragmentManager().findFragmentById(R.id.fl_container);
        final QDCloudUploadFragment fragment = restored != null ? restored : new QDCloudUploadFragment();
        if (restored == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fl_container, fragment).commit();
        }
        tvTitleRight.setText(R.string.sure_clear);
        tvTitleRight.setVisibility(View.VISIBLE);
        tvTitleRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.clearUploads();
            }
        });
    }
}
