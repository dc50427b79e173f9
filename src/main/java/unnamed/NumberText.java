/*
 * Parses a decimal long, returning null instead of throwing when the text is malformed or null.
 */
package unnamed;

public final class NumberText {
    public static Long toLongOrNull(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
