/*
 * Looks up every child a settings row may have in one pass; findViewById returns null for a child
 * the row's layout lacks, so such a field stays null. The alias pairs hold the same view objects,
 * so a change made through one name shows through the other.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.garvavan.teamwork.R;

/**
 * Holder of an included settings row (layout_setting_item). Callers use two names for some children:
 * titleText/titleView, arrow/arrowView, dividerView/lineView.
 */
public class SettingItemHolder {
    public TextView titleText;
    public TextView titleView;
    public TextView valueText;
    public TextView hintText;
    public TextView dateView;
    public View descView;
    public Switch switchView;
    public View arrowView;
    public ImageView arrow;
    public ImageView checkView;
    public View editIcon;
    public View iconView;
    public View dividerView;
    public View lineView;
    public View detailView;

    public SettingItemHolder(View row) {
        titleText = (TextView) row.findViewById(R.id.tv_title);
        // The same TextView object as titleText, not a second view.
        titleView = titleText;
        valueText = (TextView) row.findViewById(R.id.tv_value);
        hintText = (TextView) row.findViewById(R.id.tv_hint);
        dateView = (TextView) row.findViewById(R.id.tv_date);
        descView = row.findViewById(R.id.tv_desc);
        switchView = (Switch) row.findViewById(R.id.switch_view);
        arrow = (ImageView) row.findViewById(R.id.iv_arrow);
        // The same ImageView as arrow, typed as a plain View.
        arrowView = arrow;
        checkView = (ImageView) row.findViewById(R.id.iv_check);
        editIcon = row.findViewById(R.id.iv_edit);
        iconView = row.findViewById(R.id.iv_icon);
        dividerView = row.findViewById(R.id.view_line);
        // Alias of dividerView, the view_line child.
        lineView = dividerView;
        detailView = row.findViewById(R.id.ll_detail);
    }
}
