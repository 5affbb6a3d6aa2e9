/*
 * Shows collected messages as item_collection rows, taken from the list setData keeps; removeItem
 * drops one row by position and refreshes. For each row, getView decodes the message data with
 * QDUtil.decodeString and parses it into a JsonObject, then builds the text from the message type.
 * Text goes through EmojiHelper; file and location get a subject prefix plus a name or title;
 * audio and video get the bare subject. Image rows hide the text and instead load the file url,
 * joined to AppUtil.getWebFileServer2, into the thumbnail.
 */
package com.garvavan.teamwork.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldanix.base.bean.QDCollectMessage;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.google.gson.JsonObject;

import java.util.List;

import unnamed.AppUtil;
import unnamed.DateFormatUtil;
import unnamed.EmojiHelper;
import unnamed.ImageLoaderUtil;

/**
 * 收藏列表adapter: the message's content (text, image thumbnail or a [File]/[Voice]... line), its
 * sender and the day it was collected.
 */
public class QDCollectionAdapter extends BaseAdapter {
    public List<QDCollectMessage> messages;
    public Context context;

    public QDCollectionAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<QDCollectMessage> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    /**
     * The position must index the list that setData stored, and that list must allow removal.
     */
    public void removeItem(int position) {
        messages.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages == null ? 0 : messages.size();
    }

    @Override
    public QDCollectMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_collection, null);
        }
        QDCollectMessage message = messages.get(position);
        TextView contentView = (TextView) convertView.findViewById(R.id.tv_content);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_img);
        // The body is parsed again on every bind; it must hold the keys the type reads below, or
        // get(...) yields null before getAsString.
        JsonObject body = QDGson.getGson().fromJson(QDUtil.decodeString(message.getData()), JsonObject.class);
        // indexed as in QDCollectionActivity: 0 image, 1 voice, 2 file, 3 video, 4 location
        String[] subjects = context.getResources().getStringArray(R.array.chat_msg_subject);
        // An image row or a type not listed below keeps this empty text.
        CharSequence content = "";
        String type = message.getType();
        if ("text".equals(type)) {
            content = EmojiHelper.getInstance().parseEmoji(body.get("text").getAsString());
        } else if ("file".equals(type)) {
            // The file name follows the prefix directly, e.g. subjects[2] then "report.pdf".
            content = subjects[2] + body.getAsJsonObject("file").get("name").getAsString();
        } else if ("audio".equals(type)) {
            content = subjects[1];
        } else if ("video".equals(type)) {
            content = subjects[3];
        } else if ("location".equals(type)) {
            // a location keeps its details as JSON text inside "content"
            JsonObject location = QDGson.getGson().fromJson(body.get("content").getAsString(), JsonObject.class);
            content = subjects[4] + location.get("title").getAsString();
        }
        contentView.setText(content);
        // Both visibilities are set on every bind, because a recycled row may have last shown the
        // other kind.
        contentView.setVisibility("image".equals(type) ? View.GONE : View.VISIBLE);
        imageView.setVisibility("image".equals(type) ? View.VISIBLE : View.GONE);
        if ("image".equals(type)) {
            ImageLoaderUtil.getInstance().loadImage(context, AppUtil.getWebFileServer2() + body.getAsJsonObject("file").get("url").getAsString(), imageView);
        }
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(message.getSenderName());
        // createDate is in seconds
        ((TextView) convertView.findViewById(R.id.tv_time)).setText(DateFormatUtil.format(message.getCreateDate() * 1000L, "yyyy/MM/dd"));
        return convertView;
    }
}
