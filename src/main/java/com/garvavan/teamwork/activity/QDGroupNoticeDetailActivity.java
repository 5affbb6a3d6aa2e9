/*
 * Shows one group notice passed in as the serializable "groupNotice" extra: the group's icon from
 * the local group DAO, the creator's name, the creation time and the notice text. The notice must
 * be present, and its group must exist in local storage.
 */
package com.garvavan.teamwork.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldanix.base.bean.QDGroup;
import com.eldanix.base.bean.QDGroupNotice;
import com.eldanix.base.database.QDGroupDao;
import com.garvavan.teamwork.R;

import unnamed.DateFormatUtil;
import unnamed.ImageLoaderUtil;

public class QDGroupNoticeDetailActivity extends QDBaseActivity {
    public ImageView iconView;
    public TextView nameView, timeView, contentView;

    public QDGroupNotice notice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_notice_detail);
        initTitleView();
        iconView = findViewById(R.id.iv_icon);
        contentView = findViewById(R.id.tv_content);
        nameView = findViewById(R.id.tv_name);
        timeView = findViewById(R.id.tv_time);

        tvTitleBack.setText(R.string.group_notice);
        notice = (QDGroupNotice) getIntent().getSerializableExtra("groupNotice");
        QDGroup group = QDGroupDao.getInstance().getGroupById(notice.getGroupId());
        ImageLoaderUtil.getInstance().display(context, group.getIcon(), iconView);
        nameView.setText(notice.getCreaterName());
        // createTime is in seconds, and multiplying by 1000L gives milliseconds in long
        // arithmetic. For example, 1,700,000,000 s becomes 1,700,000,000,000 ms, which is too
        // large for an int.
        timeView.setText(DateFormatUtil.format(notice.getCreateTime() * 1000L, "yyyy-MM-dd HH:mm"));
        contentView.setText(notice.getNotice());
    }
}
