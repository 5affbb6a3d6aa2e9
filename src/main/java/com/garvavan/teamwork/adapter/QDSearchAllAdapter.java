/*
 * Shows mixed search results in three recycled row kinds: spacer (type 0), section title (type 1)
 * and a shared item_contact row for every other type. The result list is replaced by setData and
 * its aliases, grown by addData, or emptied by the clear methods. The keyword from setKeyword or
 * search is only read at bind time, so the list must be refreshed for a new keyword to show.
 * getView resets the shared row's parts for each type, then fills name, icon, check mark, subject
 * or hit count and time, running names and subjects through highlight.
 */
package com.garvavan.teamwork.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvavan.teamwork.R;
import com.garvavan.teamwork.entity.QDSearchEntity;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtil;
import unnamed.DateFormatUtil;
import unnamed.ImageLoaderUtil;

/**
 * Search results by QDSearchEntity type: 0 spacer, 1 section title, 2 group, 3 user, 4 and 5 a
 * group or person chat with message hits, 6 to 9 "see more" rows. The keyword is highlighted in
 * names and messages; once setSelectedIds was called, users carry a check mark.
 */
public class QDSearchAllAdapter extends BaseAdapter {
    /**
     * Starts empty so getCount works at once; setData(null) would make getCount and addData fail.
     */
    public List<QDSearchEntity> data = new ArrayList<>();
    public Context context;
    /**
     * An empty or null keyword leaves all text uncoloured.
     */
    public String keyword = "";
    /**
     * Null means no check marks; any non-null list, even an empty one, turns on marks for type 3
     * rows.
     */
    public List<String> selectedIds;

    public QDSearchAllAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<QDSearchEntity> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void setItems(List<QDSearchEntity> data) {
        setData(data);
    }

    public void setResults(List<QDSearchEntity> data) {
        setData(data);
    }

    /**
     * Appends to whatever list setData stored, so that list must support addAll.
     */
    public void addData(List<QDSearchEntity> more) {
        data.addAll(more);
        notifyDataSetChanged();
    }

    public void clearData() {
        // A fresh list is set rather than clearing the stored one, so a list the caller passed
        // earlier is left unchanged.
        setData(new ArrayList<QDSearchEntity>());
    }

    public void clear() {
        clearData();
    }

    public void clearItems() {
        clearData();
    }

    /**
     * Does not refresh; the new keyword shows on the next notifyDataSetChanged or bind.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void search(String keyword) {
        setKeyword(keyword);
    }

    public void setSelectedIds(List<String> selectedIds) {
        this.selectedIds = selectedIds;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public QDSearchEntity getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        int type = data.get(position).getType();
        // E.g. 0 stays 0, 1 stays 1, and 5 or 8 both become 2.
        return type == 0 || type == 1 ? type : 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        QDSearchEntity entity = data.get(position);
        int type = entity.getType();
        if (type == 0) {
            if (convertView == null) {
                convertView = new View(context);
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AppUtil.dpToPx(context, 10)));
            }
            return convertView;
        }
        if (type == 1) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_contact_title, null);
            }
            ((TextView) convertView.findViewById(R.id.tv_name)).setText(entity.getName());
            return convertView;
        }
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_contact, null);
        }
        ImageView checkView = (ImageView) convertView.findViewById(R.id.iv_check);
        ImageView iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
        TextView nameView = (TextView) convertView.findViewById(R.id.tv_name);
        TextView descView = (TextView) convertView.findViewById(R.id.tv_desc);
        TextView timeView = (TextView) convertView.findViewById(R.id.tv_time);
        // Every type of 6 or more is treated as a "see more" row: no icon, an arrow, and fixed
        // text.
        boolean more = type >= 6;
        iconView.setVisibility(more ? View.GONE : View.VISIBLE);
        convertView.findViewById(R.id.iv_arrow).setVisibility(more ? View.VISIBLE : View.GONE);
        checkView.setVisibility(type == 3 && selectedIds != null ? View.VISIBLE : View.GONE);
        timeView.setVisibility(View.GONE);
        // The subject is hidden when empty; it can still be shown again below to hold a hit count.
        descView.setVisibility(TextUtils.isEmpty(entity.getSubject()) || more ? View.GONE : View.VISIBLE);
        if (more) {
            nameView.setText(R.string.see_more);
            return convertView;
        }
        nameView.setText(highlight(entity.getName()));
        if (type == 2 || type == 4) {
            ImageLoaderUtil.getInstance().loadGroupAvatar(context, entity.getIcon(), iconView);
        } else {
            ImageLoaderUtil.getInstance().loadAvatar(context, entity.getId(), entity.getName(), entity.getIcon(), iconView);
        }
        if (type == 3 && selectedIds != null) {
            checkView.setImageResource(selectedIds.contains(entity.getId()) ? R.mipmap.ic_rounded_selected : R.mipmap.ic_rounded_unselect);
        }
        // More than one hit shows a count instead of the subject and no time, e.g. a count of 3
        // passes "3" to search_message_count. A single hit shows the highlighted subject with its
        // time.
        if ((type == 4 || type == 5) && entity.getCount() > 1) {
            descView.setVisibility(View.VISIBLE);
            descView.setText(context.getString(R.string.search_message_count, String.valueOf(entity.getCount())));
        } else {
            descView.setText(highlight(entity.getSubject()));
            if (type == 4 || type == 5) {
                // message times are in microseconds
                timeView.setVisibility(View.VISIBLE);
                // Dividing by 1000 turns microseconds into milliseconds, e.g.
                // 1,700,000,000,000,000 becomes 1,700,000,000,000.
                timeView.setText(DateFormatUtil.formatChatTime(context, entity.getTime() / 1000));
            }
        }
        return convertView;
    }

    /**
     * Colours every occurrence of the keyword, ignoring case.
     */
    public final CharSequence highlight(String text) {
        // Null or empty text is returned unchanged. An empty keyword also returns early; an empty
        // key would otherwise match at the same index forever in the loop below.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(keyword)) {
            return text;
        }
        SpannableString span = new SpannableString(text);
        String lower = text.toLowerCase();
        String key = keyword.toLowerCase();
        int color = context.getResources().getColor(R.color.colorBlue);
        // Matching uses the lowercase forms and resumes after each match, so matches never
        // overlap: "aa" in "aaaa" colours 0–2 and 2–4, while "aaa" in "aaaa" colours only 0–3.
        for (int i = lower.indexOf(key); i >= 0; i = lower.indexOf(key, i + key.length())) {
            span.setSpan(new ForegroundColorSpan(color), i, i + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }
}
