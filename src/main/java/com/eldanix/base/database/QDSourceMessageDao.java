/*
 * Stores the message quoted in each chat's input in the qd_source_message table, with chatId as
 * the key for saving, reading and deleting.
 */
package com.eldanix.base.database;

import com.eldanix.base.bean.QDSourceMessage;

/**
 * The message being quoted in a chat's input, one per chat.
 */
public class QDSourceMessageDao {
    public static QDSourceMessageDao instance;

    public static final String TABLE = "qd_source_message";

    /**
     * Builds the shared instance on the first call. The DAO has no fields of its own, so every
     * instance behaves the same.
     */
    public static QDSourceMessageDao getInstance() {
        if (instance == null) {
            instance = new QDSourceMessageDao();
        }
        return instance;
    }

    public void insertSourceMessage(QDSourceMessage message) {
        // Saving with chatId as the key field is what lets getSourceMessageById and
        // deleteSourceMessageById find the row again by chat.
        QDDBHelper.save(TABLE, message, "chatId");
    }

    public QDSourceMessage getSourceMessageById(String chatId) {
        return QDDBHelper.queryOne(QDSourceMessage.class, "SELECT * FROM " + TABLE + " WHERE chatId=?", chatId);
    }

    public void deleteSourceMessageById(String chatId) {
        QDDBHelper.delete(TABLE, "chatId=?", chatId);
    }
}
