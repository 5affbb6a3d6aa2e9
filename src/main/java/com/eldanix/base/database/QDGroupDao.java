/*
 * Stores the groups in one table, with id as the column passed to save and saveAll. It reads back
 * one group by id or lists all of them, and deleteTable empties the table.
 */
package com.eldanix.base.database;

import com.eldanix.base.bean.QDGroup;

import java.util.List;

/**
 * The groups I belong to.
 */
public class QDGroupDao {
    public static QDGroupDao instance;

    public static final String TABLE = "qd_group";

    public static QDGroupDao getInstance() {
        if (instance == null) {
            instance = new QDGroupDao();
        }
        return instance;
    }

    public void insertGroup(QDGroup group) {
        QDDBHelper.save(TABLE, group, "id");
    }

    public void insertGroupList(List<QDGroup> groups) {
        QDDBHelper.saveAll(TABLE, groups, "id");
    }

    public void deleteGroupById(String id) {
        // Removes only the group row; its members are cleared separately through
        // QDGroupMemberDao.deleteMembersByGroupId.
        QDDBHelper.delete(TABLE, "id=?", id);
    }

    public void deleteTable() {
        QDDBHelper.delete(TABLE, null);
    }

    public QDGroup getGroupById(String id) {
        return QDDBHelper.queryOne(QDGroup.class, "SELECT * FROM " + TABLE + " WHERE id=?", id);
    }

    /** Groups of one type together (the list puts a title before each type), by name. */
    public List<QDGroup> getJoinedGroupList() {
        return QDDBHelper.query(QDGroup.class, "SELECT * FROM " + TABLE + " ORDER BY type, name");
    }
}
