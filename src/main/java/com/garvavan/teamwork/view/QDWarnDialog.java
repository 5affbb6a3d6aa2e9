/*
 * Holds the layout's title, message, input, Cancel and OK views, with setters for each; many
 * setters are aliases that end in the same view or field. OK calls the single confirmListener and
 * Cancel calls cancelListener, each holding whatever its last setter stored. Hiding Cancel also
 * hides the divider.
 */
package com.garvavan.teamwork.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garvavan.teamwork.R;

/**
 * The app's confirm dialog: optional title, message, optional input, Cancel and OK. Screens keep
 * one and reuse it, so what is set stays until it is set again. Both buttons close the dialog
 * before calling their listener.
 */
public class QDWarnDialog extends Dialog {
    public TextView titleView, contentView, cancelView, sureView;
    public EditText inputView;
    public View dividerView;
    public DeleteConfirmListener confirmListener;
    public CancelListener cancelListener;

    public interface DeleteConfirmListener {
        void onSure();
    }

    public interface CancelListener {
        void onCancel();
    }

    public QDWarnDialog(Context context) {
        super(context, R.style.DialogStyle);
        setContentView(R.layout.dialog_warn);
        titleView = findViewById(R.id.tv_title);
        contentView = findViewById(R.id.tv_content);
        inputView = findViewById(R.id.et_input);
        cancelView = findViewById(R.id.tv_cancel);
        sureView = findViewById(R.id.tv_sure);
        dividerView = findViewById(R.id.view_divider);
        sureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the callback means a listener that sets new content and shows
                // this same dialog again is not closed straight after.
                dismiss();
                if (confirmListener != null) {
                    confirmListener.onSure();
                }
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this button calls cancelListener; a dismiss from anywhere else does not.
                dismiss();
                if (cancelListener != null) {
                    cancelListener.onCancel();
                }
            }
        });
    }

    /**
     * The listener given here goes into the same field that every confirm setter writes.
     */
    public QDWarnDialog(Context context, boolean showCancel, DeleteConfirmListener listener) {
        this(context);
        setShowCancel(showCancel);
        confirmListener = listener;
    }

    /**
     * An empty title hides the title line.
     */
    @Override
    public void setTitle(CharSequence title) {
        // Writes into the layout's own title view instead of the window title that Dialog would
        // use.
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setTitle(int titleId) {
        // Resolves the resource and goes through setTitle(CharSequence), so the empty check
        // applies to resources too.
        setTitle(getContext().getText(titleId));
    }

    public void setContent(String content) {
        contentView.setText(content);
    }

    public void setContent(int resId) {
        contentView.setText(resId);
    }

    public void setContentRes(int resId) {
        setContent(resId);
    }

    public void setContentText(String content) {
        setContent(content);
    }

    public void setContentText(int resId) {
        setContent(resId);
    }

    public void setMessage(String message) {
        setContent(message);
    }

    public void setMessage(int resId) {
        setContent(resId);
    }

    /**
     * Empty text restores "OK".
     */
    public void setSureText(String text) {
        // The int overload below has no such fallback.
        sureView.setText(TextUtils.isEmpty(text) ? getContext().getString(R.string.str_sure) : text);
    }

    public void setSureText(int resId) {
        sureView.setText(resId);
    }

    public void setCancelText(String text) {
        cancelView.setText(text);
    }

    public void setShowCancel(boolean show) {
        cancelView.setVisibility(show ? View.VISIBLE : View.GONE);
        // The divider follows the Cancel button's visibility.
        dividerView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showCancelButton(boolean show) {
        setShowCancel(show);
    }

    public void setCancelVisible(boolean visible) {
        setShowCancel(visible);
    }

    public void setInputMode(boolean inputMode) {
        // Only visibility changes. The input text is kept, so setDefaultValue is needed to replace
        // it when the dialog is reused.
        inputView.setVisibility(inputMode ? View.VISIBLE : View.GONE);
    }

    public void setDefaultValue(String value) {
        inputView.setText(value);
    }

    public String getInputText() {
        // Returns the field's text even while the input is hidden.
        return inputView.getText().toString();
    }

    public void setConfirmListener(DeleteConfirmListener listener) {
        // setConfirmListener, setOnSureListener, setSureListener and setListener all overwrite
        // this one field. With null, OK only closes the dialog.
        confirmListener = listener;
    }

    public void setOnSureListener(DeleteConfirmListener listener) {
        confirmListener = listener;
    }

    public void setSureListener(DeleteConfirmListener listener) {
        confirmListener = listener;
    }

    public void setListener(DeleteConfirmListener listener) {
        confirmListener = listener;
    }

    public void setCancelListener(CancelListener listener) {
        // Null is allowed; Cancel then only closes the dialog.
        cancelListener = listener;
    }

    public void showDialog() {
        show();
    }
}
