package com.eldanix.base.callback;

/**
 * Result of an SDK call. IM calls may answer off the UI thread; HTTP managers answer on it.
 */
public interface QDResultCallBack<T> {
    void onSuccess(T data);

    void onError(String error);
}
