/*
 * Keeps a clear icon in the end compound-drawable slot. refreshFocusState puts it there while
 * hasFocused is set and the text is non-empty. The text watcher calls refreshFocusState after
 * every edit, so the icon follows typing and deleting. A lift over the icon's strip empties the
 * field, and the watcher then removes the icon.
 */
package com.garvavan.teamwork.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

/**
 * Edit text with a clear button at its end, shown while the field has focus and is not empty.
 * The screen reports focus changes with setHasFocused and then calls refreshFocusState.
 */
public class QDXEditText extends AppCompatEditText {
    public boolean hasFocused;
    public Drawable clearDrawable;

    public QDXEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearDrawable = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_close_clear_cancel);
        int size = (int) getTextSize();
        // A square as wide as the text size; the touch test in onTouchEvent uses this width.
        clearDrawable.setBounds(0, 0, size, size);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshFocusState();
            }
        });
    }

    public void setHasFocused(boolean hasFocused) {
        this.hasFocused = hasFocused;
    }

    public void refreshFocusState() {
        Drawable[] drawables = getCompoundDrawablesRelative();
        // Start, top and bottom drawables are passed back unchanged; only the end slot is
        // replaced.
        setCompoundDrawablesRelative(drawables[0], drawables[1],
                hasFocused && length() > 0 ? clearDrawable : null, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Example: a width of 300, end padding 10 and a 40 px icon accept lifts at x 250 or more.
        // The check on slot 2 ignores lifts while the icon is hidden.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawablesRelative()[2] != null
                && event.getX() >= getWidth() - getPaddingEnd() - clearDrawable.getBounds().width()) {
            setText("");
            // Returning true skips the base handling of this lift.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
