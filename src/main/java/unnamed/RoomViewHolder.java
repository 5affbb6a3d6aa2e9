package unnamed;

import android.view.View;
import android.widget.TextView;

import com.garvavan.teamwork.R;

/**
 * Holder of a meeting-room row with its booked time slots (item_meeting_room_reserve).
 */
public class RoomViewHolder {
    public TextView nameView;
    public TimeSlotView timeSlotView;

    public RoomViewHolder(View view) {
        nameView = (TextView) view.findViewById(R.id.tv_name);
        timeSlotView = (TimeSlotView) view.findViewById(R.id.time_slot_view);
    }
}
