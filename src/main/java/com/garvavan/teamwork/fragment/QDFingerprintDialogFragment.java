package com.garvavan.teamwork.fragment;

import android.graphics.Color;
import android.graphics.Point;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.eldanix.base.config.QDSDKConfig;
import com.eldanix.base.util.QDLog;
import com.garvavan.teamwork.R;

import javax.crypto.Cipher;

import unnamed.FingerprintHelper;
import unnamed.MultiClickListener;

/**
 * Dialog that runs fingerprint authentication while it is resumed. About 1.5 s after a final
 * result it hands the stored fingerprint setting to the callback and closes itself.
 */
public class QDFingerprintDialogFragment extends DialogFragment {
    public TextView statusText;
    public TextView cancelText;

    public FingerprintManager fingerprintManager;
    public CancellationSignal cancellationSignal;

    public Cipher cipher;
    public boolean authenticated;
    public FingerprintHelper.Callback callback;
    public boolean paused;
    public Handler handler;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.fragment_fingerprint, container, false);
        Window windowFinger = getDialog().getWindow();
        windowFinger.setBackgroundDrawableResource(R.color.colorTransparent);
        windowFinger.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams wl = windowFinger.getAttributes();
        Display display = windowFinger.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        windowFinger.setWindowAnimations(R.style.PauseDialogAnimation);
        wl.gravity = Gravity.CENTER;// 设置重力 居中
        // The dialog is 80% of the display width, e.g. 1080 px gives 864 px. The height follows
        // the content.
        wl.width = (int) (size.x * 0.8);
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        windowFinger.setAttributes(wl);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        statusText = (TextView) getView().findViewById(R.id.tv_fingerprint);
        cancelText = (TextView) getView().findViewById(R.id.tv_cancel);
        cancelText.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fingerprintManager = getActivity().getSystemService(FingerprintManager.class);
        handler = new Handler();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Authentication restarts on every resume, paired with the cancel in onPause, so each
        // visit gets its own CancellationSignal.
        startAuthentication();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopAuthentication();
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacks(resetTask);
        super.onDestroyView();
    }

    public final void startAuthentication() {
        // This clears the flag from the last pause, so errors in this session are shown again.
        paused = false;
        cancellationSignal = new CancellationSignal();
        // This wraps whatever cipher setCipher supplied, so set it before the dialog resumes. The
        // null handler makes the callbacks arrive on the main thread, which lets them update
        // statusText directly.
        fingerprintManager.authenticate(new FingerprintManager.CryptoObject(cipher),
                cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // errors caused by our own cancellation are ignored
                        if (paused) {
                            return;
                        }
                        QDLog.e("111", "onAuthenticationError");
                        statusText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.mipmap.ic_fingerprint_failed, 0, 0, 0);
                        statusText.setText(R.string.failed_number_too_many);
                        statusText.setTextColor(Color.parseColor("#F43530"));
                        // An error counts as a final result: resetTask will call back and dismiss
                        // instead of waiting for another touch.
                        authenticated = true;
                        handler.postDelayed(resetTask, 1500);
                    }

                    @Override
                    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                        QDLog.e("111", "onAuthenticationHelp: " + helpCode + ", " + helpString);
                    }

                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        QDLog.e("111", "onAuthenticationSucceeded");
                        // The success is persisted before resetTask reads it back for the
                        // callback.
                        QDSDKConfig.getInstance().setConfigFingerprint(true);
                        statusText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.mipmap.ic_rounded_selected, 0, 0, 0);
                        statusText.setText(R.string.fingerprint_match);
                        statusText.setTextColor(Color.parseColor("#318AFD"));
                        authenticated = true;
                        handler.postDelayed(resetTask, 1500);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        QDLog.e("111", "onAuthenticationFailed");
                        statusText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.mipmap.ic_fingerprint_failed, 0, 0, 0);
                        statusText.setText(R.string.failed_once);
                        statusText.setTextColor(Color.parseColor("#F43530"));
                        // This result is not final. resetTask only restores the prompt, and the
                        // sensor keeps listening.
                        authenticated = false;
                        handler.postDelayed(resetTask, 1500);
                    }
                }, null);
    }

    public final void stopAuthentication() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
            // paused is set only when a session was really cancelled. The error that the cancel
            // triggers is then ignored.
            paused = true;
        }
    }

    /**
     * Runs 1500 ms after each result and restores the idle prompt. It calls back and dismisses
     * only after success or error.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            statusText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.mipmap.ic_fingerprint, 0, 0, 0);
            statusText.setText(R.string.fingerprint_identification);
            statusText.setTextColor(getResources().getColor(R.color.colorTextGray, null));
            if (authenticated) {
                if (callback != null) {
                    // This passes the stored setting, not this attempt's outcome. After an error
                    // it reports whatever was saved before.
                    callback.onResult(QDSDKConfig.getInstance().getConfigFingerprint());
                }
                dismiss();
            }
        }
    };

    public void setCallback(FingerprintHelper.Callback callback) {
        this.callback = callback;
    }

    public void setCipher(Cipher cipher) {
        this.cipher = cipher;
    }
}
