/*
 * Holds only the group names, which either setter fills from its source; each setter clears the
 * old names first and then notifies the list. getView checks the row whose position equals
 * selectedIndex and reuses recycled rows, inflating only new ones.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eldanix.base.bean.QDAttendance;
import com.garvavan.teamwork.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Attendance groups to pick from, by name; the selected one is checked. The groups come either as
 * stored QDAttendance rows or as the JSON array of the clock screen.
 */
public class SignGroupAdapter extends BaseAdapter {
    public Context context;
    public boolean isNew;
    public List<String> names = new ArrayList<>();
    /**
     * Position of the checked row; 0 by default, so the first row is checked until set, and a
     * value outside the list checks none.
     */
    public int selectedIndex;

    public SignGroupAdapter(Context context, boolean isNew) {
        this.context = context;
        this.isNew = isNew;
    }

    /**
     * Does not notify; the mark moves when the rows are next redrawn.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setAttendanceList(List<QDAttendance> attendances) {
        names.clear();
        for (QDAttendance attendance : attendances) {
            names.add(attendance.getName());
        }
        notifyDataSetChanged();
    }

    public void setAttendanceJson(JsonArray groups) {
        names.clear();
        for (JsonElement group : groups) {
            // Each element must be a JSON object with a string name.
            names.add(group.getAsJsonObject().get("name").getAsString());
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public String getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_sign_group, null);
        }
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(names.get(position));
        // INVISIBLE rather than GONE keeps the mark's space in the row's layout.
        convertView.findViewById(R.id.iv_check).setVisibility(position == selectedIndex ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}
