/*
 * File picker that switches between two fragments, one listing message files and one browsing
 * phone storage, and returns the user's choice to the caller through setResult. The "isFromChat"
 * extra picks the starting fragment and whether the bottom bar shows. handleSelection receives a
 * picked item: a QDMessage or a plain file is returned as the result and the screen finishes,
 * while a folder becomes currentDir and its name is pushed onto pathSegments. onBackPressed walks
 * currentDir and pathSegments back up one level at a time and tells the phone fragment to navigate
 * there.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.eldanix.base.bean.QDMessage;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.fragment.QDFileFragment;
import com.garvavan.teamwork.fragment.QDFilePhoneFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import androidx.fragment.app.FragmentTransaction;

public class QDFilesActivity extends QDBaseActivity implements View.OnClickListener {

    /**
     * The fragment now on screen; switchFragment hides it before adding or showing another.
     */
    public Fragment currentFragment;
    public QDFileFragment fileFragment;
    public QDFilePhoneFragment phoneFragment;
    public TextView titleView;
    public TextView pathView;
    public TextView selectView;
    public LinearLayout popLayout;
    public TextView messageFileView;
    public TextView phoneStorageView;
    public LinearLayout bottomLayout;
    public boolean fromChat;
    /**
     * The folder last opened in the phone browser; it stays null until handleSelection receives a
     * File.
     */
    public File currentDir;
    /**
     * Names of the folders entered, one per level, kept in step with currentDir and joined by
     * updatePathView for display.
     */
    public List<String> pathSegments;
    /**
     * True while the message-file list is shown; back then leaves the screen instead of climbing
     * folders.
     */
    public boolean showingMessageFiles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.isFullScreen = true;
        this.isDarkStatus = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files);
        initViews();
        pathSegments = new ArrayList<String>();
        fileFragment = QDFileFragment.newInstance();
        phoneFragment = QDFilePhoneFragment.newInstance();
        fromChat = getIntent().getBooleanExtra("isFromChat", false);
        if (fromChat) {
            showingMessageFiles = true;
            bottomLayout.setVisibility(View.VISIBLE);
            switchFragment(fileFragment);
            selectView.setText(R.string.message_file);
            titleView.setText(R.string.message_file);
        } else {
            showingMessageFiles = false;
            bottomLayout.setVisibility(View.GONE);
            switchFragment(phoneFragment);
            selectView.setText(R.string.phone_file);
            titleView.setText(R.string.phone_file);
        }
    }

    @Override
    public void onBackPressed() {
        if (showingMessageFiles) {
            super.onBackPressed();
        } else {
            // Climbs only when the current folder is not the external storage root, comparing
            // absolute paths without regard to case; at the root, or before any folder was opened,
            // back leaves the screen.
            if (currentDir != null && !currentDir.getAbsolutePath().equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                currentDir = currentDir.getParentFile();
                // Drops the last name to match the parent folder, so [Download, docs] becomes
                // [Download].
                pathSegments.remove(pathSegments.size() - 1);
                updatePathView();
                phoneFragment.navigateTo(currentDir);
            } else {
                super.onBackPressed();
            }
        }
    }

    public final void switchFragment(Fragment target) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The first time a fragment is shown it is added under its class name, hiding the previous
        // one if there is one; later switches only toggle visibility, so each fragment keeps its
        // state.
        if (!target.isAdded()) {
            if (currentFragment != null) {
                transaction.hide(currentFragment);
            }
            transaction.add(R.id.fl_container_layout, target, target.getClass().getName());
        } else {
            // A target that is already added was shown by an earlier switch, so currentFragment is
            // set here.
            transaction.hide(currentFragment).show(target);
        }
        currentFragment = target;
        transaction.commit();
    }

    public final void updatePathView() {
        // Joins the names with slashes and drops the trailing one, so [Download, docs] shows
        // "Download/docs"; an empty list hides the path line.
        if (pathSegments.size() == 0) {
            pathView.setVisibility(View.GONE);
        } else {
            pathView.setVisibility(View.VISIBLE);
            StringBuilder pathBuilder = new StringBuilder();
            for (String segment : pathSegments) {
                pathBuilder.append(segment).append("/");
            }
            String path = pathBuilder.toString();
            pathView.setText(path.substring(0, path.length() - 1));
        }
    }

    public final void initViews() {
        titleView = findViewById(R.id.tv_title);
        pathView = findViewById(R.id.tv_path);
        selectView = findViewById(R.id.tv_select);
        popLayout = findViewById(R.id.ll_pop_layout);
        messageFileView = findViewById(R.id.tv_msg_file);
        phoneStorageView = findViewById(R.id.tv_phone_storage);
        bottomLayout = findViewById(R.id.ll_bottom_layout);
        selectView.setOnClickListener(this);
        popLayout.setOnClickListener(this);
        messageFileView.setOnClickListener(this);
        phoneStorageView.setOnClickListener(this);
        findViewById(R.id.iv_close).setOnClickListener(this);
        findViewById(R.id.ll_title).setOnClickListener(this);
    }

    public void handleSelection(Object message) {
        if (message instanceof QDMessage) {
            QDMessage msg = (QDMessage) message;
            Intent intent = new Intent();
            intent.putExtra("message", msg);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // Anything that is not a QDMessage is cast to File.
            currentDir = (File) message;
            // Entering a folder only updates currentDir and the path text here; this method does
            // not reload any listing.
            if (currentDir.isDirectory()) {
                pathSegments.add(currentDir.getName());
                updatePathView();
            } else {
                Intent intent = new Intent();
                intent.putExtra("filePath", currentDir.getAbsolutePath());
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_select:
                if (popLayout.getVisibility() == View.VISIBLE) {
                    popLayout.setVisibility(View.GONE);
                } else {
                    popLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.tv_msg_file:
                // Switches only when the phone fragment is on screen, then resets both titles and
                // hides the path line, which belongs to phone storage only.
                if (currentFragment instanceof QDFilePhoneFragment) {
                    switchFragment(fileFragment);
                }
                showingMessageFiles = true;
                popLayout.setVisibility(View.GONE);
                selectView.setText(R.string.message_file);
                titleView.setText(R.string.message_file);
                pathView.setVisibility(View.GONE);
                break;
            case R.id.tv_phone_storage:
                // Coming back to phone storage restores the path line from pathSegments, which
                // kept its contents while the message list was shown.
                if (currentFragment instanceof QDFileFragment) {
                    switchFragment(phoneFragment);
                }
                showingMessageFiles = false;
                popLayout.setVisibility(View.GONE);
                selectView.setText(R.string.phone_file);
                titleView.setText(R.string.phone_file);
                updatePathView();
                break;
            // A tap on the pop layout itself closes it.
            case R.id.ll_pop_layout:
                if (popLayout.getVisibility() == View.VISIBLE) {
                    popLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.iv_close:
            case R.id.ll_title:
                finish();
                break;
            default:
                break;
        }
    }
}
