/*
 * Stores conversation settings in qd_conversation, keyed by the (conversionId, conversionType)
 * pair, so saving one updates the row for that pair or inserts it.
 */
package com.eldanix.base.database;

import com.eldanix.base.bean.QDConversation;

import java.util.List;

/**
 * My settings per conversation (top, do-not-disturb, background) as the server keeps them.
 * Type 0 = single chat, 1 = group.
 */
public class QDConversationDao {
    public static QDConversationDao instance;

    public static final String TABLE = "qd_conversation";

    public static QDConversationDao getInstance() {
        if (instance == null) {
            instance = new QDConversationDao();
        }
        return instance;
    }

    public void insertConversation(QDConversation conversation) {
        QDDBHelper.save(TABLE, conversation, "conversionId", "conversionType");
    }

    public void insertConversationList(List<QDConversation> conversations) {
        // saveAll runs the saves in one transaction, so a failure partway through stores none of
        // the list.
        QDDBHelper.saveAll(TABLE, conversations, "conversionId", "conversionType");
    }

    public void deleteTable() {
        // A null where clause deletes every row.
        QDDBHelper.delete(TABLE, null);
    }

    public QDConversation getConversationByIdAndType(String id, int type) {
        // The type is bound as a string because rawQuery takes only String arguments; SQLite
        // converts it to a number when comparing it with the INTEGER column.
        return QDDBHelper.queryOne(QDConversation.class, "SELECT * FROM " + TABLE + " WHERE conversionId=? AND conversionType=?",
                id, String.valueOf(type));
    }
}
