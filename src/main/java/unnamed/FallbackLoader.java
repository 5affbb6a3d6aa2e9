package unnamed;

import android.content.Context;

/** Falls back to the built-in code: the stored patch state is dropped, so no patch is trusted on the next start. */
public class FallbackLoader {
    public void load(Context context, PatchListener listener) {
        AppContext.clear(context, listener);
    }
}
