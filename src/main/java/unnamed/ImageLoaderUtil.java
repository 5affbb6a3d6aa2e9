package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garvavan.teamwork.R;

import java.io.File;

/**
 * Loads images into views with Glide: URLs, local paths and resources. Avatars are server paths;
 * a user without one (or whose one fails) gets the letter avatar of BitmapSaver, a group the
 * default group icon.
 */
public class ImageLoaderUtil {
    public static ImageLoaderUtil instance;

    public static ImageLoaderUtil getInstance() {
        if (instance == null) {
            instance = new ImageLoaderUtil();
        }
        return instance;
    }

    public void loadImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(source(url)).into(imageView);
    }

    /**
     * A server path such as /files/f1/a.png made absolute on the file server; URLs and local files as they are.
     */
    public String source(String url) {
        if (TextUtils.isEmpty(url) || url.contains("://") || new File(url).exists()) {
            return url;
        }
        return AppUtil.toAbsoluteUrl(url);
    }

    public void loadImage(Context context, int resId, ImageView imageView) {
        loadResource(context, resId, imageView);
    }

    public void displayImage(Context context, String url, ImageView imageView) {
        loadImage(context, url, imageView);
    }

    public void display(Context context, String url, ImageView imageView) {
        loadImage(context, url, imageView);
    }

    public void loadLocalImage(Context context, String path, ImageView imageView) {
        loadImage(context, path, imageView);
    }

    public void loadResource(Context context, int resId, ImageView imageView) {
        Glide.with(context).load(resId).into(imageView);
    }

    public void displayImageRes(Context context, int resId, ImageView imageView) {
        loadResource(context, resId, imageView);
    }

    public void loadGif(Context context, String url, ImageView imageView) {
        Glide.with(context).asGif().load(url).into(imageView);
    }

    public void loadImageWithPlaceholder(Context context, String url, ImageView imageView, int placeholder) {
        Glide.with(context).load(url).placeholder(placeholder).into(imageView);
    }

    /**
     * The progress bar shows until the image is in or has failed.
     */
    public void loadImageWithProgress(Context context, String url, ImageView imageView, final ProgressBar progressBar) {
        progressBar.setVisibility(View.VISIBLE);
        Glide.with(context).load(source(url)).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }
        }).into(imageView);
    }

    public void loadAvatar(final Context context, final String userId, final String name, String avatar, final ImageView imageView) {
        if (TextUtils.isEmpty(avatar)) {
            Glide.with(context).clear(imageView);
            imageView.setImageBitmap(BitmapSaver.createDefaultAvatar(context, userId, name));
            return;
        }
        Glide.with(context).load(AppUtil.toAbsoluteUrl(avatar)).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                imageView.setImageBitmap(BitmapSaver.createDefaultAvatar(context, userId, name));
                return true;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        }).into(imageView);
    }

    public void loadUserAvatar(Context context, String userId, String name, String avatar, ImageView imageView) {
        loadAvatar(context, userId, name, avatar, imageView);
    }

    public void load(Context context, String userId, String name, String avatar, ImageView imageView) {
        loadAvatar(context, userId, name, avatar, imageView);
    }

    public void loadGroupAvatar(Context context, String icon, ImageView imageView) {
        Glide.with(context).load(AppUtil.toAbsoluteUrl(icon)).placeholder(R.mipmap.ic_default_group_icon)
                .error(R.mipmap.ic_default_group_icon).into(imageView);
    }

    public void loadGroupIcon(Context context, String icon, ImageView imageView) {
        loadGroupAvatar(context, icon, imageView);
    }
}
