/*
 * Marker interface with no methods; ByteSourceWrapper holds one instance.
 */
package unnamed;

public interface ByteSource {
}
