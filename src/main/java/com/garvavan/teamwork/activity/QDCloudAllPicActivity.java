/*
 * Shows a titled grid of the image URLs passed in "imgList", with the title taken from the "title"
 * extra. Tapping a cell opens the image previewer with the same list, starting at the tapped
 * index.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.garvavan.teamwork.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.ImageLoaderUtil;
import unnamed.MultiItemClickListener;

public class QDCloudAllPicActivity extends QDBaseActivity {

    public GridView gridView;
    public List<String> imageUrls;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_all_pic);
        initTitleView();
        tvTitleBack.setText(getIntent().getStringExtra("title"));
        gridView = findViewById(R.id.grid_view);
        imageUrls = getIntent().getStringArrayListExtra("imgList");
        gridView.setAdapter(new ImageAdapter());
        gridView.setOnItemClickListener(new MultiItemClickListener() {
            @Override
            public void OnMultiItemClickListener(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, QDPreviewImgActivity.class);
                // The cast holds because getStringArrayListExtra returns an ArrayList.
                intent.putStringArrayListExtra("imgList", (ArrayList<String>) imageUrls);
                intent.putExtra("position", position);
                context.startActivity(intent);
            }
        });
    }

    public class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A missing "imgList" extra leaves imageUrls null, which shows an empty grid instead
            // of failing.
            return imageUrls == null ? 0 : imageUrls.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ImageView iconView;
            // A recycled cell keeps its ImageView in the view tag, so only newly inflated cells
            // call findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_search_photo, null);
                iconView = convertView.findViewById(R.id.iv_icon);
                convertView.setTag(iconView);
            } else {
                iconView = (ImageView) convertView.getTag();
            }
            ImageLoaderUtil.getInstance().displayImage(context, imageUrls.get(i), iconView);
            return convertView;
        }
    }
}
