/*
 * isBlank is true for empty or whitespace-only text; take returns at most the first count
 * characters.
 */
package unnamed;

public final class TextUtil {
    public static boolean isBlank(String text) {
        return text.isBlank();
    }

    public static String take(int count, String text) {
        return text.substring(0, Math.min(count, text.length()));
    }
}
