/*
 * Glide transformation that center-crops a bitmap to the requested size and redraws it as a
 * rounded rectangle through a bitmap shader. The radius is given in dip and converted to pixels.
 * It is kept per instance for transform and the cache key, and also in a static field that the
 * public two-argument roundBitmap reads.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import java.security.MessageDigest;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

public class RoundedCornersTransformation extends BitmapTransformation {

    /**
     * Static field: each new instance overwrites it; the static roundBitmap draws with it.
     */
    public static float radiusPx;

    private final float instanceRadiusPx;

    public RoundedCornersTransformation(int radiusDip) {
        // Uses the system display density, not a Context's. For example, density 3.0 with
        // radiusDip 8 gives 24.0 px, which static callers then also see.
        radiusPx = Resources.getSystem().getDisplayMetrics().density * radiusDip;
        instanceRadiusPx = radiusPx;
    }

    @Override
    public Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap transform = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
        return roundBitmap(pool, transform, instanceRadiusPx);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Putting the radius in the key keeps cached results for different radii apart; an 8-dip
        // instance at density 3.0 adds the class name followed by ":24.0".
        String id = getClass().getName() + ":" + instanceRadiusPx;
        messageDigest.update(id.getBytes(Key.CHARSET));
    }

    public static Bitmap roundBitmap(BitmapPool pool, Bitmap bmp) {
        return roundBitmap(pool, bmp, radiusPx);
    }

    private static Bitmap roundBitmap(BitmapPool pool, Bitmap bmp, float radius) {
        if (null == bmp) return null;

        // The output has the source's size, not outWidth and outHeight directly; in transform the
        // center crop has already matched them. ARGB_8888 keeps the alpha needed for the cut
        // corners, and a new bitmap is created only if the pool gives none.
        Bitmap toTransform = pool.get(bmp.getWidth(),
                bmp.getHeight(), Bitmap.Config.ARGB_8888);
        if (null == toTransform) {
            toTransform = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(),
                    Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(toTransform);

        Paint paint = new Paint();
        paint.setShader(new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        RectF rectF = new RectF(0f, 0f, bmp.getWidth(), bmp.getHeight());
        // CLAMP tiling repeats edge pixels, but these never show because the rectangle covers the
        // source exactly. Anti-aliasing smooths the curved corner edges.
        canvas.drawRoundRect(rectF, radius, radius, paint);

        return toTransform;
    }

}
