package unnamed;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvavan.teamwork.R;
import com.garvavan.teamwork.view.countdownview.CountdownView;

/**
 * Holder of a chat row (item_chat_left / item_chat_right / item_chat_notify). The field names do not
 * tell their role; the comments do. A notify row has only sendButton and replyIcon, the others stay null.
 */
public class ChatViewHolder {
    public TextView sendButton;      // notify / revoke text
    public TextView replyIcon;       // member line under a notify text
    public View inputEdit;           // sending spinner (AnimationDrawable background)
    public View switchIcon;          // send failed, click to resend
    public TextView delLayout;       // read status
    public TextView refreshLayout;   // time header
    public TextView bottomLayout;    // sender name
    public ImageView faceFuncLayout; // avatar
    public View atIcon;              // multi-select check
    public FrameLayout listView;     // content container
    public CountdownView faceIcon;   // secret chat countdown
    public TextView backIcon;        // secret chat countdown label

    public ChatViewHolder(View convertView) {
        sendButton = (TextView) convertView.findViewById(R.id.tv_notify);
        replyIcon = (TextView) convertView.findViewById(R.id.tv_notify_members);
        inputEdit = convertView.findViewById(R.id.iv_sending);
        switchIcon = convertView.findViewById(R.id.iv_failed);
        delLayout = (TextView) convertView.findViewById(R.id.tv_read_status);
        refreshLayout = (TextView) convertView.findViewById(R.id.tv_time);
        bottomLayout = (TextView) convertView.findViewById(R.id.tv_name);
        faceFuncLayout = (ImageView) convertView.findViewById(R.id.iv_avatar);
        atIcon = convertView.findViewById(R.id.iv_check);
        listView = (FrameLayout) convertView.findViewById(R.id.fl_content);
        faceIcon = (CountdownView) convertView.findViewById(R.id.countdown_view);
        backIcon = (TextView) convertView.findViewById(R.id.tv_countdown);
    }
}
