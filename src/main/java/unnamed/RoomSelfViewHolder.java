/*
 * Finds the room, theme, time and action children of one booking row once and keeps them for the
 * adapter to fill on each bind.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import com.garvavan.teamwork.R;

/**
 * Holder of a row of the user's own room bookings (item_meeting_room_self).
 */
public class RoomSelfViewHolder {
    public TextView roomView;
    public TextView themeView;
    public TextView timeView;
    public View actionView;

    public RoomSelfViewHolder(View view) {
        roomView = (TextView) view.findViewById(R.id.tv_room);
        themeView = (TextView) view.findViewById(R.id.tv_theme);
        timeView = (TextView) view.findViewById(R.id.tv_time);
        actionView = view.findViewById(R.id.tv_action);
    }
}
