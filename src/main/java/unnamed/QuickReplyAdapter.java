/*
 * Backs a list of reply texts: getView inflates item_quick_reply only for rows that are not
 * recycled and sets the text and the divider's visibility on every call. The list is held by
 * reference, so the caller's changes show after notifyDataSetChanged.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garvavan.teamwork.R;

import java.util.List;

/**
 * Quick replies of the chat input, one text a row, with a line under each when showLine.
 */
public class QuickReplyAdapter extends BaseAdapter {
    public Context context;
    public List<String> replies;
    public boolean showLine;

    public QuickReplyAdapter(Context context, List<String> replies, boolean showLine) {
        this.context = context;
        this.replies = replies;
        this.showLine = showLine;
    }

    @Override
    public int getCount() {
        return replies.size();
    }

    @Override
    public String getItem(int position) {
        return replies.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every id is 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with no parent, so the root layout parameters of the row layout are not
            // applied.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_quick_reply, null);
        }
        ((TextView) convertView.findViewById(R.id.tv_content)).setText(replies.get(position));
        convertView.findViewById(R.id.iv_line).setVisibility(showLine ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
