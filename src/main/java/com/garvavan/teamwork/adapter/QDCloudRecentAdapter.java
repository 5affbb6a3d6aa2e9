/*
 * Feeds the recent-files RecyclerView of QDCloudActivity from a single flat list that mixes date
 * headers, image tiles and file rows. getItemViewType and onCreateViewHolder pick the layout, and
 * onBindViewHolder branches again on the entry type. Taps call back into the activity: an image
 * opens the day's picture list or a preview, and a file opens that file.
 */
package com.garvavan.teamwork.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavan.teamwork.R;
import com.garvavan.teamwork.activity.QDCloudActivity;
import com.garvavan.teamwork.entity.QDCloud;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtil;
import unnamed.DateFormatUtil;
import unnamed.ImageLoaderUtil;
import unnamed.MultiClickListener;

/**
 * Recent cloud files of QDCloudActivity (the context): date rows (type 7), images (type 8, view
 * type 1, four to a grid row; the fourth shows "+N" for the day's hidden ones) and other files
 * (type 5).
 */
public class QDCloudRecentAdapter extends RecyclerView.Adapter<QDCloudRecentAdapter.Holder> {
    public List<QDCloud> data = new ArrayList<>();
    public Context context;

    public QDCloudRecentAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<QDCloud> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        int type = data.get(position).getType();
        // Any type other than 8 or 7 becomes view type 2; for example, a type 5 file gets the
        // item_cloud layout.
        return type == 8 ? 1 : type == 7 ? 0 : 2;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == 1 ? R.layout.item_cloud_pic : viewType == 0 ? R.layout.item_contact_title : R.layout.item_cloud;
        return new Holder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final QDCloud cloud = data.get(position);
        // The context is cast on every bind, so the adapter works only inside QDCloudActivity.
        final QDCloudActivity activity = (QDCloudActivity) context;
        View view = holder.itemView;
        // Date header rows only set their text and get no click handler.
        if (cloud.getType() == 7) {
            ((TextView) view.findViewById(R.id.tv_name)).setText(cloud.getName());
            return;
        }
        ImageView iconView = (ImageView) view.findViewById(R.id.iv_icon);
        if (cloud.getType() == 8) {
            // the same day key QDCloudActivity groups the images under
            final String date = DateFormatUtil.format(cloud.getOpTime() * 1000L, "yyyy-MM-dd");
            // A moreCount above 0 marks the tile that stands for the day's hidden images. For
            // example, moreCount 3 shows "+3", and a tap opens the whole day instead of a single
            // preview.
            final boolean more = cloud.getMoreCount() > 0;
            ImageLoaderUtil.getInstance().loadImage(context, cloud.getUrl(), iconView);
            TextView countView = (TextView) view.findViewById(R.id.tv_count);
            countView.setVisibility(more ? View.VISIBLE : View.GONE);
            // The text is set even when hidden; visibility alone decides whether it shows.
            countView.setText("+" + cloud.getMoreCount());
            view.setOnClickListener(new MultiClickListener() {
                @Override
                public void onMultiClick(View v) {
                    if (more) {
                        activity.openAllPics(date);
                    } else {
                        activity.openPreview(date, cloud.getUrl());
                    }
                }
            });
            return;
        }
        // Any type other than 7 and 8 is drawn as a file row, with an icon chosen by file name,
        // the size and the creator.
        iconView.setImageResource(AppUtil.getFileIconRes(context, cloud.getName()));
        ((TextView) view.findViewById(R.id.tv_name)).setText(cloud.getName());
        ((TextView) view.findViewById(R.id.tv_desc)).setText(AppUtil.formatFileSize(cloud.getSize()) + "  " + cloud.getCreateName());
        view.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                activity.openCloudFile(cloud);
            }
        });
    }

    /**
     * Holds only itemView, so child views are looked up again on each bind.
     */
    public static class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }
}
