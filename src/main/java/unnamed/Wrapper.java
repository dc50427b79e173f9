/*
 * Pairs a name with a ByteSourceWrapper; both are fixed at construction.
 */
package unnamed;

public final class Wrapper {
    public final String name;
    public final ByteSourceWrapper source;

    public Wrapper(String name, ByteSourceWrapper source) {
        this.name = name;
        this.source = source;
    }
}
