/*
 * A RecyclerView adapter that shows the short and the detailed location text of each
 * QDLocationBean. It marks the row at selectedPosition with a check view and passes the bound
 * position of a clicked row to the registered listener. Selection and data are plain fields, so
 * the caller must refresh the adapter after changing them.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavan.teamwork.R;
import com.garvavan.teamwork.entity.QDLocationBean;

import java.util.List;

/**
 * Places found around a map point; the selected one is checked.
 */
public class LocationListAdapter extends RecyclerView.Adapter<LocationListAdapter.LocationHolder> {
    public List<QDLocationBean> locations;
    /**
     * -1 matches no row, so nothing is checked until a position is set.
     */
    public int selectedPosition = -1;
    public OnItemClickListener onItemClickListener;

    public LocationListAdapter(List<QDLocationBean> locations) {
        this.locations = locations;
    }

    public void setSelectedPosition(int selectedPosition) {
        // Only stores the index. Rows that are already bound keep their old check mark until the
        // adapter is notified.
        this.selectedPosition = selectedPosition;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemCount() {
        // The list must be non-null. It is read live, so changes to it show up after a notify.
        return locations.size();
    }

    @Override
    public LocationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with false applies the parent's layout params without attaching the
        // view; RecyclerView attaches it itself.
        return new LocationHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_location, parent, false));
    }

    @Override
    public void onBindViewHolder(LocationHolder holder, final int position) {
        QDLocationBean bean = locations.get(position);
        holder.titleView.setText(bean.getSampleLocationInfo());
        holder.descView.setText(bean.getDetailLocationInfo());
        // GONE lets the text use the width of an unchecked row.
        holder.checkView.setVisibility(position == selectedPosition ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // The position is the one captured at bind time. If rows move without a
                    // rebind, the listener may receive a stale index.
                    onItemClickListener.onItemClick(position);
                }
            }
        });
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public static class LocationHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView descView;
        public View checkView;

        public LocationHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            descView = (TextView) itemView.findViewById(R.id.tv_desc);
            checkView = itemView.findViewById(R.id.iv_check);
        }
    }
}
