/*
 * A mutable object cell; RangeStep and ResumeStep read a download's etag from one.
 */
package unnamed;

public final class ObjectHolder {
    public Object value;
}
