/*
 * Keeps friend requests and group-join requests in qd_apply. That table has no primary key, so
 * insertApply deletes the earlier request itself before saving. Friend requests are matched by id
 * with a type other than 1; group requests are matched by id, targetId and type 1, so the same
 * user may have one pending request per group.
 */
package com.eldanix.base.database;

import com.eldanix.base.bean.QDApply;

import java.util.List;

/**
 * Friend requests and group join requests (type 1, targetId = the group), newest first.
 */
public class QDApplyDao {
    public static QDApplyDao instance;

    public static final String TABLE = "qd_apply";

    public static QDApplyDao getInstance() {
        if (instance == null) {
            instance = new QDApplyDao();
        }
        return instance;
    }

    /** A request made again replaces the earlier one and is unread again. */
    public void insertApply(QDApply apply) {
        // After the delete, save finds no row to update and inserts a new one, so isRead takes its
        // column default 0 unless the bean supplies it.
        if (apply.getType() == 1) {
            removeGroupApply(apply.getId(), apply.getTargetId());
        } else {
            removeFriendApply(apply.getId());
        }
        QDDBHelper.save(TABLE, apply, "id", "type", "targetId");
    }

    public List<QDApply> getAllApply() {
        return QDDBHelper.query(QDApply.class, "SELECT * FROM " + TABLE + " ORDER BY createTime DESC");
    }

    /**
     * Counts the rows with isRead=0, that is, requests stored since setApplyRead last ran.
     */
    public int getUnreadApplyCount() {
        return QDDBHelper.count("SELECT COUNT(*) FROM " + TABLE + " WHERE isRead=0");
    }

    public void setApplyRead() {
        // A null where clause marks every request read.
        QDDBHelper.update(TABLE, "isRead", 1, null);
    }

    public void removeFriendApply(String id) {
        QDDBHelper.delete(TABLE, "id=? AND type<>1", id);
    }

    public void removeGroupApply(String id, String groupId) {
        QDDBHelper.delete(TABLE, "id=? AND targetId=? AND type=1", id, groupId);
    }

    public void setFriendApplyStatus(String id, int status) {
        QDDBHelper.update(TABLE, "status", status, "id=? AND type<>1", id);
    }

    public void setGroupApplyStatus(String id, String groupId, int status) {
        QDDBHelper.update(TABLE, "status", status, "id=? AND targetId=? AND type=1", id, groupId);
    }
}
