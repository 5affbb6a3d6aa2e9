package unnamed;

import android.content.Context;

import com.google.gson.JsonArray;

/**
 * App grid of a custom section: the chosen apps plus a last cell that opens the app management.
 */
public class CustomAppAdapter extends AppAdapter {

    public CustomAppAdapter(Context context, JsonArray apps) {
        super(context, apps);
    }

    public void setData(JsonArray apps) {
        this.apps = apps;
        notifyDataSetChanged();
    }

    public JsonArray getData() {
        return apps;
    }

    @Override
    public int getCount() {
        return apps.size() + 1;
    }
}
