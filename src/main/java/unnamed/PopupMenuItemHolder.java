/*
 * Finds the icon, name and divider children of one inflated row in its constructor and keeps them
 * in public fields for the caller to fill.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvavan.teamwork.R;

/**
 * Holder of a row of the add menu (item_popup_menu).
 */
public class PopupMenuItemHolder {
    public ImageView iconView;
    public TextView nameText;
    public View lineView;

    public PopupMenuItemHolder(View view) {
        iconView = (ImageView) view.findViewById(R.id.iv_icon);
        nameText = (TextView) view.findViewById(R.id.tv_name);
        lineView = view.findViewById(R.id.iv_line);
    }
}
