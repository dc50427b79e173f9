/*
 * Supplies an array of ChannelHandler2 entries through createHandlers.
 */
package unnamed;

public interface HandlerFactory {
    ChannelHandler2[] createHandlers();
}
