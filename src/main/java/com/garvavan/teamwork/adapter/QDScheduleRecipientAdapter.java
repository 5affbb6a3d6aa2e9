/*
 * Shows a list of schedule recipients as item_contact rows, taken from the list setData keeps; a
 * null list shows nothing. Each bind loads the avatar from the recipient's id and name with an
 * empty url, then sets the name.
 */
package com.garvavan.teamwork.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldanix.base.model.QDSchedule;
import com.garvavan.teamwork.R;

import java.util.List;

import unnamed.ImageLoaderUtil;

/**
 * Recipients of a schedule (one tab: unconfirmed or confirmed), with avatar and name.
 */
public class QDScheduleRecipientAdapter extends BaseAdapter {
    public List<QDSchedule.Bean> recipients;
    public Context context;

    public QDScheduleRecipientAdapter(Context context) {
        this.context = context;
    }

    /**
     * The new list replaces the old one, is not copied, and the rows are refreshed at once.
     */
    public void setData(List<QDSchedule.Bean> recipients) {
        this.recipients = recipients;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return recipients == null ? 0 : recipients.size();
    }

    @Override
    public QDSchedule.Bean getItem(int position) {
        return recipients.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_contact, null);
        }
        QDSchedule.Bean recipient = recipients.get(position);
        // the bean carries no avatar url, so the loader draws the default one for the user
        ImageLoaderUtil.getInstance().loadAvatar(context, recipient.getId(), recipient.getName(), "",
                (ImageView) convertView.findViewById(R.id.iv_icon));
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(recipient.getName());
        return convertView;
    }
}
