package com.eldanix.base.database;

import com.eldanix.base.bean.QDCloudFileTrans;

import java.util.List;

/**
 * Cloud-drive transfers, keyed by md5 and direction (0 download, 1 upload), so a file's upload and download both
 * stay; a transfer is done at status 2.
 */
public class QDCloudFileTransDao {
    public static QDCloudFileTransDao instance;

    public static final String TABLE = "qd_cloud_trans";

    public static QDCloudFileTransDao getInstance() {
        if (instance == null) {
            instance = new QDCloudFileTransDao();
        }
        return instance;
    }

    public void insertTrans(QDCloudFileTrans trans) {
        QDDBHelper.save(TABLE, trans, "md5", "direction");
    }

    /**
     * The upload of md5, whose path is the local file it was sent from (a download's copy is found under
     * StoragePaths.CLOUD_PATH).
     */
    public QDCloudFileTrans getTransById(String md5) {
        return getTrans(md5, 1);
    }

    public QDCloudFileTrans getTrans(String md5, int direction) {
        return QDDBHelper.queryOne(QDCloudFileTrans.class, "SELECT * FROM " + TABLE + " WHERE md5=? AND direction=?", md5, String.valueOf(direction));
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

    public List<QDCloudFileTrans> getDownloadTrans() {
        return QDDBHelper.query(QDCloudFileTrans.class, "SELECT * FROM " + TABLE + " WHERE direction=0 ORDER BY createTime DESC");
    }

    public void deleteAllUploadTrans() {
        QDDBHelper.delete(TABLE, "direction=1");
    }
}
