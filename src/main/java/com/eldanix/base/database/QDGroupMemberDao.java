/*
 * Stores the members of every group in one table, with groupId and account as the pair passed to
 * saveAll. It reads them back per group in insertion order, filtered by role, account or keyword,
 * or as a count. Only role 2 is matched by the manager query.
 */
package com.eldanix.base.database;

import com.eldanix.base.bean.QDGroupMember;

import java.util.List;

/**
 * Members of groups, in the order they were stored. Roles: 0 member, 1 owner, 2 manager, 3 robot.
 */
public class QDGroupMemberDao {
    public static QDGroupMemberDao instance;

    public static final String TABLE = "qd_group_member";

    public static QDGroupMemberDao getInstance() {
        if (instance == null) {
            instance = new QDGroupMemberDao();
        }
        return instance;
    }

    public void insertMemberList(List<QDGroupMember> members) {
        QDDBHelper.saveAll(TABLE, members, "groupId", "account");
    }

    public void deleteMember(String groupId, String account) {
        QDDBHelper.delete(TABLE, "groupId=? AND account=?", groupId, account);
    }

    public void deleteMembersByGroupId(String groupId) {
        // Removes every member row of the group, while deleteMember removes a single account from
        // it.
        QDDBHelper.delete(TABLE, "groupId=?", groupId);
    }

    public List<QDGroupMember> getMembersByGroupId(String groupId) {
        // ORDER BY rowid keeps the members in the order they were inserted.
        return QDDBHelper.query(QDGroupMember.class, "SELECT * FROM " + TABLE + " WHERE groupId=? ORDER BY rowid", groupId);
    }

    public List<QDGroupMember> getManagerMembersByGroupId(String groupId) {
        // role=2 keeps only managers, so the owner (role 1) is not in this list.
        return QDDBHelper.query(QDGroupMember.class, "SELECT * FROM " + TABLE + " WHERE groupId=? AND role=2 ORDER BY rowid", groupId);
    }

    public List<QDGroupMember> getMembersByGroupIdWithoutRole(String groupId, int role) {
        // Excludes one role; with role 3 this returns members, owners and managers but no robots.
        return QDDBHelper.query(QDGroupMember.class, "SELECT * FROM " + TABLE + " WHERE groupId=? AND role<>? ORDER BY rowid",
                groupId, String.valueOf(role));
    }

    public QDGroupMember getMemberByGroupIdAndAccount(String groupId, String account) {
        return QDDBHelper.queryOne(QDGroupMember.class, "SELECT * FROM " + TABLE + " WHERE groupId=? AND account=?", groupId, account);
    }

    public int getMembersCountByGroupId(String groupId) {
        // Counts only the member rows stored in this table for the group.
        return QDDBHelper.count("SELECT COUNT(*) FROM " + TABLE + " WHERE groupId=?", groupId);
    }

    public List<QDGroupMember> searchMemberWithGroupId(String groupId, String keyword) {
        String like = "%" + keyword + "%";
        // The parentheses keep the three LIKE tests under the groupId condition. Without them, a
        // match on nickName or nameSp in any group would be returned.
        return QDDBHelper.query(QDGroupMember.class, "SELECT * FROM " + TABLE
                + " WHERE groupId=? AND (name LIKE ? OR nickName LIKE ? OR nameSp LIKE ?) ORDER BY rowid", groupId, like, like, like);
    }
}
