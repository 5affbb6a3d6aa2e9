package com.eldanix.base.database;

import com.eldanix.base.bean.QDSession;

import java.util.List;

/**
 * Conversation-list entries, keyed by chat id (a secret chat's is "secret_" + account). Types: 0 single,
 * 2 group, 3 app, 4 official account. Lists put the topped ones first, then the newest.
 */
public class QDSessionDao {
    public static QDSessionDao instance;

    public static final String TABLE = "qd_session";
    public static final String ORDER = " ORDER BY isTop DESC, createTime DESC";

    public static QDSessionDao getInstance() {
        if (instance == null) {
            instance = new QDSessionDao();
        }
        return instance;
    }

    public void insertSession(QDSession session) {
        QDDBHelper.save(TABLE, session, "id");
    }

    public QDSession getSessionById(String id) {
        return QDDBHelper.queryOne(QDSession.class, "SELECT * FROM " + TABLE + " WHERE id=?", id);
    }

    public List<QDSession> getSessionByType(int type) {
        return QDDBHelper.query(QDSession.class, "SELECT * FROM " + TABLE + " WHERE type=?" + ORDER, String.valueOf(type));
    }

    /** The sessions of apps and official accounts. */
    public List<QDSession> getAppSessionList() {
        return QDDBHelper.query(QDSession.class, "SELECT * FROM " + TABLE + " WHERE type IN (3, 4)" + ORDER);
    }

    /** Every session, for the conversation list. */
    public List<QDSession> getSessionList() {
        return QDDBHelper.query(QDSession.class, "SELECT * FROM " + TABLE + ORDER);
    }

    public void updateSessionIcon(String id, String icon) {
        QDDBHelper.update(TABLE, "icon", icon, "id=?", id);
    }

    /** Sets the unread count. */
    public void updateSessionPoint(String id, int point) {
        QDDBHelper.update(TABLE, "point", point, "id=?", id);
    }

    public void updateSessionSubject(String id, String subject) {
        QDDBHelper.update(TABLE, "subject", subject, "id=?", id);
    }

    public void updateSessionNameById(String id, String name) {
        QDDBHelper.update(TABLE, "name", name, "id=?", id);
    }

    public void updateSessionIsTop(String id, int isTop) {
        QDDBHelper.update(TABLE, "isTop", isTop, "id=?", id);
    }

    public void updateSessionIsMute(String id, int isMute) {
        QDDBHelper.update(TABLE, "isMute", isMute, "id=?", id);
    }

    /** Ends the "draft" mark set when a chat is left with unsent text. */
    public void clearSessionMsgType(String id) {
        QDDBHelper.update(TABLE, "msgType", "", "id=?", id);
    }

    public void deleteSessionById(String id) {
        QDDBHelper.delete(TABLE, "id=?", id);
    }

    public void deleteTable() {
        QDDBHelper.delete(TABLE, null);
    }
}
