package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvavan.teamwork.R;

/**
 * ViewHolder for item views in list
 */
public class ItemViewHolder {
    /**
     * Icon that shows whether the row is selected.
     */
    public ImageView checkIcon;    // 选中/未选中 图标
    public TextView nameText;                // 名字TextView

    public TextView executorText;
    public TextView countText;
    public TextView timeText;
    public TextView statusText;
    public ImageView iconView;
    public TextView subtitleView;
    public TextView sizeView;

    /**
     * Looks each child view up once, so an adapter can keep this holder with a recycled row
     * instead of searching again. A view id missing from the row layout leaves its field null.
     */
    public ItemViewHolder(View convertView) {
        checkIcon = (ImageView) convertView.findViewById(R.id.iv_check);
        nameText = (TextView) convertView.findViewById(R.id.tv_name);
        statusText = (TextView) convertView.findViewById(R.id.tv_status);
        executorText = (TextView) convertView.findViewById(R.id.tv_executor);
        timeText = (TextView) convertView.findViewById(R.id.tv_time);
        countText = (TextView) convertView.findViewById(R.id.tv_count);
        iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
        subtitleView = (TextView) convertView.findViewById(R.id.tv_desc);
        sizeView = (TextView) convertView.findViewById(R.id.tv_size);
    }
}
