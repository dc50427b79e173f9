/*
 * Gives an int score for an object through isSoftwareCodec.
 */
package unnamed;

public interface CodecScore {
    int isSoftwareCodec(Object obj);
}
