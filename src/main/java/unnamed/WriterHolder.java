package unnamed;

/**
 * The writer PigeonMessageHandler.apply uses; the caller sets it first.
 */
public final class WriterHolder {
    public static StreamWriter writer;

    private WriterHolder() {
    }
}
