/*
 * Caches the attendance groups in qd_attendance. Each insert replaces the whole set, and the
 * groups are read back in rowid order, which is the order they were saved.
 */
package com.eldanix.base.database;

import com.eldanix.base.bean.QDAttendance;

import java.util.List;

/**
 * The attendance groups I belong to.
 */
public class QDAttendanceGroupDao {
    public static QDAttendanceGroupDao instance;

    public static final String TABLE = "qd_attendance";

    public static QDAttendanceGroupDao getInstance() {
        if (instance == null) {
            instance = new QDAttendanceGroupDao();
        }
        return instance;
    }

    /** Replaces all the stored groups. */
    public void insertAttendanceList(List<QDAttendance> list) {
        // Everything is deleted first, so an empty list leaves the table empty.
        QDDBHelper.delete(TABLE, null);
        QDDBHelper.saveAll(TABLE, list, "id");
    }

    public List<QDAttendance> getAttendanceList() {
        return QDDBHelper.query(QDAttendance.class, "SELECT * FROM " + TABLE + " ORDER BY rowid");
    }
}
