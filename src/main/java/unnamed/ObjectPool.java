/*
 * Holds a size that is fixed at construction; nothing else is stored.
 */
package unnamed;

public final class ObjectPool {
    public final int size;

    public ObjectPool(int size) {
        this.size = size;
    }
}
