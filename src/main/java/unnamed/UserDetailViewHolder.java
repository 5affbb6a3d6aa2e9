/*
 * Finds the title, value, action icon, call, divider and arrow children of one row once, in the
 * constructor, and keeps them in public fields so a caller can fill the row without looking them
 * up again. An id missing from the layout leaves its field null.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvavan.teamwork.R;

/**
 * Holder of a user-detail row (layout_user_detail). title/titleView, editView/valueView and
 * divider/dividerView are the same children under two names.
 */
public class UserDetailViewHolder {
    public TextView titleView;
    public TextView title;
    public TextView valueView;
    public TextView editView;
    public ImageView actionIcon;
    public View callView;
    public View dividerView;
    public View divider;
    public View arrow;

    public UserDetailViewHolder(View view) {
        titleView = (TextView) view.findViewById(R.id.tv_title);
        title = titleView;
        valueView = (TextView) view.findViewById(R.id.tv_value);
        editView = valueView;
        actionIcon = (ImageView) view.findViewById(R.id.iv_action);
        callView = view.findViewById(R.id.iv_call);
        dividerView = view.findViewById(R.id.iv_line);
        divider = dividerView;
        arrow = view.findViewById(R.id.iv_arrow);
    }
}
