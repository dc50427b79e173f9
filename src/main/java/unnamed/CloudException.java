package unnamed;

/**
 * A failure with a lower-case code that the manager stores as a job's "error_code".
 */
public final class CloudException extends RuntimeException {
    public final String code;

    public CloudException(String code) {
        super(code);
        this.code = code;
    }
}
