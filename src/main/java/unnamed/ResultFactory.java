package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds channel replies: [value] on success, [code, message, details] on failure.
 */
public final class ResultFactory {
    private ResultFactory() {
    }

    public static List<Object> success(Object value) {
        List<Object> result = new ArrayList<>(1);
        result.add(value);
        return result;
    }

    public static List<Object> failure(Object[] values) {
        return new ArrayList<>(Arrays.asList(values));
    }
}
