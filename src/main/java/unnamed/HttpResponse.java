package unnamed;

import java.util.Map;

public final class HttpResponse {
    public final int status;
    /**
     * Header names in lower case, each with its first value.
     */
    public final Map<String, String> headers;
    public final byte[] body;
    /**
     * The body bytes received, whether kept in memory or written to a file.
     */
    public final long contentLength;

    public HttpResponse(int status, Map<String, String> headers, byte[] body, long contentLength) {
        this.status = status;
        this.headers = headers;
        this.body = body;
        this.contentLength = contentLength;
    }
}
