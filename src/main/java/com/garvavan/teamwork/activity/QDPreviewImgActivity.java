/*
 * Shows the strings passed in the intent as full-screen pages the user can swipe through, with an
 * "n/total" counter. onCreate reads the extras and builds a PagerAdapter. The adapter creates one
 * ImageView per page when the pager needs it and removes that view when the pager drops it. A page
 * listener keeps the counter in step with the visible page. The counter is also set once by hand
 * for the page the screen opens on.
 */
package com.garvavan.teamwork.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garvavan.teamwork.R;

import java.util.List;

import unnamed.ImageLoaderUtil;

/**
 * Full-screen pager over "imgList" (URLs or local paths), opened at "position"; a tap closes it.
 * Images of secret chats ("isSecret") cannot be captured by screenshots.
 */
public class QDPreviewImgActivity extends QDBaseActivity {
    public ViewPager viewPager;
    public TextView indexText;
    public List<String> imgList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This is set before super.onCreate, so the value is already in place while the base
        // class's onCreate runs.
        isFullScreen = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_img);
        if (getIntent().getBooleanExtra("isSecret", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        // The list must be present, because getCount and showIndex read its size.
        imgList = getIntent().getStringArrayListExtra("imgList");
        viewPager = findViewById(R.id.view_pager);
        indexText = findViewById(R.id.tv_index);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // There is one page for each string in the list.
                return imgList.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page's view itself as its key, so comparing
                // identities is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A fresh ImageView is made for each page, and views are never reused between
                // positions.
                ImageView imageView = new ImageView(context);
                ImageLoaderUtil.getInstance().loadImage(context, imgList.get(position), imageView);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                // The view fills the pager, and destroyItem later removes this same object.
                container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
        // If the start position is the page already shown (for example 0), setCurrentItem fires no
        // onPageSelected, so showIndex is also called directly.
        int position = getIntent().getIntExtra("position", 0);
        viewPager.setCurrentItem(position);
        showIndex(position);
    }

    public final void showIndex(int position) {
        // The counter is hidden when there is only one image. For position 2 of 5 images it reads
        // "3/5".
        indexText.setVisibility(imgList.size() > 1 ? View.VISIBLE : View.GONE);
        indexText.setText((position + 1) + "/" + imgList.size());
    }
}
