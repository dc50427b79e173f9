/*
 * An IntSpan subclass that adds nothing, so iteration behaves exactly as in IntSpan.
 */
package unnamed;

public final class IntRangeBuilder extends IntSpan {
    public IntRangeBuilder(int first, int last, int step) {
        super(first, last, step);
    }
}
