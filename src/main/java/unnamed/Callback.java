package unnamed;

/** Told the results of a check task, or the id of a patch whose install failed. */
public interface Callback {
    void onResult(String value);

    void onError(String id);
}
