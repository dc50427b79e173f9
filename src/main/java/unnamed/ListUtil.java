/*
 * Wraps two list factories: of returns a fixed-size list backed by the varargs array, and single
 * returns an immutable one-element list.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ListUtil {
    @SafeVarargs
    public static <T> List<T> of(T... elements) {
        return Arrays.asList(elements);
    }

    public static <T> List<T> single(T element) {
        return Collections.singletonList(element);
    }
}
