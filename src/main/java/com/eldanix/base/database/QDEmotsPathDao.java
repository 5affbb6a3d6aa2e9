/*
 * Keeps the stickers of every package in one table and reads back those of a single package in the
 * order their rows were stored.
 */
package com.eldanix.base.database;

import com.eldanix.base.bean.QDEmotsPath;

import java.util.List;

/**
 * The stickers of the packages, in the server's order.
 */
public class QDEmotsPathDao {
    public static QDEmotsPathDao instance;

    public static final String TABLE = "qd_emots_path";

    public static QDEmotsPathDao getInstance() {
        if (instance == null) {
            instance = new QDEmotsPathDao();
        }
        return instance;
    }

    public void clearTable() {
        QDDBHelper.delete(TABLE, null);
    }

    public void insertEmotsPathList(List<QDEmotsPath> list) {
        // Passes parentId and text as the column names for QDDBHelper.saveAll, a pair of columns
        // rather than the single id used for packages.
        QDDBHelper.saveAll(TABLE, list, "parentId", "text");
    }

    public List<QDEmotsPath> getPathListByParentId(String parentId) {
        // ORDER BY rowid returns the package's stickers in insertion order, which follows the
        // order of the list given to insertEmotsPathList.
        return QDDBHelper.query(QDEmotsPath.class, "SELECT * FROM " + TABLE + " WHERE parentId=? ORDER BY rowid", parentId);
    }
}
