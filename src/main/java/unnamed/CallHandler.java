package unnamed;

/**
 * Handles one incoming channel message and sends its reply through the callback.
 */
public interface CallHandler {
    void handleCall(Object message, ResponseHandler callback);
}
