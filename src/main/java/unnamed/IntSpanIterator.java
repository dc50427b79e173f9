/*
 * Yields first, then first plus step, and so on, stopping after it returns a value equal to last.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntSpanIterator implements Iterator<Integer> {
    public final int last;
    public final int step;
    public boolean hasMore;
    public int nextValue;

    public IntSpanIterator(int first, int last, int step) {
        this.last = last;
        this.step = step;
        // Empty when the range runs against the step: from 5 to 1 by 2 gives nothing. A step of
        // zero or less takes the descending test.
        this.hasMore = step > 0 ? first <= last : first >= last;
        this.nextValue = first;
    }

    @Override
    public boolean hasNext() {
        return hasMore;
    }

    @Override
    public Integer next() {
        return nextInt();
    }

    public int nextInt() {
        if (!hasMore) {
            throw new NoSuchElementException();
        }
        int value = nextValue;
        // The end is found by equality with last: from 1 to 5 by 2 this returns 1, 3 and 5,
        // clearing hasMore on 5. nextValue is not stepped past last, so a last of
        // Integer.MAX_VALUE does not overflow.
        if (value == last) {
            hasMore = false;
        } else {
            nextValue += step;
        }
        return value;
    }
}
