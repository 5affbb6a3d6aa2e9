/*
 * Lets the user pick one sign-in group from a list and returns the chosen position to the caller.
 * The list comes from a JSON array passed in the "info" extra or, when that extra is empty, from
 * the attendance groups stored locally. Tapping a row only moves the highlight. The choice is sent
 * back with RESULT_OK only when the confirm button is pressed, so leaving another way returns no
 * index.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.eldanix.base.bean.QDAttendance;
import com.eldanix.base.database.QDAttendanceGroupDao;
import com.eldanix.base.http.QDGson;
import com.garvavan.teamwork.R;

import java.util.List;

import unnamed.SignGroupAdapter;
import com.google.gson.JsonArray;

/**
 * 签到组列表页面
 *
 */
public class QDSignGroupActivity extends QDBaseActivity {
    public ListView listView;
    public SignGroupAdapter adapter;
    /**
     * Position of the highlighted row: it starts from the "index" extra (0 if absent) and is what
     * the confirm button returns.
     */
    public int index;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_group);
        initTitleView();
        tvTitleBack.setText(R.string.switch_sign_group);
        listView = findViewById(R.id.lv_list);
        boolean isNew = getIntent().getBooleanExtra("isNew", false);
        adapter = new SignGroupAdapter(context, isNew);
        listView.setAdapter(adapter);
        index = getIntent().getIntExtra("index", 0);
        String str = getIntent().getStringExtra("info");
        adapter.setSelectedIndex(index);
        // A non-empty "info" string takes priority over the local database.
        if (TextUtils.isEmpty(str)){
            List<QDAttendance> lst = QDAttendanceGroupDao.getInstance().getAttendanceList();
            adapter.setAttendanceList(lst);
        } else {
            adapter.setAttendanceJson(QDGson.getGson().fromJson(str, JsonArray.class));
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                index = position;
                adapter.setSelectedIndex(index);
                adapter.notifyDataSetChanged();
            }
        });
        findViewById(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("index", index);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
