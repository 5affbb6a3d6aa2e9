package com.garvavan.teamwork.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.garvavan.teamwork.R;

import unnamed.MultiClickListener;

/**
 * A bottom dialog that explains a permission. Either button dismisses it first and then notifies
 * the listener.
 */
public class QDPermissionDialogFragment extends DialogFragment {
    public String content;
    public TextView contentView;
    public ImageView iconView;
    public int iconResId;
    public PermissionListener listener;

    /**
     * The arguments are read in onAttach, before onActivityCreated fills the views with them.
     */
    public static QDPermissionDialogFragment newInstance(String content, @DrawableRes int resId) {
        Bundle args = new Bundle();
        args.putString("content", content);
        args.putInt("resId", resId);

        QDPermissionDialogFragment fragment = new QDPermissionDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.fragment_permission, container, false);
        Window windowFinger = getDialog().getWindow();
        windowFinger.setBackgroundDrawableResource(R.color.colorTransparent);
        // The 40 px bottom padding keeps the dialog off the screen's bottom edge.
        windowFinger.getDecorView().setPadding(0, 0, 0, 40);
        WindowManager.LayoutParams wl = windowFinger.getAttributes();
        Display display = windowFinger.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        windowFinger.setWindowAnimations(R.style.PauseDialogAnimation);
        wl.gravity = Gravity.BOTTOM;// 设置重力 居底边缘
        // The dialog is 90% of the display width, e.g. 1080 px gives 972 px.
        wl.width = (int) (size.x * 0.9);
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        windowFinger.setAttributes(wl);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        contentView = (TextView) view.findViewById(R.id.tv_content);
        iconView = (ImageView) view.findViewById(R.id.iv_icon);
    }

    /**
     * Lint cannot check that permission_tip has a placeholder for content, hence the suppression.
     */
    @SuppressLint("StringFormatInvalid")
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // content is formatted into the permission_tip text. iconResId is whatever drawable
        // newInstance received.
        contentView.setText(getContext().getString(R.string.permission_tip, content));
        iconView.setImageResource(iconResId);
        getView().findViewById(R.id.tv_ban).setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // The dialog is already dismissing when onCancel runs.
                dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        getView().findViewById(R.id.tv_agree).setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // The dialog is already dismissing when onAgree runs.
                dismiss();
                if (listener != null) {
                    listener.onAgree();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        content = getArguments().getString("content");
        iconResId = getArguments().getInt("resId");
    }

    /**
     * The listener is not stored in the arguments. After recreation it is null, and both buttons
     * only dismiss.
     */
    public void setListener(PermissionListener listener) {
        this.listener = listener;
    }

    public interface PermissionListener {
        void onAgree();

        void onCancel();
    }
}
