package com.eldanix.base.callback;

/**
 * Upload progress and result; id is the message id, cid or file path of the upload.
 */
public interface QDFileCallBack<T> {
    void onUploadSuccess(T result);

    void onUploadFailed(String error);

    void onUploading(String id, int progress);
}
