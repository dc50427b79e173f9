package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtil {
    /**
     * Keeps the headers' order; a repeated name keeps its last value.
     */
    public static Map<String, Object> mapOf(Header[] headers) {
        Map<String, Object> map = new LinkedHashMap<>(capacity(headers.length));
        for (Header header : headers) {
            map.put(header.name, header.value);
        }
        return map;
    }

    /**
     * A hash map capacity that holds n entries at the default load factor without rehashing.
     */
    public static int capacity(int expectedSize) {
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        if (expectedSize < (1 << 30)) {
            return (int) (expectedSize / 0.75f + 1.0f);
        }
        return Integer.MAX_VALUE;
    }
}
