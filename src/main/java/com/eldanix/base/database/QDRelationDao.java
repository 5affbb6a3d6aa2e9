package com.eldanix.base.database;

import com.eldanix.base.bean.QDRelation;

import java.util.List;

/**
 * The org chart: the children (departments, then people) of a company or department (parentId).
 */
public class QDRelationDao {
    public static QDRelationDao instance;

    public static final String TABLE = "qd_relation";

    public static QDRelationDao getInstance() {
        if (instance == null) {
            instance = new QDRelationDao();
        }
        return instance;
    }

    /** Replaces the stored children of parentId. */
    public void insertRelationList(String parentId, List<QDRelation> relations) {
        QDDBHelper.delete(TABLE, "parentId=?", parentId);
        QDDBHelper.saveAll(TABLE, relations, "parentId", "childId");
    }

    public List<QDRelation> getRelationByCompanyId(String companyId) {
        return getRelationByDeptId(companyId);
    }

    public List<QDRelation> getRelationByDeptId(String deptId) {
        return QDDBHelper.query(QDRelation.class, "SELECT * FROM " + TABLE + " WHERE parentId=? ORDER BY type, rowid", deptId);
    }
}
