package unnamed;

/**
 * Receives a reply; also serves as the result callback of CallHandler.handleCall.
 */
public interface ResponseHandler {
    void handleResponse(Object reply);
}
