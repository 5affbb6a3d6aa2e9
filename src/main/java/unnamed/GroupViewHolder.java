package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvavan.teamwork.R;

/**
 * Holder of a group row (item_group, item_group_title; the title row has no icon).
 */
public class GroupViewHolder {
    public TextView nameView;
    public ImageView iconView;

    public GroupViewHolder(View view) {
        nameView = (TextView) view.findViewById(R.id.tv_name);
        iconView = (ImageView) view.findViewById(R.id.iv_icon);
    }
}
