/*
 * Runs on the UI thread after a successful send, replacing the updated status-1 message in the
 * chat adapter.
 */
package com.garvavan.teamwork.activity;

public class SendSucceededTask implements Runnable {
    public final SendResultCallback callback;

    public SendSucceededTask(SendResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.chatAdapter.replaceMessage(callback.message);
    }
}
