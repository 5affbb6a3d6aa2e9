/*
 * A clickable span that paints its text in a fixed color without underline and, when tapped,
 * passes the stored user id and name to an optional listener; the span itself never reads its
 * position fields.
 */
package com.eldanix.base.util;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * An "@name" mention (or a link-like text) shown in the given color; startIndex and length record
 * where it sits in the message text.
 */
public class QDAtClickSpan extends ClickableSpan {
    public int color;
    public String userId;
    public String userName;
    /**
     * Both position fields stay 0 until setStartIndex and setLength are called, because neither
     * constructor sets them.
     */
    public int startIndex;
    public int length;
    public OnAtClickListener listener;

    public interface OnAtClickListener {
        void onClick(String userId, String name);
    }

    public QDAtClickSpan(int color, String userId, String userName) {
        this(color, userId, userName, null);
    }

    public QDAtClickSpan(int color, String userId, String userName, OnAtClickListener listener) {
        this.color = color;
        this.userId = userId;
        this.userName = userName;
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        // Spans built with the three-argument constructor have no listener, so a tap on them does
        // nothing.
        if (listener != null) {
            listener.onClick(userId, userName);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(color);
        // Turns off the underline that ClickableSpan draws by default.
        ds.setUnderlineText(false);
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
