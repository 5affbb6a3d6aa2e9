/*
 * Lists friend and group applications from QDApplyDao, split by age into entries from the last
 * three days and older ones, each group introduced by a header row. initData builds that list by
 * inserting header entries, which are QDApply objects holding only a name. Both initAdapter and
 * the swipe-delete handler call initData, so headers are always recomputed from the database.
 * Tapping a row passes its QDApply to QDApplicationDetailActivity, and opening the screen marks
 * all applications as read.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.eldanix.base.bean.QDApply;
import com.eldanix.base.database.QDApplyDao;
import com.garvavan.teamwork.R;

import java.util.List;

import unnamed.ApplyAdapter;
import unnamed.AppUtil;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import unnamed.MultiItemClickListener;

/**
 * 申请和通知
 */
public class QDApplicationActivity extends QDBaseActivity {

    public SwipeMenuListView listView;
    public ApplyAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application);
        // initView must run first because initAdapter and the menu creator below both use
        // listView.
        initView();
        initTitleView();
        initEmptyView(R.mipmap.ic_empty_apply, R.string.empty_apply);
        tvTitleBack.setText(R.string.application_notice);
        initAdapter();

        // create a SwipeMenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem item1 = new SwipeMenuItem(context);
                item1.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                item1.setWidth(AppUtil.dpToPx(context, 90));
                item1.setTitle(R.string.str_del);
                item1.setTitleColor(Color.WHITE);
                item1.setTitleSize(18);
                menu.addMenuItem(item1);
            }
        };
        listView.setMenuCreator(creator);

        // Marked read only after the list has been built, so this first load still reflects the
        // stored data.
        QDApplyDao.getInstance().setApplyRead();
    }

    public final void initAdapter() {
        listView.setEmptyView(viewEmpty);
        adapter = new ApplyAdapter(context, initData());
        listView.setAdapter(adapter);
    }

    public final List<QDApply> initData() {
        List<QDApply> list = QDApplyDao.getInstance().getAllApply();
        int count = list.size();
        // An empty list gets no headers, and the empty view set in initAdapter is shown instead.
        if (count > 0) {
            long time = list.get(0).getCreateTime();
            // 3*24*60*60*1000 is 259,200,000 ms, which fits in an int. The first item's age sets
            // the layout: if it is recent, a near header goes first and the scan below finds the
            // first item older than three days; otherwise a single older header covers everything.
            // Example: ages 1 h, 2 d, 5 d give [near, 1 h, 2 d, older, 5 d], with the older header
            // inserted at index 3.
            if (System.currentTimeMillis() - time <= 3 * 24 * 60 * 60 * 1000) {
                list.add(0, createTipApply(getResources().getString(R.string.nearly_three_days)));
                int index = -1;
                // the header shifted the original items to indices 1..count
                for (int i = 1; i <= count; i++) {
                    QDApply apply = list.get(i);
                    long newTime = apply.getCreateTime();
                    if (System.currentTimeMillis() - newTime > 3 * 24 * 60 * 60 * 1000) {
                        index = i;
                        break;
                    }
                }
                // When every item is within three days, no older header is added.
                if (index != -1)
                    list.add(index, createTipApply(getResources().getString(R.string.three_days_ago)));
            } else {
                list.add(0, createTipApply(getResources().getString(R.string.three_days_ago)));

            }
        }
        return list;
    }

    public final QDApply createTipApply(String name) {
        QDApply f = new QDApply();
        f.setName(name);
        return f;
    }

    /**
     * 初始化控件
     */
    public final void initView() {
        listView = (SwipeMenuListView) findViewById(R.id.lv_list);
        listView.setOnItemClickListener(new MultiItemClickListener() {
            @Override
            public void OnMultiItemClickListener(AdapterView<?> parent, View view, int position, long id) {
                QDApply apply = adapter.getItem(position);
                Intent intent = new Intent(context, QDApplicationDetailActivity.class);
                intent.putExtra("apply", apply);
                startActivity(intent);
            }
        });
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                QDApply apply = adapter.getItem(position);
                if (apply.getType() == 1) {
                    // Group applications (type 1) are keyed by id plus target id, and all others
                    // by id alone.
                    QDApplyDao.getInstance().removeGroupApply(apply.getId(), apply.getTargetId());
                } else {
                    QDApplyDao.getInstance().removeFriendApply(apply.getId());
                }
                // The list is rebuilt from the database instead of dropping one row, so the
                // headers stay correct after a delete.
                adapter.setData(initData());
                return false;
            }
        });
    }


}
