/*
 * Shows the current cloud-file selection as ticked rows. Each tap writes the row's new tick
 * straight into CloudSelection, so there is no save step and the change holds even if the user
 * just leaves. The result is set to RESULT_OK before anything else, so any way out reports it.
 */
package com.garvavan.teamwork.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garvavan.teamwork.R;
import com.garvavan.teamwork.entity.QDCloud;

import java.util.ArrayList;
import java.util.List;

import unnamed.CloudSelection;

/**
 * The cloud files picked for sending; unticking one drops it from the selection. Always returns
 * RESULT_OK so the caller redraws its selection.
 */
public class QDCloudSelectedActivity extends QDBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_black_list);
        initTitleView();
        tvTitleBack.setText(R.string.str_selected);
        setResult(RESULT_OK);
        // A copy is taken so that removing from the shared selection does not shift the positions
        // used to index clouds.
        final List<QDCloud> clouds = new ArrayList<>(CloudSelection.selectedClouds);
        List<String> names = new ArrayList<>();
        for (QDCloud cloud : clouds) {
            names.add(cloud.getName());
        }
        final ListView listView = findViewById(R.id.lv_list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice, names));
        // Every row starts ticked, because every row came from the selection.
        for (int i = 0; i < clouds.size(); i++) {
            listView.setItemChecked(i, true);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In multiple-choice mode the list has already flipped the tick when this listener
                // runs, so isItemChecked gives the state after the tap.
                if (listView.isItemChecked(position)) {
                    CloudSelection.addSelected(clouds.get(position));
                } else {
                    CloudSelection.removeSelected(clouds.get(position));
                }
            }
        });
    }
}
