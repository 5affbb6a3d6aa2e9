package unnamed;

import java.util.HashSet;
import java.util.Set;

/** Names of the patches loaded into this process. */
public class PatchStatus {
    public static Set<String> loaded = new HashSet<String>();

    public static boolean isLoaded(PatchListener listener) {
        return loaded.contains(listener.getName());
    }
}
