package com.garvavan.teamwork.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.youth.banner.loader.ImageLoader;

import unnamed.AppUtil;
import unnamed.bk0;
import unnamed.fg1;
import unnamed.or0;
import unnamed.wj0;

/**
 * Banner image loader; the path given by the banner must be a String, or the cast throws
 * ClassCastException.
 */
public class GlideImageLoader extends ImageLoader {
    /**
     * The path goes through AppUtil.getImageUrl before it is loaded, and a gray ColorDrawable is
     * passed into the same request chain.
     */
    @Override
    public void displayImage(Context context, Object path, ImageView imageView) {
        ((bk0) wj0.d(context).a(AppUtil.getImageUrl((String) path)).a(or0.b(new fg1(5)))
                .a(new ColorDrawable(Color.GRAY))).a(imageView);
    }
}
