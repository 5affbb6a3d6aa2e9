package unnamed;

import android.content.Context;

import com.google.gson.JsonArray;

/**
 * App grid that shows one row of COLUMNS apps while collapsed (layout mode 1) and all of them
 * when expanded (2).
 */
public class FoldableAppAdapter extends AppAdapter {
    public static final int COLUMNS = 4;
    public int layoutMode;

    public FoldableAppAdapter(Context context, JsonArray apps, int layoutMode) {
        super(context, apps);
        this.layoutMode = layoutMode;
    }

    public int getLayoutMode() {
        return layoutMode;
    }

    public void setLayoutMode(int layoutMode) {
        this.layoutMode = layoutMode;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return layoutMode == 1 ? Math.min(COLUMNS, apps.size()) : apps.size();
    }
}
