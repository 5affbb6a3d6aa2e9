package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garvavan.teamwork.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The organisation path of one of a user's departments ("info", nodes "id,name" joined by "/" or
 * ";", company first). A tap opens the org tree at that node.
 */
public class QDDeptPathActivity extends QDBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_black_list);
        initTitleView();
        tvTitleBack.setText(R.string.str_dept);
        final String[] nodes = getIntent().getStringExtra("info").split("[/;]");
        List<String> names = new ArrayList<>();
        for (String node : nodes) {
            names.add(node.split(",")[1]);
        }
        ListView listView = findViewById(R.id.lv_list);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String[] node = nodes[position].split(",");
                Intent intent = new Intent(context, QDContactActivity.class);
                intent.putExtra("contactId", node[0]);
                intent.putExtra("contactName", node[1]);
                // The company is the root (type 0); a department opens with its path (type 2).
                intent.putExtra("contactType", position == 0 ? 0 : 2);
                if (position > 0) {
                    String[] path = new String[position + 1];
                    System.arraycopy(nodes, 0, path, 0, position + 1);
                    intent.putExtra("contactPath", TextUtils.join(";", path));
                }
                startActivity(intent);
            }
        });
    }
}
