package unnamed;

/** Names a patch; its stored state and loaded flag are kept under this name. */
public interface PatchListener {
    String getName();
}
