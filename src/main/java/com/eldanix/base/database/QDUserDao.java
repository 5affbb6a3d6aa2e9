/*
 * Saves and reads user profiles in the qd_user table, keyed by the id column.
 */
package com.eldanix.base.database;

import com.eldanix.base.bean.QDUser;

/**
 * User profiles fetched from the server, keyed by id.
 */
public class QDUserDao {
    public static QDUserDao instance;

    public static final String TABLE = "qd_user";

    public static QDUserDao getInstance() {
        if (instance == null) {
            instance = new QDUserDao();
        }
        return instance;
    }

    public void insertUser(QDUser user) {
        // Uses id as the key field, which is the same column getUserById queries by.
        QDDBHelper.save(TABLE, user, "id");
    }

    public QDUser getUserById(String id) {
        return QDDBHelper.queryOne(QDUser.class, "SELECT * FROM " + TABLE + " WHERE id=?", id);
    }
}
