/*
 * Records finger strokes as Paths in view coordinates and draws them over the image. paths and
 * colors are parallel lists: each ACTION_DOWN adds one entry to each, undo removes the last of
 * each, and onDraw pairs them by index. Any change to one list must be matched in the other.
 */
package com.garvavan.teamwork.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Image view to draw on with a finger; each stroke keeps the pen colour it was drawn with and
 * undo() removes the last stroke.
 */
public class QDGraffitiView extends AppCompatImageView {
    public List<Path> paths = new ArrayList<>();
    public List<Integer> colors = new ArrayList<>();
    public int penColor = Color.RED;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public QDGraffitiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // 4 dp, converted to pixels with the screen density.
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    /**
     * Affects only strokes started afterwards; earlier strokes keep the colour stored for them in
     * colors.
     */
    public void setPanitColor(int color) {
        this.penColor = color;
    }

    public void undo() {
        if (!paths.isEmpty()) {
            paths.remove(paths.size() - 1);
            colors.remove(colors.size() - 1);
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Path path = new Path();
                path.moveTo(event.getX(), event.getY());
                paths.add(path);
                colors.add(penColor);
                break;
            case MotionEvent.ACTION_MOVE:
                // Extends the stroke that the last ACTION_DOWN began.
                paths.get(paths.size() - 1).lineTo(event.getX(), event.getY());
                break;
            default:
                break;
        }
        invalidate();
        // Returning true keeps the view receiving the MOVE events of the gesture.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first, so the strokes appear on top of it.
        super.onDraw(canvas);
        for (int i = 0; i < paths.size(); i++) {
            paint.setColor(colors.get(i));
            canvas.drawPath(paths.get(i), paint);
        }
    }
}
