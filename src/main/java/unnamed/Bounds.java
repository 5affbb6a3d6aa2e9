/*
 * Read-only view of a rectangle's four float edges.
 */
package unnamed;

public interface Bounds {
    float getLeft();

    /** 上 */
    float getTop();

    /** 右 */
    float getRight();

    /** 下 */
    float getBottom();
}
