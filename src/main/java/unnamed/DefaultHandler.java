/*
 * An empty ChannelHandler2 with no state or behaviour of its own.
 */
package unnamed;

public final class DefaultHandler implements ChannelHandler2 {
}
