/*
 * Stores the rules of each punch, passing punchId and ruleIndex to saveAll, and returns one
 * punch's rules sorted by ruleIndex.
 */
package com.eldanix.base.database;

import com.eldanix.base.bean.QDPunchRule;

import java.util.List;

/**
 * The on/off rules of each punch, by ruleIndex.
 */
public class QDPunchRuleDao {
    public static QDPunchRuleDao instance;

    public static final String TABLE = "qd_punch_rule";

    public static QDPunchRuleDao getInstance() {
        if (instance == null) {
            instance = new QDPunchRuleDao();
        }
        return instance;
    }

    public void insertRuleList(List<QDPunchRule> rules) {
        QDDBHelper.saveAll(TABLE, rules, "punchId", "ruleIndex");
    }

    public List<QDPunchRule> getRuleListByPunchId(String punchId) {
        // Sorting by ruleIndex rather than rowid returns the rules in index order whatever order
        // they were saved in; for example, indexes 2, 0, 1 come back as 0, 1, 2.
        return QDDBHelper.query(QDPunchRule.class, "SELECT * FROM " + TABLE + " WHERE punchId=? ORDER BY ruleIndex", punchId);
    }
}
