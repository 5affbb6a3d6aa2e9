package unnamed;

import android.view.View;

/**
 * Click listener that drops a click coming less than MIN_INTERVAL ms after the last one it passed on.
 */
public abstract class MultiClickListener implements View.OnClickListener {
    public static final long MIN_INTERVAL = 500;
    public long lastClickTime;

    public abstract void onMultiClick(View v);

    @Override
    public void onClick(View v) {
        long now = System.currentTimeMillis();
        if (now - lastClickTime >= MIN_INTERVAL) {
            lastClickTime = now;
            onMultiClick(v);
        }
    }
}
