/*
 * Pairs a Channels constant with an int value, as one ChannelHandler2 entry.
 */
package unnamed;

public final class ChannelRegistration implements ChannelHandler2 {
    public final Channels channel;
    public final int value;

    public ChannelRegistration(Channels channel, int value) {
        this.channel = channel;
        this.value = value;
    }
}
