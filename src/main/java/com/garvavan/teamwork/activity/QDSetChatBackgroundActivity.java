/*
 * Lets the user set the chat background of the conversation named by the "chatId" and "isGroup"
 * extras. Choosing from the album opens QDPhotosActivity for a single image. onActivityResult
 * uploads that image through the file manager and passes the returned url to saveBackground. The
 * default row calls saveBackground directly with an empty string, so nothing is uploaded.
 * saveBackground stores the value with setConversation, posts "changeBackground" on the default
 * EventBus and closes the screen; on either failure a toast is shown and the screen stays open.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDConversation;
import com.eldanix.base.callback.QDFileCallBack;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.model.QDFileModel;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import unnamed.PhotoHelper;
import unnamed.SettingItemHolder;

/**
 * Chat background of one conversation: a picture from the album, uploaded and stored as the
 * conversation's "background", or none. The open chat reloads it on the "changeBackground" event.
 */
public class QDSetChatBackgroundActivity extends QDBaseActivity {
    /**
     * Read from the intent in onCreate and sent as conversion_id; isGroup chooses conversion_type.
     */
    public String chatId;
    public boolean isGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_chat_background);
        initTitleView();
        tvTitleBack.setText(R.string.set_chat_background);
        chatId = getIntent().getStringExtra("chatId");
        isGroup = getIntent().getBooleanExtra("isGroup", false);
        View albumView = findViewById(R.id.view_album);
        new SettingItemHolder(albumView).titleText.setText(R.string.choose_from_album);
        new SettingItemHolder(albumView).arrow.setVisibility(View.VISIBLE);
        View defaultView = findViewById(R.id.view_default);
        new SettingItemHolder(defaultView).titleText.setText(R.string.default_background);
        albumView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, QDPhotosActivity.class);
                // limit 1 and isOnlyImg ask the picker for one image only, and request code 1 is
                // the value onActivityResult checks for.
                intent.putExtra("limit", 1);
                intent.putExtra("isOnlyImg", true);
                startActivityForResult(intent, 1);
            }
        });
        defaultView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveBackground("");
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The chosen photo is read from the static PhotoHelper.selectedPhotos list, not from data.
        // A cancel, another request code or an empty selection does nothing, and only the first
        // entry is used.
        if (requestCode == 1 && resultCode == RESULT_OK && !PhotoHelper.selectedPhotos.isEmpty()) {
            File file = new File(PhotoHelper.selectedPhotos.get(0).getPath());
            Map<String, String> params = new HashMap<>();
            params.put("name", file.getName());
            params.put("type", "file");
            // This dialog is dismissed here only when the upload fails. On success, saveBackground
            // shows it again and dismisses it from its own callback.
            getWaitingDialog().showDialog();
            QDClient.getInstance().getFileManager().uploadFile(file, params, new QDFileCallBack<QDFileModel>() {
                @Override
                public void onUploadSuccess(QDFileModel result) {
                    saveBackground(result.getUrl());
                }

                @Override
                public void onUploadFailed(String error) {
                    getWaitingDialog().dismissDialog();
                    QDUtil.showToast(context, R.string.file_upload_failed);
                }

                @Override
                public void onUploading(String id, int progress) {
                }
            });
        }
    }

    public final void saveBackground(String url) {
        getWaitingDialog().showDialog();
        Map<String, Object> params = new HashMap<>();
        params.put("background", url);
        // 1 marks a group conversation and 0 any other.
        params.put("conversion_type", isGroup ? 1 : 0);
        params.put("conversion_id", chatId);
        QDClient.getInstance().getSelfManager().setConversation(params, new QDResultCallBack<QDConversation>() {
            @Override
            public void onSuccess(QDConversation conversation) {
                getWaitingDialog().dismissDialog();
                // The event is a plain string, so a receiver must match "changeBackground"
                // exactly.
                EventBus.getDefault().post("changeBackground");
                finish();
            }

            @Override
            public void onError(String error) {
                getWaitingDialog().dismissDialog();
                QDUtil.showToast(context, error);
            }
        });
    }
}
