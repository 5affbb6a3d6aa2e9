package com.eldanix.base.database;

import android.content.ContentValues;

import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.model.QDLoginInfo;

import java.util.List;

/**
 * Chat messages. Times are createTime values (µs). Lists shown on opening a chat come oldest first;
 * pages loaded "before" a time come newest first, as the chat adapter prepends them one by one.
 */
public class QDMessageDao {
    public static QDMessageDao instance;

    public static final String TABLE = "qd_message";
    /** A one-to-one chat with an account (two arguments: the account twice). */
    public static final String SINGLE = "ctype=0 AND (senderAccount=? OR receiverAccount=?)";
    /** The chat with my own other device (two arguments: my id twice). */
    public static final String SELF = "ctype=0 AND senderAccount=? AND receiverAccount=?";
    public static final String SECRET = "ctype=4 AND (senderAccount=? OR receiverAccount=?)";
    public static final String GROUP = "ctype=1 AND groupId=?";
    /** Group notices arrive as notify messages; their read state is kept apart from the other messages. */
    public static final String NOTICE = "type='notify' AND IFNULL(extData, '')='group_createnotice'";
    public static final int PAGE = 20;

    public static QDMessageDao getInstance() {
        if (instance == null) {
            instance = new QDMessageDao();
        }
        return instance;
    }

    public static String self() {
        return QDLoginInfo.getInstance().getUserId();
    }

    public void insertMessage(QDMessage message) {
        QDDBHelper.save(TABLE, message, "msgId");
    }

    public void updateMessage(QDMessage message) {
        QDDBHelper.save(TABLE, message, "msgId");
    }

    public void deleteMessageByMsgId(String msgId) {
        QDDBHelper.delete(TABLE, "msgId=?", msgId);
    }

    public void deleteMessageByMsgIdList(List<String> msgIds) {
        for (String msgId : msgIds) {
            deleteMessageByMsgId(msgId);
        }
    }

    public void deleteMessageByGroupId(String groupId) {
        QDDBHelper.delete(TABLE, "groupId=?", groupId);
    }

    /**
     * Removes secret messages 30 s after they were read, by the same rule as the chat adapter's
     * countdown: extData1 is the read time in ms × 1000; a sent message without it counts from its
     * server time.
     */
    public void deleteMessageTimeOut() {
        long limit = System.currentTimeMillis() - 30000;
        QDDBHelper.getDB().execSQL("DELETE FROM " + TABLE + " WHERE ctype=4 AND ((direction=0 AND status=3"
                        + " AND (CASE WHEN CAST(extData1 AS INTEGER) > 0 THEN CAST(extData1 AS INTEGER) / 1000"
                        + " ELSE createTime / 1000 - ? END) <= ?)"
                        + " OR (direction=1 AND isRead=1 AND IFNULL(CAST(extData1 AS INTEGER), 0) / 1000 <= ?))",
                new Object[]{QDLoginInfo.getInstance().getOffsetTime(), limit, limit});
    }

    public void deleteTable() {
        QDDBHelper.delete(TABLE, null);
    }

    public void setMessageReadByAccount(String account) {
        QDDBHelper.update(TABLE, "isRead", 1, "ctype=0 AND senderAccount=? AND isRead=0", account);
    }

    public void setMessageReadByGroupId(String groupId) {
        QDDBHelper.update(TABLE, "isRead", 1, GROUP + " AND isRead=0 AND NOT (" + NOTICE + ")", groupId);
    }

    public void setNoticeMessageReadByGroupId(String groupId) {
        QDDBHelper.update(TABLE, "isRead", 1, "groupId=? AND " + NOTICE, groupId);
    }

    /** The read time starts the 30 s countdown of the secret messages. */
    public void setSecretMessageReadByAccount(String account) {
        ContentValues values = new ContentValues();
        values.put("isRead", 1);
        values.put("extData1", String.valueOf(System.currentTimeMillis() * 1000));
        QDDBHelper.getDB().update(TABLE, values, "ctype=4 AND senderAccount=? AND isRead=0", new String[]{account});
    }

    public QDMessage getMessageByMsgId(String msgId) {
        return QDDBHelper.queryOne(QDMessage.class, "SELECT * FROM " + TABLE + " WHERE msgId=?", msgId);
    }

    /** The newest page of a chat, oldest first. */
    public List<QDMessage> latest(String where, String... args) {
        return QDDBHelper.query(QDMessage.class, "SELECT * FROM (SELECT * FROM " + TABLE + " WHERE " + where
                + " ORDER BY createTime DESC LIMIT " + PAGE + ") ORDER BY createTime", args);
    }

    /** Up to count messages older than time, newest first. */
    public List<QDMessage> before(String where, long time, int count, String... args) {
        return QDDBHelper.query(QDMessage.class, "SELECT * FROM " + TABLE + " WHERE " + where
                + " AND createTime<? ORDER BY createTime DESC LIMIT ?", concat(args, String.valueOf(time), String.valueOf(count)));
    }

    /** Up to count messages from time on (count -1 = all), oldest first. */
    public List<QDMessage> after(String where, long time, int count, String... args) {
        return QDDBHelper.query(QDMessage.class, "SELECT * FROM " + TABLE + " WHERE " + where
                + " AND createTime>=? ORDER BY createTime LIMIT ?", concat(args, String.valueOf(time), String.valueOf(count)));
    }

