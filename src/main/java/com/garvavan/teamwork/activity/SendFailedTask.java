/*
 * Runs on the UI thread after a failed send, replacing the status-2 message in the chat adapter.
 */
package com.garvavan.teamwork.activity;

public class SendFailedTask implements Runnable {
    public final SendResultCallback callback;

    public SendFailedTask(SendResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.chatAdapter.replaceMessage(callback.message);
    }
}
