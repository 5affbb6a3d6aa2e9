/*
 * Lets the user pick the personal or the company cloud as the place to save to. Either choice
 * opens the folder screen with the "message" and "isMulti" extras received here, a title and a
 * type, 0 for personal and 1 for company. The screen closes when the String "finishCloud" is
 * posted on the default EventBus. The subscription lasts from onCreate to onDestroy.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.eldanix.base.bean.QDMessage;
import com.garvavan.teamwork.R;

import unnamed.CloudViewHolder;
import unnamed.ImageLoaderUtil;
import unnamed.CloudSelection;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.EventBus;

public class QDCloudSelectActivity extends QDBaseActivity implements View.OnClickListener {

    public QDMessage message;
    public boolean isMulti;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_select);
        initTitleView();
        tvTitleBack.setText(R.string.save_to_cloud);
        bindCompanyView();
        bindPersonView();
        message = getIntent().getParcelableExtra("message");
        isMulti = getIntent().getBooleanExtra("isMulti", false);

        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onFinishActivity(String msg) {
        if (msg.equalsIgnoreCase("finishCloud"))
            finish();
    }

    /**
     * Binds the included person row to a name and folder icon; this activity is its click
     * listener.
     */
    public final void bindPersonView() {
        CloudViewHolder personViewHolder = new CloudViewHolder(findViewById(R.id.view_person));
        personViewHolder.tvName.setText(R.string.cloud_person);
        ImageLoaderUtil.getInstance().displayImageRes(context, R.mipmap.ic_cloud_folder, personViewHolder.ivIcon);
        findViewById(R.id.view_person).setOnClickListener(this);
    }

    /**
     * Fills the company row the same way as the person row, with the public cloud icon.
     */
    public final void bindCompanyView() {
        CloudViewHolder personViewHolder = new CloudViewHolder(findViewById(R.id.view_company));
        personViewHolder.tvName.setText(R.string.cloud_company);
        ImageLoaderUtil.getInstance().displayImageRes(context, R.mipmap.ic_cloud_public, personViewHolder.ivIcon);
        findViewById(R.id.view_company).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(context, QDCloudDetailActivity.class);
        intent.putExtra("message", message);
        intent.putExtra("isMulti", isMulti);
        // CloudSelection.clear() runs before each multi-select folder screen opens, whichever
        // cloud is chosen.
        if (isMulti){
            CloudSelection.clear();
        }
        // Only the person and company rows use this listener, so any id other than view_person
        // means the company row.
        if (view.getId() == R.id.view_person){
            intent.putExtra("title", getResources().getString(R.string.cloud_person));
            intent.putExtra("type", 0);
        } else {
            intent.putExtra("title", getResources().getString(R.string.cloud_company));
            intent.putExtra("type", 1);
        }
        startActivity(intent);
    }
}
