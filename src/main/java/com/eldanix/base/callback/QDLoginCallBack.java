/*
 * Login lifecycle: success or a coded failure, a lost connection, named loading stages, and
 * completion.
 */
package com.eldanix.base.callback;

public interface QDLoginCallBack {
    void onLoginSuccess();

    void onLoginFailed(int code, String info);

    void onLostConnect();

    /**
     * flag: onLoadingFriend, onLoadingGroup, onLoadingConversation, onLoadingResources
     */
    void onProcess(String flag);

    void onComplete();
}
