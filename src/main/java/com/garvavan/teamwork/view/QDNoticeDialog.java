package com.garvavan.teamwork.view;

import android.content.Context;

import com.eldanix.base.bean.QDMessage;

/**
 * Shows an IM notice over the current screen: its subject as title and its text, with OK only.
 */
public class QDNoticeDialog extends QDWarnDialog {

    public QDNoticeDialog(Context context) {
        super(context);
        setShowCancel(false);
    }

    public void setNoticeMessage(QDMessage message) {
        setTitle(message.getSubject());
        setContent(message.getText());
    }

    public void dismissDialog() {
        dismiss();
    }
}
