/*
 * Wraps a byte array; StreamWriter.write takes one of these to write out.
 */
package unnamed;

public final class Payload {
    public final byte[] bytes;

    public Payload(byte[] bytes) {
        this.bytes = bytes;
    }
}
