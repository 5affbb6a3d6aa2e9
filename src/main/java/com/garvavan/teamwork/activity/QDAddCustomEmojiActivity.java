package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;

import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.database.QDEmojiDao;
import com.eldanix.base.util.QDUtil;

import unnamed.PhotoHelper;

/**
 * Adds a custom sticker: one picture picked from the album is kept in the sticker table by its
 * local path (the chat uploads it when it is sent). Managing stickers is the sticker panel's
 * long-press menu.
 */
public class QDAddCustomEmojiActivity extends QDBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PhotoHelper.clearSelectedPhotos();
        Intent intent = new Intent(context, QDPhotosActivity.class);
        intent.putExtra("limit", 1);
        intent.putExtra("isOnlyImg", true);
        startActivityForResult(intent, 103);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String path = data != null ? data.getStringExtra("filePath") : null;
        if (path == null && PhotoHelper.selectedPhotos.size() > 0) {
            path = PhotoHelper.selectedPhotos.get(0).getPath();
        }
        if (resultCode == RESULT_OK && path != null) {
            QDMessage sticker = new QDMessage();
            sticker.setMsgId(QDUtil.newGuid());
            sticker.setType("image");
            sticker.setFilePath(path);
            sticker.setFileInfo("");
            QDEmojiDao.getInstance().insertEmoji(sticker);
            setResult(RESULT_OK);
        }
        finish();
    }
}
