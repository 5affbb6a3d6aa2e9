/*
 * Stores the friend list in one table. It serves lookups by account, the full list sorted by
 * nameSp, and keyword search. The save and delete calls name account as the column that picks out
 * a friend.
 */
package com.eldanix.base.database;

import com.eldanix.base.bean.QDFriend;

import java.util.List;

/**
 * My friends (contacts), keyed by account.
 */
public class QDFriendDao {
    public static QDFriendDao instance;

    public static final String TABLE = "qd_friend";

    public static QDFriendDao getInstance() {
        if (instance == null) {
            instance = new QDFriendDao();
        }
        return instance;
    }

    public void insertFriend(QDFriend friend) {
        QDDBHelper.save(TABLE, friend, "account");
    }

    public void insertFriendList(List<QDFriend> friends) {
        QDDBHelper.saveAll(TABLE, friends, "account");
    }

    public void deleteFriendByAccount(String account) {
        QDDBHelper.delete(TABLE, "account=?", account);
    }

    public void deleteTable() {
        QDDBHelper.delete(TABLE, null);
    }

    public List<QDFriend> getAllFriends() {
        // Sorting is on nameSp rather than on name, so friends are ordered by that column.
        return QDDBHelper.query(QDFriend.class, "SELECT * FROM " + TABLE + " ORDER BY nameSp");
    }

    public QDFriend getFriendByAccount(String account) {
        return QDDBHelper.queryOne(QDFriend.class, "SELECT * FROM " + TABLE + " WHERE account=?", account);
    }

    public List<QDFriend> searchFriend(String keyword) {
        // The keyword is wrapped in %, so LIKE matches it anywhere in a column, and any % or _ in
        // the keyword also act as wildcards. An empty keyword matches each row where one of the
        // three columns is not null.
        String like = "%" + keyword + "%";
        return QDDBHelper.query(QDFriend.class, "SELECT * FROM " + TABLE
                + " WHERE name LIKE ? OR nickName LIKE ? OR nameSp LIKE ? ORDER BY nameSp", like, like, like);
    }
}
