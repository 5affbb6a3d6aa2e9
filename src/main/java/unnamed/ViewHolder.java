/*
 * Looks up the avatar, name, time and content-frame children of one row in the constructor and
 * keeps them in public fields. The casts throw ClassCastException if those ids name views of other
 * types.
 */
package unnamed;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvavan.teamwork.R;

/**
 * Holder of a merged-message row (item_merge_message).
 */
public class ViewHolder {
    public ImageView ivAvatar;
    public TextView tvName;
    public TextView tvTime;
    public FrameLayout flContent;

    public ViewHolder(View view) {
        ivAvatar = (ImageView) view.findViewById(R.id.iv_avatar);
        tvName = (TextView) view.findViewById(R.id.tv_name);
        tvTime = (TextView) view.findViewById(R.id.tv_time);
        flContent = (FrameLayout) view.findViewById(R.id.fl_content);
    }
}
