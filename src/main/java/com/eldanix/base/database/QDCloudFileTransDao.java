package com.eldanix.base.database;

import com.eldanix.base.bean.QDCloudFileTrans;

import java.util.List;

/**
 * Cloud-drive transfers, keyed by md5. Direction 0 download, 1 upload; an upload is done at status 2.
 */
public class QDCloudFileTransDao {
    public static QDCloudFileTransDao instance;

    public static final String TABLE = "qd_cloud_trans";

    public static QDCloudFileTransDao getInstance() {
        if (instance == null)
            instance = new QDCloudFileTransDao();
        return instance;
    }

    public void insertTrans(QDCloudFileTrans trans) {
        QDDBHelper.save(TABLE, trans, "md5");
    }

    public QDCloudFileTrans getTransById(String md5) {
        return QDDBHelper.queryOne(QDCloudFileTrans.class, "SELECT * FROM " + TABLE + " WHERE md5=?", md5);
    }

    public void deleteTransByMd5(String md5) {
        QDDBHelper.delete(TABLE, "md5=?", md5);
    }

    public List<QDCloudFileTrans> getUploadingTrans() {
        return QDDBHelper.query(QDCloudFileTrans.class, "SELECT * FROM " + TABLE + " WHERE direction=1 AND status<>2 ORDER BY createTime DESC");
    }

    public List<QDCloudFileTrans> getUploadedTrans() {
        return QDDBHelper.query(QDCloudFileTrans.class, "SELECT * FROM " + TABLE + " WHERE direction=1 AND status=2 ORDER BY createTime DESC");
    }

    public void deleteAllUploadTrans() {
        QDDBHelper.delete(TABLE, "direction=1");
    }
}
