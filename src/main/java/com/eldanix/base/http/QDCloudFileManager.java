package com.eldanix.base.http;

import com.eldanix.base.bean.QDCloudFileTrans;
import com.eldanix.base.callback.QDFileCallBack;
import com.eldanix.base.callback.QDFileDownLoadCallBack;
import com.eldanix.base.database.QDCloudFileTransDao;
import com.eldanix.base.http.service.QDFileService;

import java.io.File;

import com.google.gson.JsonObject;

import okhttp3.MultipartBody;

/**
 * Cloud drive uploads (whole, or in 1 MiB chunks numbered from 1 that QDCloudManager.mergeChunkFile
 * joins) and resumable downloads. Progress is reported under the file's md5; the upload row of
 * the md5 keeps the last chunk sent and gets status 2 when the upload is done, the download row
 * the saved path and status 2 when the download is done.
 */
public class QDCloudFileManager {
    public static final long CHUNK = 1048576L;
    public static QDFileService service;
    public static QDCloudFileManager manager;

    public static QDCloudFileManager getInstance() {
        if (manager == null) {
            manager = new QDCloudFileManager();
        }
        if (QDHttpUtil.getInstance().getRetrofit() == null) {
            QDHttpUtil.getInstance().init();
        }
        if (service == null) {
            service = QDHttpUtil.getInstance().getRetrofit().create(QDFileService.class);
        }
        return manager;
    }

    public void reset() {
        service = null;
        manager = null;
    }

    /**
     * Succeeds with the new file's record.
     */
    public void uploadFile(String rootId, String folderId, final String md5, File file, final QDFileCallBack callBack) {
        QDFileManager.upload(md5, service.uploadCloudFile(rootId, QDFileManager.filePart("file", file, md5, 0, file.length()),
                form("name", file.getName()), form("folder_id", folderId), form("md5", md5)), JsonObject.class, new QDFileCallBack() {
            @Override
            public void onUploadSuccess(Object result) {
                updateTrans(md5, 0, 2);
                callBack.onUploadSuccess(result);
            }

            @Override
            public void onUploadFailed(String error) {
                callBack.onUploadFailed(error);
            }

            @Override
            public void onUploading(String id, int progress) {
                callBack.onUploading(id, progress);
            }
        });
    }

    /**
     * Sends the chunks of file from index to the last, one after another, then succeeds; the
     * caller merges them.
     */
    public void uploadChunkFile(final String md5, final String rootId, final File file, final int index, final QDFileCallBack callBack) {
        final long offset = (index - 1) * CHUNK;
        if (offset >= file.length()) {
            callBack.onUploadSuccess(null);
            return;
        }
        int count = (int) ((file.length() + CHUNK - 1) / CHUNK);
        QDFileManager.uploadCallBacks.put(md5, callBack);
        QDHttpUtil.subscribe(service.uploadChunkFile(rootId, QDFileManager.filePart("file", file, md5, offset, Math.min(CHUNK, file.length() - offset)),
                form("md5", md5), form("chunk_index", String.valueOf(index)), form("chunk_count", String.valueOf(count)), form("name", file.getName())), new QDBaseObserver<QDBaseEntity>() {
            @Override
            public void onHandleSuccess(QDBaseEntity resultData) {
                if (resultData.getStatus() != 1) {
                    onHandleError(resultData.getMsg());
                    return;
                }
                updateTrans(md5, index, 0);
                QDFileManager.uploadCallBacks.remove(md5);
                uploadChunkFile(md5, rootId, file, index + 1, callBack);
            }

            @Override
            public void onHandleError(String msg) {
                QDFileManager.uploadCallBacks.remove(md5);
                callBack.onUploadFailed(msg);
            }
        });
    }

    /**
     * Downloads url to savePath, asking only for the bytes after the readLength already saved;
     * progress is the share of size. A failed download keeps its part for the next attempt.
     */
    public void downloadFile(final String md5, String savePath, String url, long size, long readLength, final QDFileDownLoadCallBack callBack) {
        QDFileManager.download(url, service.download("bytes=" + readLength + "-", url), new File(savePath), readLength, size, true, new QDFileDownLoadCallBack() {
            @Override
            public void onDownLoadSuccess(String filePath) {
                QDCloudFileTrans trans = QDCloudFileTransDao.getInstance().getTrans(md5, 0);
                if (trans != null) {
                    trans.setFilePath(filePath);
                    trans.setStatus(2);
                    QDCloudFileTransDao.getInstance().insertTrans(trans);
                }
                callBack.onDownLoadSuccess(filePath);
            }

            @Override
            public void onDownLoadFailed(String error) {
                callBack.onDownLoadFailed(error);
            }

            @Override
            public void onDownLoading(int progress) {
                callBack.onDownLoading(progress);
            }
        });
    }

    public static void updateTrans(String md5, int chunk, int status) {
        QDCloudFileTrans trans = QDCloudFileTransDao.getInstance().getTransById(md5);
        if (trans != null) {
            trans.setChunk(chunk);
            trans.setStatus(status);
            QDCloudFileTransDao.getInstance().insertTrans(trans);
        }
    }

    public static MultipartBody.Part form(String name, String value) {
        return MultipartBody.Part.createFormData(name, value == null ? "" : value);
    }
}
