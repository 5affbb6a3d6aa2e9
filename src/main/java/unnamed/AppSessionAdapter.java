/*
 * Binds a list of QDSession objects to item_session rows, one row per session in list order.
 * setData keeps the caller's list object itself. removeItem and clear change that same list before
 * refreshing, so the caller sees the change too.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldanix.base.bean.QDSession;
import com.garvavan.teamwork.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Sessions of apps and official accounts: icon, name, last subject, time and unread count.
 */
public class AppSessionAdapter extends BaseAdapter {
    public Context context;
    public int mode;
    /**
     * Starts empty so that getCount is 0 before setData is called.
     */
    public List<QDSession> sessions = new ArrayList<>();

    public AppSessionAdapter(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    public void setData(List<QDSession> sessions) {
        this.sessions = sessions;
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        // Removes by index, which moves every later session up one position.
        sessions.remove(position);
        notifyDataSetChanged();
    }

    public void clear() {
        sessions.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return sessions.size();
    }

    @Override
    public QDSession getItem(int position) {
        return sessions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row has id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Rows are inflated without a parent and reused through convertView. Every field below
            // is set on each call, so nothing from a recycled row carries over.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_session, null);
        }
        QDSession session = sessions.get(position);
        ImageLoaderUtil.getInstance().loadAvatar(context, session.getId(), session.getName(), session.getIcon(),
                (ImageView) convertView.findViewById(R.id.iv_icon));
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(session.getName());
        ((TextView) convertView.findViewById(R.id.tv_content)).setText(session.getSubject());
        // createTime is in microseconds, like a message's
        ((TextView) convertView.findViewById(R.id.tv_time)).setText(DateFormatUtil.formatChatTime(context, session.getCreateTime() / 1000));
        TextView pointView = (TextView) convertView.findViewById(R.id.tv_point);
        // The badge is hidden for a count of zero or less. A count of 5 shows "5", and 150 is
        // capped to "99+".
        pointView.setVisibility(session.getPoint() > 0 ? View.VISIBLE : View.GONE);
        pointView.setText(session.getPoint() > 99 ? "99+" : String.valueOf(session.getPoint()));
        return convertView;
    }
}
