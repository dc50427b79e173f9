package unnamed;

public final class RangeUtils {
    public static long coerceIn(long value, long minimum, long maximum) {
        return Math.max(minimum, Math.min(value, maximum));
    }

    public static int coerceAtMost(int value, int maximum) {
        return Math.min(value, maximum);
    }

    /**
     * The whole numbers from `from` up to, not including, `to`.
     */
    public static IntSpan until(int from, int to) {
        return new IntSpan(from, to - 1, 1);
    }
}