    public static String[] concat(String[] args, String... more) {
        String[] all = new String[args.length + more.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        return all;
    }

    public List<QDMessage> getMessagesByAccount(String account) {
        return latest(SINGLE, account, account);
    }

    public List<QDMessage> getMessagesByGroupId(String groupId) {
        return latest(GROUP, groupId);
    }

    public List<QDMessage> getSecretMessagesByAccount(String account) {
        return latest(SECRET, account, account);
    }

    public List<QDMessage> getMessageBySelfPc() {
        return latest(SELF, self(), self());
    }

    public List<QDMessage> getImageMessageByAccount(String account) {
        return QDDBHelper.query(QDMessage.class, "SELECT * FROM " + TABLE + " WHERE " + SINGLE
                + " AND type='image' ORDER BY createTime", account, account);
    }

    public List<QDMessage> getImageMessageByGroupId(String groupId) {
        return QDDBHelper.query(QDMessage.class, "SELECT * FROM " + TABLE + " WHERE " + GROUP
                + " AND type='image' ORDER BY createTime", groupId);
    }

    /** The file messages of all chats, newest first. */
    public List<QDMessage> getFileMessageListIn() {
        return QDDBHelper.query(QDMessage.class, "SELECT * FROM " + TABLE + " WHERE type='file' ORDER BY createTime DESC");
    }

    public List<QDMessage> loadMoreMessageWithAccountBeforeTime(String account, long time) {
        return before(SINGLE, time, PAGE, account, account);
    }

    public List<QDMessage> loadMoreMessageWithAccountBeforeTime(String account, long time, int count) {
        return before(SINGLE, time, count, account, account);
    }

    public List<QDMessage> loadMoreMessageWithAccountAfterTime(String account, long time, int count) {
        return after(SINGLE, time, count, account, account);
    }

    public List<QDMessage> loadMoreMessageWithGroupIdBeforeTime(String groupId, long time) {
        return before(GROUP, time, PAGE, groupId);
    }

    public List<QDMessage> loadMoreMessageWithGroupIdBeforeTime(String groupId, long time, int count) {
        return before(GROUP, time, count, groupId);
    }

    public List<QDMessage> loadMoreMessageWithGroupIdAfterTime(String groupId, long time, int count) {
        return after(GROUP, time, count, groupId);
    }

    public List<QDMessage> loadMoreMessageWithSelfBeforeTime(long time) {
        return before(SELF, time, PAGE, self(), self());
    }

    public List<QDMessage> loadMoreSecretMessageWithAccountBeforeTime(String account, long time) {
        return before(SECRET, time, PAGE, account, account);
    }

    /** Messages from begin (included) to end, newest first. */
    public List<QDMessage> loadGroupMessageWithBtAndEt(String groupId, long begin, long end) {
        return before(GROUP + " AND createTime>=?", end, -1, groupId, String.valueOf(begin));
    }

    public List<QDMessage> loadPersonMessageWithBtAndEt(String account, long begin, long end) {
        return before(SINGLE + " AND createTime>=?", end, -1, account, account, String.valueOf(begin));
    }

    public QDMessage getLastNoticeMessageByGroupId(String groupId) {
        return QDDBHelper.queryOne(QDMessage.class, "SELECT * FROM " + TABLE + " WHERE groupId=? AND " + NOTICE
                + " ORDER BY createTime DESC LIMIT 1", groupId);
    }

    public QDMessage getUnreadNoticeMessageByGroupId(String groupId) {
        return QDDBHelper.queryOne(QDMessage.class, "SELECT * FROM " + TABLE + " WHERE groupId=? AND " + NOTICE
                + " AND isRead=0 ORDER BY createTime DESC LIMIT 1", groupId);
    }

    public QDMessage getLastUnreadAtSelfMessageByGroupId(String groupId) {
        return QDDBHelper.queryOne(QDMessage.class, "SELECT * FROM " + TABLE + " WHERE " + GROUP
                + " AND isAtSelf=1 AND isRead=0 ORDER BY createTime DESC LIMIT 1", groupId);
    }

    /**
     * One row per group with matches: its newest match, extData1 holding the number of matches
     * (the later columns of the same name override the row's own).
     */
    public List<QDMessage> searchGroupMessage(String keyword) {
        return QDDBHelper.query(QDMessage.class, "SELECT *, MAX(createTime) AS createTime, COUNT(*) AS extData1 FROM "
                + TABLE + " WHERE ctype=1 AND text LIKE ? GROUP BY groupId ORDER BY createTime DESC", "%" + keyword + "%");
    }

    /** One row per one-to-one chat with matches, as in searchGroupMessage. */
    public List<QDMessage> searchMessageBySelfAccount(String keyword) {
        return QDDBHelper.query(QDMessage.class, "SELECT *, MAX(createTime) AS createTime, COUNT(*) AS extData1 FROM "
                        + TABLE + " WHERE ctype=0 AND text LIKE ?"
                        + " GROUP BY CASE WHEN senderAccount=? THEN receiverAccount ELSE senderAccount END ORDER BY createTime DESC",
                "%" + keyword + "%", self());
    }

    public List<QDMessage> searchMessageWithAccount(String account, String keyword) {
        return QDDBHelper.query(QDMessage.class, "SELECT * FROM " + TABLE + " WHERE " + SINGLE
                + " AND text LIKE ? ORDER BY createTime DESC", account, account, "%" + keyword + "%");
    }

    public List<QDMessage> searchMessageWithGroupId(String groupId, String keyword) {
        return QDDBHelper.query(QDMessage.class, "SELECT * FROM " + TABLE + " WHERE " + GROUP
                + " AND text LIKE ? ORDER BY createTime DESC", groupId, "%" + keyword + "%");
    }
}
