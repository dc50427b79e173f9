/*
 * Reads an input stream to its end into one byte array and leaves the stream open.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class StreamUtil {
    public static byte[] readBytes(InputStream input) throws IOException {
        return input.readAllBytes();
    }
}
