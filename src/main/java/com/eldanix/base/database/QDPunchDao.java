/*
 * Stores each attendance group's punch configuration, saved by the id column and read back by
 * groupId.
 */
package com.eldanix.base.database;

import com.eldanix.base.bean.QDPunch;

/**
 * The punch (clock-in) configuration of each attendance group.
 */
public class QDPunchDao {
    public static QDPunchDao instance;

    public static final String TABLE = "qd_punch";

    public static QDPunchDao getInstance() {
        if (instance == null) {
            instance = new QDPunchDao();
        }
        return instance;
    }

    public void insertPunch(QDPunch punch) {
        QDDBHelper.save(TABLE, punch, "id");
    }

    public QDPunch getPunchByGroupId(String groupId) {
        // Looks up by groupId while saves pass id, so the row returned relies on only one row
        // holding that groupId.
        return QDDBHelper.queryOne(QDPunch.class, "SELECT * FROM " + TABLE + " WHERE groupId=?", groupId);
    }
}
