package unnamed;

import android.content.Context;

/**
 * Resource ids looked up by name; 0 when the app has no such resource.
 */
public class ResourceUtil {

    /**
     * An image: a drawable of that name, else a mipmap.
     */
    public static int getResId(Context context, String name) {
        int id = getId(context, name, "drawable");
        return id != 0 ? id : getMipmapId(context, name);
    }

    public static int getResourceId(Context context, String name) {
        return getResId(context, name);
    }

    public static int getStringId(Context context, String name) {
        return getId(context, name, "string");
    }

    public static int getMipmapId(Context context, String name) {
        return getId(context, name, "mipmap");
    }

    private static int getId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
