/*
 * Marker type for message codecs; it declares no methods, and StandardCodec implements it.
 */
package unnamed;

public interface MessageCodec {
}
