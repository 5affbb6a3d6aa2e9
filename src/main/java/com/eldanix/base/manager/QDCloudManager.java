/*
 * Wraps each cloud drive endpoint of QDCloudService in a method that passes the Retrofit call to
 * QDHttpUtil.request, naming the type the data is parsed into: JsonObject or JsonArray for reads,
 * null where only success matters. The static service is built lazily by getInstance from
 * QDHttpUtil's Retrofit, and reset clears it along with the instance. Answers reach the callbacks
 * on the main thread. mergeChunkFile is the one method that does more than pass the answer on: it
 * updates the transfer record through QDCloudFileManager before telling its caller.
 */
package com.eldanix.base.manager;

import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.http.QDCloudFileManager;
import com.eldanix.base.http.QDHttpUtil;
import com.eldanix.base.http.service.QDCloudService;

import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Cloud drive calls (folders, files, recent files), built like QDSelfManager. Uploads and
 * downloads go through QDCloudFileManager.
 */
public class QDCloudManager {
    /**
     * Static and shared by every call; it is null until getInstance runs, and null again after
     * reset.
     */
    public static QDCloudService service;
    public static QDCloudManager manager;

    /**
     * The Retrofit must exist before create can use it, so init runs first when QDHttpUtil has
     * none yet.
     */
    public static QDCloudManager getInstance() {
        if (manager == null) {
            manager = new QDCloudManager();
        }
        if (QDHttpUtil.getInstance().getRetrofit() == null) {
            QDHttpUtil.getInstance().init();
        }
        if (service == null) {
            service = QDHttpUtil.getInstance().getRetrofit().create(QDCloudService.class);
        }
        return manager;
    }

    /**
     * The methods read the static service, so after reset they must be reached through getInstance
     * again, which builds the service from whatever Retrofit QDHttpUtil then holds.
     */
    public void reset() {
        service = null;
        manager = null;
    }

    /**
     * data: {"root":{...},"folders":[...],"files":[...]} of the personal drive's root.
     */
    public void getPersonCloud(QDResultCallBack callBack) {
        QDHttpUtil.request(service.getPersonCloud(), JsonObject.class, callBack);
    }

    /**
     * Unlike the personal drive, data arrives as an array and is handed over as a JsonArray.
     */
    public void getCompanyCloud(QDResultCallBack callBack) {
        QDHttpUtil.request(service.getCompanyCloud(), JsonArray.class, callBack);
    }

    /**
     * data: {"folders":[...],"files":[...]} of folderId (the root when empty).
     */
    public void getFolderList(String rootId, String folderId, int isFile, QDResultCallBack callBack) {
        QDHttpUtil.request(service.getFolder(rootId, folderId, isFile), JsonObject.class, callBack);
    }

    /**
     * On status 1 the new folder's record is handed over as a JsonObject.
     */
    public void createFolder(String rootId, String pid, String name, QDResultCallBack callBack) {
        QDHttpUtil.request(service.createFolder(rootId, pid, name), JsonObject.class, callBack);
    }

    /**
     * A null type means success hands over true, so only the status is checked.
     */
    public void renameFolder(String id, String name, QDResultCallBack callBack) {
        QDHttpUtil.request(service.renameFolder(id, name), null, callBack);
    }

    public void renameFile(String id, String name, QDResultCallBack callBack) {
        QDHttpUtil.request(service.renameFile(id, name), null, callBack);
    }

    public void deleteFolder(String id, QDResultCallBack callBack) {
        QDHttpUtil.request(service.deleteFolder(id), null, callBack);
    }

    public void deleteFile(String id, QDResultCallBack callBack) {
        QDHttpUtil.request(service.deleteFile(id), null, callBack);
    }

    public void searchCloudFile(String key, QDResultCallBack callBack) {
        QDHttpUtil.request(service.searchCloudFile(key), JsonArray.class, callBack);
    }

    public void getRecentFileList(String key, int page, int pageSize, QDResultCallBack callBack) {
        QDHttpUtil.request(service.getRecentFileList(key, page, pageSize), JsonArray.class, callBack);
    }

    /**
     * Puts the file at the top of the recent files; nobody is told.
     */
    public void addRecentFile(String fileId, String rootId, String folderId) {
        // With a null callback, request returns before reading the answer, so neither success nor
        // a server error reaches anyone.
        QDHttpUtil.request(service.addFileRecent(fileId, rootId, folderId), null, null);
    }

    /**
     * Succeeds with the file's record when the server already holds a file of that md5.
     */
    public void checkFileIsInRemote(Map<String, String> params, QDResultCallBack callBack) {
        QDHttpUtil.request(service.checkFileIsInRemote(params), JsonObject.class, callBack);
    }

    public void saveToCloud(String rootId, String folderId, String name, long size, String url, QDResultCallBack callBack) {
        QDHttpUtil.request(service.saveToCloud(rootId, folderId, name, size, url), null, callBack);
    }

    /**
     * Joins the chunks sent by QDCloudFileManager.uploadChunkFile into the file; its transfer row
     * is then marked done.
     */
    public void mergeChunkFile(String rootId, String folderId, String name, final String md5, long size, final QDResultCallBack callBack) {
        // The wrapper is never null, so request always reaches it; callBack itself must be
        // non-null, because the wrapper calls it without a check.
        QDHttpUtil.request(service.mergeChunk(rootId, folderId, name, md5, size), JsonObject.class, new QDResultCallBack() {
            @Override
            public void onSuccess(Object data) {
                // This runs before the caller is told, so the transfer row is already updated when
                // onSuccess fires; on error the row is left as it was.
                QDCloudFileManager.updateTrans(md5, 0, 2);
                callBack.onSuccess(data);
            }

            @Override
            public void onError(String error) {
                callBack.onError(error);
            }
        });
    }

    /**
     * params: file_id, root_id, name and users (a JSON array of user ids).
     */
    public void shareFile(Map<String, Object> params, QDResultCallBack callBack) {
        QDHttpUtil.request(service.shareFile(params), null, callBack);
    }

    /**
     * On status 1, data is a page of shares handed over as a JsonArray.
     */
    public void getShareList(int flag, int status, int page, int pageSize, QDResultCallBack callBack) {
        QDHttpUtil.request(service.getShareList(flag, status, page, pageSize), JsonArray.class, callBack);
    }

    public void cancelShare(String id, QDResultCallBack callBack) {
        QDHttpUtil.request(service.cancelShare(id), null, callBack);
    }
}
