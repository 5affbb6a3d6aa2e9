/*
 * Lays out a list of QDApply entries as a sectioned list. Entries with an empty id render as plain
 * header rows from item_contact_title. The rest become request rows from item_apply, with icon,
 * name, validation text and a status label. Reporting two view types keeps ListView from handing a
 * header view to a request row, or the reverse.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldanix.base.bean.QDApply;
import com.garvavan.teamwork.R;

import java.util.List;

/**
 * Friend and group requests. Entries without an id are section headers carrying only a name.
 */
public class ApplyAdapter extends BaseAdapter {
    public Context context;
    public List<QDApply> applies;

    public ApplyAdapter(Context context, List<QDApply> applies) {
        this.context = context;
        this.applies = applies;
    }

    public void setData(List<QDApply> applies) {
        this.applies = applies;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return applies.size();
    }

    @Override
    public QDApply getItem(int position) {
        return applies.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Two types, so recycled views are reused only within their own layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a header (null or empty id); type 1 is a request.
        return TextUtils.isEmpty(applies.get(position).getId()) ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers cannot be clicked or selected; only request rows respond.
        return getItemViewType(position) == 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        QDApply apply = applies.get(position);
        // A non-null convertView here is always a header view, because recycling follows
        // getItemViewType.
        if (getItemViewType(position) == 0) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_contact_title, null);
            }
            ((TextView) convertView.findViewById(R.id.tv_name)).setText(apply.getName());
            return convertView;
        }
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_apply, null);
        }
        ImageView iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
        // group requests (type 1) carry the group name in extData, friend requests the avatar
        if (apply.getType() == 1) {
            iconView.setImageResource(R.mipmap.ic_default_group_icon);
        } else {
            ImageLoaderUtil.getInstance().loadAvatar(context, apply.getId(), apply.getName(), apply.getExtData(), iconView);
        }
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(apply.getName());
        ((TextView) convertView.findViewById(R.id.tv_content)).setText(apply.getValidation());
        // tv_status is shown only for status 1 and hidden for any other value.
        convertView.findViewById(R.id.tv_status).setVisibility(apply.getStatus() == 1 ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
