/*
 * Finds the icon, name and action views of a member row once, so later binding can set them
 * directly.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvavan.teamwork.R;

/**
 * Holder of a member row with an action button (item_contact_user).
 */
public class MemberViewHolder {
    public ImageView iconView;
    public TextView nameView;
    public TextView actionView;

    public MemberViewHolder(View view) {
        iconView = (ImageView) view.findViewById(R.id.iv_icon);
        nameView = (TextView) view.findViewById(R.id.tv_name);
        actionView = (TextView) view.findViewById(R.id.tv_action);
    }
}
