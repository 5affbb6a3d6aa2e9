/*
 * Tracks each touch through IDLE, DOWN and LONG_PRESS. ACTION_DOWN schedules longPressTask for 500
 * ms later. Lifting while DOWN reports a tap, and lifting while LONG_PRESS goes through endPress.
 * The screen drives the ring with setProgress, which can also end the press. onDraw reads state
 * and progress to draw the outer disc, the inner disc and the arc.
 */
package com.garvavan.teamwork.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Round shutter button with a progress ring. A tap reports onTap; holding it for half a second
 * reports onPressStart, and lifting the finger, or the progress reaching the max, onPressEnd.
 */
public class QDRecordedButton extends View {
    /**
     * DOWN lasts from touch until longPressTask runs or the finger lifts; LONG_PRESS lasts until
     * endPress.
     */
    public static final int IDLE = 0, DOWN = 1, LONG_PRESS = 2;
    public OnGestureListener onGestureListener;
    public int max = 100;
    public int progress;
    public int state = IDLE;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public RectF rect = new RectF();
    public Runnable longPressTask = new Runnable() {
        @Override
        public void run() {
            // A lift or cancel before 500 ms removes this task and resets state, so the check only
            // passes while the same touch is still held.
            if (state == DOWN) {
                state = LONG_PRESS;
                invalidate();
                if (onGestureListener != null) {
                    onGestureListener.onPressStart();
                }
            }
        }
    };

    /**
     * Each screen implements one pair of names; the onTap/onPressStart/onPressEnd defaults hand
     * over to onClick/onLongPressStart/onLongPressEnd.
     */
    public interface OnGestureListener {
        default void onTap() {
            onClick();
        }

        default void onPressStart() {
            onLongPressStart();
        }

        default void onPressEnd() {
            onLongPressEnd();
        }

        default void onClick() {
        }

        default void onLongPressStart() {
        }

        default void onLongPressEnd() {
        }
    }

    public QDRecordedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnGestureListener(OnGestureListener listener) {
        this.onGestureListener = listener;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
        // Reaching max during a long press ends it without a lift. The later ACTION_UP then finds
        // IDLE and reports nothing.
        if (state == LONG_PRESS && progress >= max) {
            endPress();
        }
    }

    /**
     * Leaves state alone and only clears the ring for the next use.
     */
    public void reset() {
        progress = 0;
        invalidate();
    }

    public void endPress() {
        state = IDLE;
        invalidate();
        if (onGestureListener != null) {
            onGestureListener.onPressEnd();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                state = DOWN;
                postDelayed(longPressTask, 500);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPressTask);
                if (state == LONG_PRESS) {
                    endPress();
                } else if (state == DOWN && event.getAction() == MotionEvent.ACTION_UP) {
                    state = IDLE;
                    if (onGestureListener != null) {
                        onGestureListener.onTap();
                    }
                }
                // Reached on every up or cancel, including after endPress, so the next gesture
                // starts from IDLE.
                state = IDLE;
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Sizes follow the smaller side. An 80 px view gives radius 40 and ring 5, with an inner
        // disc of 32.5 at rest or 20 during a long press.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float ring = radius / 8;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#CCEEEEEE"));
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, state == LONG_PRESS ? radius / 2 : radius - ring * 1.5f, paint);
        // The max > 0 check keeps the sweep from dividing by zero.
        if (progress > 0 && max > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ring);
            paint.setColor(Color.parseColor("#3087F8"));
            // The rectangle is inset by half the ring width so the stroke stays inside the outer
            // disc.
            rect.set(cx - radius + ring / 2, cy - radius + ring / 2, cx + radius - ring / 2, cy + radius - ring / 2);
            // Starts at the top (-90 degrees) and sweeps clockwise. Progress is capped at max, so
            // 25 of 100 draws 90 degrees and 150 of 100 a full circle.
            canvas.drawArc(rect, -90, 360f * Math.min(progress, max) / max, false, paint);
        }
    }
}
