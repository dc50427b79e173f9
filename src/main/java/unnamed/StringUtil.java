package unnamed;

public final class StringUtil {
    public static String concat(String first, String second) {
        return first + second;
    }

    /**
     * A builder holding prefix + value + suffix, for the caller to append to.
     */
    public static StringBuilder builder(String prefix, String suffix, Object value) {
        return new StringBuilder(prefix).append(value).append(suffix);
    }
}
