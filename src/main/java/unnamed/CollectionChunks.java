package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class CollectionChunks {
    /**
     * The first chunk of at most `size` elements; uploadJob sends it as one flat array.
     */
    public static <T> List<T> chunked(List<T> list, int size) {
        return new ArrayList<>(list.subList(0, Math.min(size, list.size())));
    }
}
