/*
 * Adapts a list of QDCloud entries for the cloud drive list and search screens. Each row takes its
 * icon and description from the entry type, and shows a status line for files whose status is 0 or
 * 1. In multi mode, file rows show a check mark whose state comes from selectedIds. The upload
 * methods find file entries by md5 and change them in place, so the list must stay the adapter's
 * between the start and end of an upload. When a row's more button is shown, it calls the
 * listener's onShowMenu.
 */
package com.garvavan.teamwork.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvavan.teamwork.R;
import com.garvavan.teamwork.entity.QDCloud;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import unnamed.AppUtil;
import unnamed.DateFormatUtil;
import unnamed.MultiClickListener;

/**
 * Folders (type 2), files (type 3) and company roots (type 4) of a cloud drive. A file's status is
 * 0 while uploading, 1 when the upload failed, 2 once uploaded and 3 as listed by the server. The
 * row's more button hands the row to the listener; in multi mode files show a check mark.
 */
public class QDCloudAdapter extends BaseAdapter {
    public List<QDCloud> list = new ArrayList<>();
    public Context context;
    public CloudItemListener listener;
    /**
     * When false, no row shows the more button.
     */
    public boolean operable = true;
    public boolean multi;
    /**
     * Checked with contains against each row's getId, so it must hold the same id strings the rows
     * carry.
     */
    public Collection<String> selectedIds = new ArrayList<>();

    public QDCloudAdapter(Context context) {
        this.context = context;
    }

    /**
     * The list is kept, not copied: callers add to and sort the one returned by getList.
     */
    public void setList(List<QDCloud> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public List<QDCloud> getList() {
        return list;
    }

    public void addItem(QDCloud cloud) {
        // New entries go to the top, so a fresh upload appears first.
        list.add(0, cloud);
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        list.remove(position);
        notifyDataSetChanged();
    }

    public void updateName(int position, String name) {
        list.get(position).setName(name);
        notifyDataSetChanged();
    }

    /**
     * The uploading file with this md5 takes the status, and the id and url the server gave it.
     */
    public void updateUploadStatus(String md5, int status, String serverId, String url) {
        // Every file entry with this md5 is updated, so two pending uploads of the same content
        // both change.
        for (QDCloud cloud : list) {
            if (cloud.getType() == 3 && md5.equals(cloud.getMd5())) {
                cloud.setStatus(status);
                cloud.setId(serverId);
                cloud.setUrl(url);
            }
        }
        // Redraws even when no entry matched.
        notifyDataSetChanged();
    }

    public void setUploadFailed(String md5) {
        for (QDCloud cloud : list) {
            if (cloud.getType() == 3 && md5.equals(cloud.getMd5())) {
                // Only the status changes; the id and url stay as they were.
                cloud.setStatus(1);
            }
        }
        notifyDataSetChanged();
    }

    public void setOperable(boolean operable) {
        this.operable = operable;
        notifyDataSetChanged();
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
        notifyDataSetChanged();
    }

    public void setSelectedIds(Collection<String> selectedIds) {
        this.selectedIds = selectedIds;
        notifyDataSetChanged();
    }

    public void setCloudItemListener(CloudItemListener listener) {
        this.listener = listener;
    }

    public void setItemListener(CloudItemListener listener) {
        // Sets the same listener field as setCloudItemListener.
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public QDCloud getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_cloud, null);
        }
        final QDCloud cloud = list.get(position);
        ImageView iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
        TextView descView = (TextView) convertView.findViewById(R.id.tv_desc);
        TextView statusView = (TextView) convertView.findViewById(R.id.tv_status);
        ImageView checkView = (ImageView) convertView.findViewById(R.id.iv_check);
        View moreView = convertView.findViewById(R.id.iv_more);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(cloud.getName());
        // create_time is in seconds
        String time = DateFormatUtil.format(cloud.getCreateTime() * 1000L, "yyyy-MM-dd HH:mm");
        descView.setVisibility(View.VISIBLE);
        statusView.setVisibility(View.GONE);
        // Type 4 hides the description, and type 2 shows the creator and time. Any other type,
        // files included, takes its icon from the file name and shows size and time.
        switch (cloud.getType()) {
            case 2:
                iconView.setImageResource(R.mipmap.ic_cloud_folder);
                descView.setText(cloud.getCreateName() + "  " + time);
                break;
            case 4:
                iconView.setImageResource(R.mipmap.ic_cloud_public);
                descView.setVisibility(View.GONE);
                break;
            default:
                iconView.setImageResource(AppUtil.getFileIconRes(context, cloud.getName()));
                descView.setText(AppUtil.formatFileSize(cloud.getSize()) + "  " + time);
                // Statuses 2 and 3 show no status line. statusView was hidden above for every row,
                // so a recycled row never keeps an old status.
                if (cloud.getStatus() == 0 || cloud.getStatus() == 1) {
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setText(cloud.getStatus() == 0 ? R.string.file_uploading : R.string.file_upload_failed);
                }
                break;
        }
        // Status 1 (failed) counts here as well as 0, so a failed upload also hides the more
        // button.
        boolean uploading = cloud.getType() == 3 && cloud.getStatus() < 2;
        checkView.setVisibility(multi && cloud.getType() == 3 ? View.VISIBLE : View.GONE);
        // The check image is set even while hidden, so it is already correct when multi mode turns
        // on.
        checkView.setImageResource(selectedIds.contains(cloud.getId()) ? R.mipmap.ic_rounded_selected : R.mipmap.ic_rounded_unselect);
        moreView.setVisibility(operable && cloud.getType() != 4 && !uploading ? View.VISIBLE : View.GONE);
        moreView.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                listener.onShowMenu(position, cloud);
            }
        });
        return convertView;
    }

    /**
     * The cloud screen implements onItemClick, the search screen onShowMenu; a row's more button
     * calls onShowMenu, which by default passes on to onItemClick.
     */
    public interface CloudItemListener {
        /**
         * Empty by default, so a listener that overrides neither method ignores taps.
         */
        default void onItemClick(int position, QDCloud cloud) {
        }

        default void onShowMenu(int position, QDCloud cloud) {
            onItemClick(position, cloud);
        }
    }
}
