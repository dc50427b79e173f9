package unnamed;

/**
 * The engine's messenger. A null handler clears the channel.
 */
public interface BinaryMessenger {
    void setMessageHandler(String channel, CallHandler handler);
}
