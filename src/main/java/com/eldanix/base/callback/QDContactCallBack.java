package com.eldanix.base.callback;

public interface QDContactCallBack {
    /**
     * The contacts changed.
     */
    void onRefresh();
}
