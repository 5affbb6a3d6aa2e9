package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Bitmaps the app makes and keeps: saved pictures, letter avatars and group avatars.
 */
public class BitmapSaver {
    public static final int AVATAR_SIZE = 120;
    public static final int GROUP_AVATAR_SIZE = 240;
    public static final int[] AVATAR_COLORS = {0xFF4D81EB, 0xFF36B37E, 0xFFF5A623, 0xFFE8554E, 0xFF8E6CEF, 0xFF26A5C9};

    /**
     * toAppDir true: a PNG in StoragePaths.imageDir, named name_<time>.png, whose path is returned.
     * False: into the phone's gallery; returns the gallery item's content URI. Null on failure.
     */
    public static String saveBitmap(Bitmap bitmap, String name, Context context, boolean toAppDir) {
        if (!toAppDir) {
            return MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, name + "_" + System.currentTimeMillis(), null);
        }
        String path = StoragePaths.imageDir + name + "_" + System.currentTimeMillis() + ".png";
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return path;
    }

    /**
     * Avatar of a user without a picture: the first character of the name (or the id) in white on
     * a colour picked by the user id.
     */
    public static Bitmap createDefaultAvatar(Context context, String userId, String displayName) {
        String text = TextUtils.isEmpty(displayName) ? userId : displayName;
        text = TextUtils.isEmpty(text) ? "" : text.substring(0, 1).toUpperCase();
        Bitmap bitmap = Bitmap.createBitmap(AVATAR_SIZE, AVATAR_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int hash = String.valueOf(userId).hashCode() & Integer.MAX_VALUE;
        canvas.drawColor(AVATAR_COLORS[hash % AVATAR_COLORS.length]);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(AVATAR_SIZE / 2.5f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, AVATAR_SIZE / 2f, AVATAR_SIZE / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return bitmap;
    }

    /**
     * Group avatar: up to 9 member avatars in a grid (1, 2x2 or 3x3) with gap pixels between them;
     * an incomplete row goes on top, centred.
     */
    public static Bitmap combineBitmaps(Context context, int gap, List<Bitmap> bitmaps) {
        int count = Math.min(bitmaps.size(), 9);
        int columns = count == 1 ? 1 : count <= 4 ? 2 : 3;
        int rows = (count + columns - 1) / columns;
        int cell = (GROUP_AVATAR_SIZE - gap * (columns + 1)) / columns;
        int firstRow = count - (rows - 1) * columns;
        int top = (GROUP_AVATAR_SIZE - rows * cell - (rows - 1) * gap) / 2;
        Bitmap result = Bitmap.createBitmap(GROUP_AVATAR_SIZE, GROUP_AVATAR_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(0xFFDDDEE0);
        for (int i = 0; i < count; i++) {
            int row = i < firstRow ? 0 : 1 + (i - firstRow) / columns;
            int column = i < firstRow ? i : (i - firstRow) % columns;
            int inRow = i < firstRow ? firstRow : columns;
            int left = (GROUP_AVATAR_SIZE - inRow * cell - (inRow - 1) * gap) / 2 + column * (cell + gap);
            int y = top + row * (cell + gap);
            canvas.drawBitmap(bitmaps.get(i), null, new Rect(left, y, left + cell, y + cell), null);
        }
        return result;
    }

    public static Bitmap createGroupAvatar(Context context, int gap, List<Bitmap> bitmaps) {
        return combineBitmaps(context, gap, bitmaps);
    }
}
