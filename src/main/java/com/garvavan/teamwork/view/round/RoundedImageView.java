package com.garvavan.teamwork.view.round;

import android.content.Context;
import android.util.AttributeSet;

import com.garvavan.teamwork.view.QDImageView;

/**
 * Image view with rounded corners (radius set with setCornerRadius).
 */
public class RoundedImageView extends QDImageView {

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
