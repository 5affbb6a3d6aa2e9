/*
 * Stores the sticker package list from the server in one table; a caller can replace the whole
 * list by calling clearTable and then insertEmotsList.
 */
package com.eldanix.base.database;

import com.eldanix.base.bean.QDEmots;

import java.util.List;

/**
 * The sticker packages from the server (their stickers are in QDEmotsPathDao).
 */
public class QDEmotsDao {
    public static QDEmotsDao instance;

    public static final String TABLE = "qd_emots";

    /**
     * Creates the shared instance on its first call and returns that same instance on every later
     * call.
     */
    public static QDEmotsDao getInstance() {
        if (instance == null) {
            instance = new QDEmotsDao();
        }
        return instance;
    }

    public void clearTable() {
        QDDBHelper.delete(TABLE, null);
    }

    public void insertEmotsList(List<QDEmots> list) {
        QDDBHelper.saveAll(TABLE, list, "id");
    }
}
