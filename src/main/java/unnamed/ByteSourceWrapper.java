/*
 * Wraps one ByteSource in a final field set at construction.
 */
package unnamed;

public final class ByteSourceWrapper {
    public final ByteSource source;

    public ByteSourceWrapper(ByteSource source) {
        this.source = source;
    }
}
