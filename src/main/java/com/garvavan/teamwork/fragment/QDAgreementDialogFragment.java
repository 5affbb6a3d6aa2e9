/*
 * Shows the consent dialog and reports the user's choice to the OnAgreementListener given through
 * setOnAgreementListener. Each button first dismisses the dialog and then calls onAgree or
 * onDisagree, so the caller decides what happens next. The listener must be set before either
 * button is clicked; if it is null, the click handler throws NullPointerException.
 */
package com.garvavan.teamwork.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.garvavan.teamwork.R;

import unnamed.MultiClickListener;

/**
 * First-run consent to the user agreement and privacy policy, shown by QDSplashActivity. It
 * cannot be dismissed otherwise than by one of its two buttons.
 */
public class QDAgreementDialogFragment extends DialogFragment {
    public OnAgreementListener listener;

    public void setOnAgreementListener(OnAgreementListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setCancelable(false);
        // getDialog() returns null when the fragment is embedded in a layout instead of shown with
        // show(), so this line requires dialog display. The transparent window background lets the
        // layout's own background show instead of the default dialog frame.
        getDialog().getWindow().setBackgroundDrawableResource(R.color.colorTransparent);
        View view = inflater.inflate(R.layout.fragment_agreement, container, false);
        view.findViewById(R.id.tv_agree).setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // Dismissing first means the dialog is already gone if the listener starts another
                // screen or finishes the activity.
                dismiss();
                listener.onAgree();
            }
        });
        view.findViewById(R.id.tv_disagree).setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                dismiss();
                listener.onDisagree();
            }
        });
        return view;
    }

    /**
     * Exactly one of the two methods is called per dialog, from the button the user taps.
     */
    public interface OnAgreementListener {
        void onAgree();

        void onDisagree();
    }
}
