/*
 * Builds the dialog from its layout and wires two buttons. The close icon only dismisses. The sure
 * button always calls onSure but dismisses first only while the close icon is visible.
 * setCloseVisibility ties the icon to back-key cancelling, and reset returns a reused dialog to
 * empty, unscrolled and closable.
 */
package com.garvavan.teamwork.view;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvavan.teamwork.R;

/**
 * "New version available" dialog with the release notes. Without the close icon (forced update)
 * it cannot be closed and stays up after "Update now".
 */
public class QDUpgradeDialog extends Dialog {
    public ImageView closeView;
    public TextView contentView;
    public UpgradeListener upgradeListener;

    public interface UpgradeListener {
        void onSure();
    }

    public QDUpgradeDialog(Context context, UpgradeListener listener) {
        super(context, R.style.DialogStyle);
        setContentView(R.layout.dialog_upgrade);
        upgradeListener = listener;
        closeView = findViewById(R.id.iv_close);
        contentView = findViewById(R.id.tv_content);
        // Lets long release notes scroll inside the text view; reset scrolls back to the top for
        // the next content.
        contentView.setMovementMethod(new ScrollingMovementMethod());
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeView.getVisibility() == View.VISIBLE) {
                    dismiss();
                }
                upgradeListener.onSure();
            }
        });
    }

    public void reset() {
        contentView.setText("");
        contentView.scrollTo(0, 0);
        setCloseVisibility(View.VISIBLE);
    }

    public void setCloseVisibility(int visibility) {
        closeView.setVisibility(visibility);
        // setCancelable follows the icon, so without the icon the back key does not cancel either.
        setCancelable(visibility == View.VISIBLE);
    }

    public void setContent(String content) {
        contentView.setText(content);
    }
}
