/*
 * Concatenates three strings in order and adds no separators.
 */
package unnamed;

public final class PathText {
    public static String join(String first, String second, String third) {
        return first + second + third;
    }
}
