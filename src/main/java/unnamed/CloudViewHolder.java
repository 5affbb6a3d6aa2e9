package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvavan.teamwork.R;

/**
 * Holder of a drive entry row (personal / company drive) in QDCloudSelectActivity.
 */
public class CloudViewHolder {
    public TextView tvName;
    public ImageView ivIcon;

    public CloudViewHolder(View view) {
        tvName = (TextView) view.findViewById(R.id.tv_name);
        ivIcon = (ImageView) view.findViewById(R.id.iv_icon);
    }
}
