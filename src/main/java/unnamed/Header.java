package unnamed;

/**
 * One request header; the value is any object and is sent as its string form.
 */
public final class Header {
    public final String name;
    public final Object value;

    public Header(String name, Object value) {
        this.name = name;
        this.value = value;
    }
}
