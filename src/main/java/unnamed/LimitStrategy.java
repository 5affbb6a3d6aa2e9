package unnamed;

/** One limit in a chain; next, when set, is the following limit. */
public abstract class LimitStrategy {
    public LimitStrategy next;

    public abstract boolean isLimitReached();

    public abstract int getRemaining();

    public abstract void recordUsage(int count);
}
