/*
 * Manages friend labels in a QDLabelListAdapter. The list is fetched once in onCreate, and after
 * that every action changes the adapter only once the server confirms it. addLabel appends the
 * returned label, deleteLabel removes the row, and a rename comes back through onActivityResult,
 * which replaces the row at editPosition. The same warn dialog serves both delete and add,
 * switched between confirm and input mode before each use. titles collects the current names, both
 * to refuse duplicates when adding and to pass to the rename screen.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.eldanix.base.QDClient;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.model.QDLabel;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.adapter.QDLabelListAdapter;
import com.garvavan.teamwork.view.QDWarnDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Friend labels: add (title button), rename (tap, in QDLabelSetNameActivity), delete (long press).
 */
public class QDLabelListActivity extends QDBaseActivity {
    public QDLabelListAdapter adapter;
    /**
     * Index of the row sent to the rename screen, used when its result returns.
     */
    public int editPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_black_list);
        initTitleView();
        tvTitleBack.setText(R.string.friend_label);
        ListView listView = findViewById(R.id.lv_list);
        adapter = new QDLabelListAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                editPosition = position;
                Intent intent = new Intent(context, QDLabelSetNameActivity.class);
                intent.putExtra("label", adapter.getItem(position));
                // Passes every current title, including this label's own.
                intent.putStringArrayListExtra("labelTitleList", titles());
                // onActivityResult only acts on request code 100.
                startActivityForResult(intent, 100);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Input mode is switched off here because the add button switches it on for the
                // same dialog; each path sets the mode, content and listener it needs.
                getWarnDialog().setInputMode(false);
                getWarnDialog().setContent(R.string.is_del);
                getWarnDialog().setConfirmListener(new QDWarnDialog.DeleteConfirmListener() {
                    @Override
                    public void onSure() {
                        deleteLabel(position);
                    }
                });
                getWarnDialog().showDialog();
                return true;
            }
        });
        tvTitleRight.setText(R.string.str_add);
        tvTitleRight.setVisibility(View.VISIBLE);
        tvTitleRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getWarnDialog().setInputMode(true);
                // Cleared so text typed during an earlier add does not reappear.
                getWarnDialog().setDefaultValue("");
                getWarnDialog().setContent(R.string.str_hint_name);
                getWarnDialog().setConfirmListener(new QDWarnDialog.DeleteConfirmListener() {
                    @Override
                    public void onSure() {
                        // Trimmed so a name made only of spaces is refused as empty in addLabel.
                        addLabel(getWarnDialog().getInputText().trim());
                    }
                });
                getWarnDialog().showDialog();
            }
        });
        // Set once, after both handlers are wired; neither handler changes it.
        getWarnDialog().setShowCancel(true);
        QDClient.getInstance().getFriendManager().getLabelList(new QDResultCallBack<List<QDLabel>>() {
            @Override
            public void onSuccess(List<QDLabel> labels) {
                adapter.setLabels(labels);
            }

            @Override
            public void onError(String error) {
                QDUtil.showToast(context, error);
            }
        });
    }

    public final ArrayList<String> titles() {
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(adapter.getItem(i).getTitle());
        }
        return titles;
    }

    public final void addLabel(String title) {
        // Both checks run before any request: an empty title first, then an exact, case-sensitive
        // match, so "Work" is refused when "Work" exists but "work" is allowed.
        if (TextUtils.isEmpty(title)) {
            QDUtil.showToast(context, R.string.label_name_empty);
            return;
        } else if (titles().contains(title)) {
            QDUtil.showToast(context, R.string.label_name_exist);
            return;
        }
        QDClient.getInstance().getFriendManager().addLabel(title, "[]", new QDResultCallBack<QDLabel>() {
            @Override
            public void onSuccess(QDLabel label) {
                // Appends the label the server returned rather than one built locally, so the row
                // carries the gid that deleteLabel later reads.
                adapter.addLabel(label);
            }

            @Override
            public void onError(String error) {
                QDUtil.showToast(context, error);
            }
        });
    }

    public final void deleteLabel(final int position) {
        // The gid is read when the request is sent, and the row is removed only after the server
        // confirms.
        QDClient.getInstance().getFriendManager().delLabel(adapter.getItem(position).getGid(), new QDResultCallBack() {
            @Override
            public void onSuccess(Object result) {
                adapter.removeLabel(position);
            }

            @Override
            public void onError(String error) {
                QDUtil.showToast(context, error);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed result that carries data replaces the row; back or a missing intent
        // leaves the list as it is.
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            adapter.setLabel(editPosition, (QDLabel) data.getParcelableExtra("label"));
        }
    }
}
