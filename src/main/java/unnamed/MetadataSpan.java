/*
 * Holds a span's start and end as longs, alongside a fixed eight-byte signature constant named for
 * PNG.
 */
package unnamed;

public final class MetadataSpan {
    public static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    public final long start;
    public final long end;

    public MetadataSpan(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
