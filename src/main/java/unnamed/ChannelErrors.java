/*
 * Builds the "channel-error" FlutterError for a channel without a connection, quoting the channel
 * name.
 */
package unnamed;

public final class ChannelErrors {
    private ChannelErrors() {
    }

    public static FlutterError createConnectionError(String channel) {
        return new FlutterError("channel-error", "Unable to establish connection on channel: '" + channel + "'.", "");
    }
}
