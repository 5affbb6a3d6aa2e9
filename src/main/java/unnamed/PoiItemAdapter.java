/*
 * A ListView adapter for map places. It shows each PoiItem's title and snippet and marks the
 * selected row with a check view. The setters notify the list, so the list and selection can be
 * swapped while it is showing.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.garvavan.teamwork.R;

import java.util.List;

/**
 * Places around the map centre; one is selected (the first at start).
 */
public class PoiItemAdapter extends BaseAdapter {
    public Context context;
    public List<PoiItem> poiList;
    /**
     * Defaults to 0, so the first place is checked until another is chosen.
     */
    public int selectedPosition;

    public PoiItemAdapter(Context context, List<PoiItem> poiList) {
        this.context = context;
        this.poiList = poiList;
    }

    public void setPoiList(List<PoiItem> poiList) {
        this.poiList = poiList;
        // The selection index is not reset, so after a new list it points at whatever place now
        // sits at that index.
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    public PoiItem getSelectedItem() {
        // An index at or beyond the list size gives null. An empty list therefore has no selected
        // item.
        return selectedPosition < poiList.size() ? poiList.get(selectedPosition) : null;
    }

    @Override
    public int getCount() {
        return poiList.size();
    }

    @Override
    public PoiItem getItem(int position) {
        return poiList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row has id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled rows skip inflation. Every field is reset below, so stale text never shows.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_location, null);
        }
        PoiItem item = poiList.get(position);
        ((TextView) convertView.findViewById(R.id.tv_title)).setText(item.getTitle());
        ((TextView) convertView.findViewById(R.id.tv_desc)).setText(item.getSnippet());
        // GONE hides the check and frees its space on unselected rows.
        convertView.findViewById(R.id.iv_check).setVisibility(position == selectedPosition ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
