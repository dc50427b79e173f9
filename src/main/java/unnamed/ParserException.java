/*
 * A checked IOException carrying a message and a cause; create takes the cause first and the
 * message second.
 */
package unnamed;

import java.io.IOException;

public final class ParserException extends IOException {

    public ParserException(String message, Throwable cause) {
        super(message, cause);
    }

    public static ParserException create(Throwable cause, String message) {
        return new ParserException(message, cause);
    }
}
