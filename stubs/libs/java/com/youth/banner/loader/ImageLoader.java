// Stand-in for banner 1.4's ImageLoader (com.youth.banner 1.4.x is not on Maven Central): makes and fills a page's image view.
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {

    public abstract void displayImage(Context context, Object path, ImageView imageView);

    public ImageView createImageView(Context context) {
        return new ImageView(context);
    }
}
