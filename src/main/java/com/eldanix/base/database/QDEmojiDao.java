package com.eldanix.base.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.eldanix.base.bean.QDEmoji;
import com.eldanix.base.bean.QDMessage;

import java.util.List;

/**
 * My custom stickers, the last used (or moved to the front) first.
 */
public class QDEmojiDao {
    public static QDEmojiDao instance;

    public static final String TABLE = "qd_emoji";

    public static QDEmojiDao getInstance() {
        if (instance == null) {
            instance = new QDEmojiDao();
        }
        return instance;
    }

    /**
     * Keeps the sticker of an image or "emots" message: an image by its local path and file JSON, a
     * sticker of a package (type 2) by its content JSON {url, text}.
     */
    public void insertEmoji(QDMessage message) {
        QDEmoji emoji = new QDEmoji();
        emoji.setName(message.getMsgId());
        if ("emots".equalsIgnoreCase(message.getType())) {
            emoji.setType(2);
            emoji.setExtData(message.getContent());
        } else {
            emoji.setType(1);
            emoji.setPath(message.getFilePath());
            emoji.setExtData(message.getFileInfo());
        }
        ContentValues values = QDDBHelper.values(TABLE, emoji);
        values.put("time", System.currentTimeMillis());
        QDDBHelper.getDB().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<QDEmoji> getAllEmoji() {
        return QDDBHelper.query(QDEmoji.class, "SELECT * FROM " + TABLE + " ORDER BY time DESC");
    }

    public void deleteEmoji(String name) {
        QDDBHelper.delete(TABLE, "name=?", name);
    }

    public void updateEmojiTime(String name) {
        QDDBHelper.update(TABLE, "time", System.currentTimeMillis(), "name=?", name);
    }
}
