/*
 * Binds a channel name, codec and task queue to a messenger; setMessageHandler registers a handler
 * with that messenger under the channel's name, and the other fields are only held.
 */
package unnamed;

public final class MessageChannel {
    public final BinaryMessenger messenger;
    public final String name;
    public final MessageCodec codec;
    public final Object taskQueue;

    public MessageChannel(BinaryMessenger messenger, String name, MessageCodec codec, Object taskQueue) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
        this.taskQueue = taskQueue;
    }

    // A null handler clears the channel.
    public void setMessageHandler(CallHandler handler) {
        messenger.setMessageHandler(name, handler);
    }
}
