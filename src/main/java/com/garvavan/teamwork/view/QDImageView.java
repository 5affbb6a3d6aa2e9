/*
 * Draws the image clipped to a rounded rectangle the size of the view, then strokes a border along
 * the same shape. Every setter redraws at once. The border only appears after setBorderWidth has
 * given it a positive width, since setBorderColor alone leaves the width at zero.
 */
package com.garvavan.teamwork.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view with rounded corners and an optional border (sizes in pixels).
 */
public class QDImageView extends AppCompatImageView {
    public float cornerRadius;
    public int borderWidth;
    public Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Path clipPath = new Path();
    public RectF rect = new RectF();

    public QDImageView(Context context) {
        super(context);
    }

    public QDImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCornerRadius(int radius) {
        this.cornerRadius = radius;
        invalidate();
    }

    public void setBorderWidth(int width) {
        this.borderWidth = width;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        rect.set(0, 0, getWidth(), getHeight());
        if (cornerRadius > 0) {
            clipPath.reset();
            clipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
            // save and restore keep the clip to the image, so the border stroke drawn later is not
            // cut.
            canvas.save();
            canvas.clipPath(clipPath);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
        if (borderWidth > 0) {
            // A stroke is centred on its path, so insetting by half the width keeps it inside the
            // view: a 4 px border on a 100 x 100 view is drawn on the rect 2..98. rect is set
            // again at the start of each draw, so the inset never builds up.
            rect.inset(borderWidth / 2f, borderWidth / 2f);
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, borderPaint);
        }
    }
}
