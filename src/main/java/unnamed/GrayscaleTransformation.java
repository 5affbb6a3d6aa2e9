/*
 * Glide bitmap transformation that redraws the source bitmap through a zero-saturation color
 * matrix, producing a grayscale copy at the source size. All instances are interchangeable:
 * equals, hashCode and the disk cache key all derive from the fixed ID string, so Glide can reuse
 * cached results across instances.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import java.security.MessageDigest;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * 转换为灰度图像.
 */
public class GrayscaleTransformation extends BitmapTransformation {
    /**
     * Fixed identity used for both hashCode and the disk cache key; changing it makes Glide miss
     * previously cached grayscale results.
     */
    private static final String ID = "jp.wasabeef.glide.transformations.GrayscaleTransformation.1";

    public GrayscaleTransformation() {
    }

    @Override
    public Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Requested outWidth and outHeight are ignored and the result keeps the source dimensions;
        // a null source config falls back to ARGB_8888.
        Bitmap result = pool.get(toTransform.getWidth(), toTransform.getHeight(),
                toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888);

        result.setDensity(toTransform.getDensity());
        Canvas canvas = new Canvas(result);

        ColorMatrix saturation = new ColorMatrix();
        // Saturation 0 turns each pixel into a weighted gray of its red, green and blue values and
        // keeps alpha.
        saturation.setSaturation(0f);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(saturation));
        canvas.drawBitmap(toTransform, 0, 0, paint);

        return result;
    }

    @Override
    public boolean equals(Object o) {
        // The transformation has no parameters, so any two instances are equal, which matches the
        // constant hashCode.
        return o instanceof GrayscaleTransformation;
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(Key.CHARSET));
    }

    @Override
    public String toString() {
        return "GrayscaleTransformation()";
    }
}
