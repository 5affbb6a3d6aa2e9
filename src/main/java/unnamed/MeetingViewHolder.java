/*
 * Looks up the four text views of a meeting row once, so code that binds the row can set title,
 * host, time and status without searching again.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import com.garvavan.teamwork.R;

/**
 * Holder of a meeting row (item_meeting).
 */
public class MeetingViewHolder {
    public TextView titleView;
    public TextView hostView;
    public TextView timeView;
    public TextView statusView;

    public MeetingViewHolder(View view) {
        titleView = (TextView) view.findViewById(R.id.tv_title);
        hostView = (TextView) view.findViewById(R.id.tv_host);
        timeView = (TextView) view.findViewById(R.id.tv_time);
        statusView = (TextView) view.findViewById(R.id.tv_status);
    }
}
