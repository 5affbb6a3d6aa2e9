/*
 * Lists members from the JsonArray kept by QDJsonArrayAdapter, one item_contact row each with
 * avatar and name. Every element must be a JSON object with "id" and "name"; "avatar" is optional,
 * and an empty string is passed to ImageLoaderUtil when it is missing.
 */
package com.garvavan.teamwork.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvavan.teamwork.R;
import com.google.gson.JsonObject;

import unnamed.ImageLoaderUtil;

/**
 * Members to pick for a comment notice, from a JSON array of {id, name, avatar}.
 */
public class QDCommentMembersAdapter extends QDJsonArrayAdapter {
    public QDCommentMembersAdapter(Context context) {
        super(context);
    }

    @Override
    public JsonObject getItem(int position) {
        // getAsJsonObject only accepts object elements, so a non-object element in the array fails
        // here.
        return data.get(position).getAsJsonObject();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_contact, null);
        }
        JsonObject member = getItem(position);
        String name = member.get("name").getAsString();
        String avatar = member.has("avatar") ? member.get("avatar").getAsString() : "";
        ImageLoaderUtil.getInstance().loadAvatar(context, member.get("id").getAsString(), name, avatar,
                (ImageView) convertView.findViewById(R.id.iv_icon));
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(name);
        return convertView;
    }
}
