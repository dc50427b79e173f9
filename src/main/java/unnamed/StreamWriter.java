/*
 * A callback that writes a Payload to a given output stream and may throw IOException.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public interface StreamWriter {
    void write(OutputStream out, Payload payload) throws IOException;
}
