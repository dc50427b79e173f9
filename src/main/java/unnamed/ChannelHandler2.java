/*
 * Marker interface for the entries HandlerFactory returns; it declares no methods.
 */
package unnamed;

public interface ChannelHandler2 {
}
