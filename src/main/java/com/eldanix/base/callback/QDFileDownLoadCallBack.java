/*
 * Reports a download's progress and its outcome: the saved path or an error text.
 */
package com.eldanix.base.callback;

public interface QDFileDownLoadCallBack {
    void onDownLoadSuccess(String path);

    void onDownLoadFailed(String error);

    void onDownLoading(int progress);
}
