package unnamed;

import android.view.View;
import android.widget.AdapterView;

/**
 * Item click listener that drops a click coming less than MIN_INTERVAL ms after the last one it passed on.
 */
public abstract class MultiItemClickListener implements AdapterView.OnItemClickListener {
    public static final long MIN_INTERVAL = 500;
    public long lastClickTime;

    public abstract void OnMultiItemClickListener(AdapterView<?> parent, View view, int position, long id);

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long now = System.currentTimeMillis();
        if (now - lastClickTime >= MIN_INTERVAL) {
            lastClickTime = now;
            OnMultiItemClickListener(parent, view, position, id);
        }
    }
}
