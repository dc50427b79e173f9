/*
 * A MessageCodec that holds only an integer type; the example builds one with 4.
 */
package unnamed;

public final class StandardCodec implements MessageCodec {
    public final int type;

    public StandardCodec(int type) {
        this.type = type;
    }
}
