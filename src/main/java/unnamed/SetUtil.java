/*
 * Set factories: of copies the varargs into an insertion-ordered set that drops duplicates, and
 * single returns an immutable one-element set.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class SetUtil {
    @SafeVarargs
    public static <T> Set<T> of(T... elements) {
        return new LinkedHashSet<>(Arrays.asList(elements));
    }

    public static <T> Set<T> single(T element) {
        return Collections.singleton(element);
    }
}
