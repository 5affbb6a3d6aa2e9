package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image formats that every client shows: JPEG, PNG and GIF.
 */
public class ImageUtil {

    public static boolean isStandardImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return "image/jpeg".equals(options.outMimeType) || "image/png".equals(options.outMimeType)
                || "image/gif".equals(options.outMimeType);
    }

    /**
     * A JPEG copy in StoragePaths.imageDir; path itself when it cannot be decoded or written.
     */
    public static String convertImage(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return path;
        }
        String target = StoragePaths.imageDir + System.currentTimeMillis() + ".jpg";
        try (FileOutputStream out = new FileOutputStream(target)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return path;
        }
        return target;
    }
}
