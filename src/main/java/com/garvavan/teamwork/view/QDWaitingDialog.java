/*
 * Wraps a Dialog around one message TextView. Its many show, dismiss, message and showing methods
 * each forward to show, dismiss, setMessage or isShowing, so aliases of the same call behave
 * identically.
 */
package com.garvavan.teamwork.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.garvavan.teamwork.R;

/**
 * Modal progress dialog with a message ("Loading…" unless set). Closing it restores the default
 * message, so a message set for one task does not show for the next.
 */
public class QDWaitingDialog extends Dialog {
    public TextView messageView;

    public QDWaitingDialog(Context context) {
        super(context, R.style.DialogStyle);
        setContentView(R.layout.dialog_waiting);
        // Only outside touches are blocked here; other ways of cancelling keep the Dialog
        // defaults.
        setCanceledOnTouchOutside(false);
        messageView = findViewById(R.id.tv_content);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // A custom message therefore has to be set for every showing. Setting it before
                // show works, because the reset only runs on dismiss.
                messageView.setText(R.string.str_loading);
            }
        });
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    /**
     * Same effect as setMessage, and it can change the text while the dialog is showing.
     */
    public void updateMessage(String message) {
        setMessage(message);
    }

    public void setWaitingText(String message) {
        setMessage(message);
    }

    public void showDialog() {
        show();
    }

    public void showWaiting() {
        show();
    }

    public void showLoading() {
        show();
    }

    public void dismissDialog() {
        dismiss();
    }

    public void dismissWaiting() {
        dismiss();
    }

    public void hideWaiting() {
        dismiss();
    }

    public void hideLoading() {
        dismiss();
    }

    public void dismissLoading() {
        dismiss();
    }

    public boolean isDialogShowing() {
        return isShowing();
    }

    public boolean isLoadingShown() {
        return isShowing();
    }
}
