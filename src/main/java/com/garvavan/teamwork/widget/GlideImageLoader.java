package com.garvavan.teamwork.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.youth.banner.loader.ImageLoader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import unnamed.AppUtil;

/**
 * Banner image loader; the path given by the banner must be a String, or the cast throws
 * ClassCastException.
 */
public class GlideImageLoader extends ImageLoader {
    /**
     * The path goes through AppUtil.toAbsoluteUrl before it is loaded, and a gray ColorDrawable is
     * passed into the same request chain.
     */
    @Override
    public void displayImage(Context context, Object path, ImageView imageView) {
        Glide.with(context).load(AppUtil.toAbsoluteUrl((String) path)).apply(RequestOptions.bitmapTransform(new RoundedCorners(5)))
                .placeholder(new ColorDrawable(Color.GRAY)).into(imageView);
    }
}
