/*
 * Adapts a JsonArray of app objects to grid cells. Each cell shows the object's "name" and, when
 * the object has one, its "icon", loaded from the address AppUtil.resolveUrl makes of it.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvavan.teamwork.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Grid cells of a work-portal app section: each app's "icon" and "name".
 */
public class AppAdapter extends BaseAdapter {
    public Context context;
    public JsonArray apps;

    public AppAdapter(Context context, JsonArray apps) {
        this.context = context;
        this.apps = apps;
    }

    @Override
    public int getCount() {
        // The count is the array size, so every position this class reports maps to an app.
        return apps.size();
    }

    @Override
    public JsonObject getItem(int position) {
        return apps.get(position).getAsJsonObject();
    }

    @Override
    public long getItemId(int position) {
        // Every item has id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_app, null);
        }
        ImageView iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
        TextView nameView = (TextView) convertView.findViewById(R.id.tv_name);
        // Checked before getItem, because getItem indexes the array directly.
        if (position >= apps.size()) {
            // the cell after the apps (CustomAppAdapter) opens the app management
            iconView.setImageResource(R.mipmap.ic_add);
            nameView.setText(R.string.str_setting);
            return convertView;
        }
        JsonObject app = getItem(position);
        // "name" is read without a check, so each app object needs it; "icon" is optional.
        nameView.setText(app.get("name").getAsString());
        if (app.has("icon")) {
            ImageLoaderUtil.getInstance().loadImage(context, AppUtil.resolveUrl(app.get("icon").getAsString()), iconView);
        }
        return convertView;
    }
}
