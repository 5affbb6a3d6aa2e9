/*
 * Shows one application received through the "apply" intent extra and lets the user accept it or
 * blacklist the applicant. Type 1 is shown as a group application, with the group format, the
 * default group icon and no blacklist button; any other type is shown as a friend application with
 * a loaded avatar. Accepting calls the server through the group or friend manager. Only on success
 * does it write status 1 to QDApplyDao and switch the buttons to the added state, the same state
 * onCreate shows for an application whose status is already 1.
 */
package com.garvavan.teamwork.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDApply;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.database.QDApplyDao;
import com.eldanix.base.http.QDFriendManager;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;

import unnamed.ImageLoaderUtil;

/**
 * 申请详情页
 */
public class QDApplicationDetailActivity extends QDBaseActivity implements View.OnClickListener {

    public QDApply apply;
    public TextView titleView, subjectView;
    public Button passedButton, addBlackButton;
    public ImageView avatarView;
    /**
     * Format strings read from resources in onCreate; the group one is filled with name and
     * extData, the friend one with name only.
     */
    public String friendLabel, groupLabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application_detail);
        initView();
        initTitleView();

        tvTitleBack.setText(R.string.apply_detail);

        friendLabel = getResources().getString(R.string.apply_friend);
        groupLabel = getResources().getString(R.string.apply_group);

        // Supplied by QDApplicationActivity as a Serializable, and every later step of onCreate
        // reads it.
        apply = (QDApply) getIntent().getSerializableExtra("apply");

        if (apply.getType() == 1) {
            titleView.setText(String.format(groupLabel, apply.getName(), apply.getExtData()));
            avatarView.setImageResource(R.mipmap.ic_default_group_icon);
            addBlackButton.setVisibility(View.GONE);
        } else {
            titleView.setText(String.format(friendLabel, apply.getName()));
            ImageLoaderUtil.getInstance().load(context, apply.getId(), apply.getName(), apply.getExtData(), avatarView);
        }
        subjectView.setText(apply.getValidation());
        // An application that is already accepted opens in the added state, so the accept button
        // cannot be pressed again.
        if (apply.getStatus() == 1) {
            markAdded();
        }
    }

    /**
     * 初始化控件
     */
    public final void initView() {
        titleView = (TextView) findViewById(R.id.tv_title);
        subjectView = (TextView) findViewById(R.id.tv_subject);
        avatarView = (ImageView) findViewById(R.id.iv_icon);
        passedButton = (Button) findViewById(R.id.btn_passed);
        addBlackButton = (Button) findViewById(R.id.btn_add_black);
        findViewById(R.id.btn_passed).setOnClickListener(this);
        findViewById(R.id.btn_add_black).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener and are told apart by view id.
        switch (v.getId()) {
            case R.id.btn_passed:
                acceptApply();
                break;
            case R.id.btn_add_black:
                addToBlacklist();
                break;
        }
    }

    /**
     * The waiting dialog is shown before the request and dismissed in both callbacks, so it closes
     * on success and on failure alike.
     */
    public final void acceptApply() {
        QDResultCallBack callBack = new QDResultCallBack() {
            @Override
            public void onSuccess(Object data) {
                getWaitingDialog().dismissWaiting();
                if (apply.getType() == 1) {
                    // The local status is written only after the server accepted, so a failed
                    // request leaves the application pending and the user can try again.
                    QDApplyDao.getInstance().setGroupApplyStatus(apply.getId(), apply.getTargetId(), 1);
                } else {
                    QDApplyDao.getInstance().setFriendApplyStatus(apply.getId(), 1);
                }
                markAdded();
            }

            @Override
            public void onError(String error) {
                getWaitingDialog().dismissWaiting();
                QDUtil.showToast(context, error);
            }
        };
        getWaitingDialog().showWaiting();
        if (apply.getType() == 1) {
            // Both managers receive decision 1 with an empty message string; the group call also
            // needs the target id.
            QDClient.getInstance().getGroupManager().dealInvite(apply.getId(), apply.getTargetId(), 1, "", callBack);
        } else {
            QDFriendManager.getInstance().dealInvite(apply.getId(), 1, "", callBack);
        }
    }

    public final void markAdded() {
        passedButton.setEnabled(false);
        // Resource id 0 removes the button background, so the button reads as plain grey text.
        passedButton.setBackgroundResource(0);
        passedButton.setTextColor(Color.parseColor("#909090"));
        passedButton.setText(R.string.str_added);
        addBlackButton.setVisibility(View.GONE);
    }

    /**
     * Reachable only for non-group applications, because onCreate hides this button for type 1 and
     * markAdded hides it after acceptance; the stored application status is left unchanged.
     */
    public final void addToBlacklist() {
        getWaitingDialog().showWaiting();
        QDClient.getInstance().getFriendManager().setBlack(apply.getId(), new QDResultCallBack() {
            @Override
            public void onSuccess(Object data) {
                getWaitingDialog().dismissWaiting();
                QDUtil.showToast(context, R.string.add_success);
            }

            @Override
            public void onError(String error) {
                getWaitingDialog().dismissWaiting();
                QDUtil.showToast(context, error);
            }
        });
    }

}
