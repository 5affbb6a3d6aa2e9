package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvavan.teamwork.R;

/**
 * Holder of a check-list row (the layout_setting_item layout) in the schedule remind/repeat screens.
 */
public class TabItemHolder {
    public TextView titleView;
    public ImageView checkView;
    public View dividerView;

    public TabItemHolder(View row) {
        titleView = (TextView) row.findViewById(R.id.tv_title);
        checkView = (ImageView) row.findViewById(R.id.iv_check);
        dividerView = row.findViewById(R.id.view_line);
    }
}
