/*
 * A ListView adapter that shows each portal's name. It makes the check view visible only on the
 * row at selectedIndex, which is fixed when the adapter is built. Rows are recycled through
 * convertView.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eldanix.base.model.QDPortal;
import com.garvavan.teamwork.R;

import java.util.List;

/**
 * Portals to switch between; the current one is checked.
 */
public class OrgListAdapter extends BaseAdapter {
    public Context context;
    public List<QDPortal> portals;
    public int selectedIndex;

    public OrgListAdapter(Context context, List<QDPortal> portals, int selectedIndex) {
        this.context = context;
        this.portals = portals;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getCount() {
        return portals.size();
    }

    @Override
    public QDPortal getItem(int position) {
        return portals.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell portals apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating with a null root drops the layout params declared on the item's root view.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_org, null);
        }
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(portals.get(position).getName());
        // INVISIBLE keeps the check's space, so names stay aligned whether or not a row is
        // checked.
        convertView.findViewById(R.id.iv_check).setVisibility(position == selectedIndex ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}
