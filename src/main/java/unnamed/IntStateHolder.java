/*
 * Holds a single int, starting at 0, in a lazily created shared instance; setValue and getValue
 * read and write it without locking.
 */
package unnamed;

public class IntStateHolder {
    public static IntStateHolder instance;
    public int value = 0;

    public static IntStateHolder getInstance() {
        if (instance == null) {
            synchronized (IntStateHolder.class) {
                if (instance == null) {
                    instance = new IntStateHolder();
                }
            }
        }
        return instance;
    }

    public void setValue(int newValue) {
        this.value = newValue;
    }

    public int getValue() {
        return this.value;
    }
}
