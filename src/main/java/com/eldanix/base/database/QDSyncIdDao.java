/*
 * Reads and writes version strings of synchronised data in the qd_sync_id table. Each row is
 * identified by the pair of groupId and type, which insertSyncId uses as its key and
 * getSyncIdByIdAndType queries by.
 */
package com.eldanix.base.database;

import com.eldanix.base.bean.QDSyncId;

/**
 * Versions of synchronised data (e.g. "ID_FOR_EMOTS", type 1: the sticker packages).
 */
public class QDSyncIdDao {
    public static QDSyncIdDao instance;

    public static final String TABLE = "qd_sync_id";

    public static QDSyncIdDao getInstance() {
        if (instance == null) {
            instance = new QDSyncIdDao();
        }
        return instance;
    }

    /** The stored version, or null. */
    public String getSyncIdByIdAndType(String groupId, int type) {
        // The int type is passed as a String because every query argument here is text. For
        // example, type 1 becomes "1" for the second placeholder.
        QDSyncId syncId = QDDBHelper.queryOne(QDSyncId.class, "SELECT * FROM " + TABLE + " WHERE groupId=? AND type=?",
                groupId, String.valueOf(type));
        return syncId == null ? null : syncId.getSyncId();
    }

    public void insertSyncId(QDSyncId syncId) {
        // The key is both groupId and type, so one groupId can hold a separate version for each
        // type.
        QDDBHelper.save(TABLE, syncId, "groupId", "type");
    }
}
