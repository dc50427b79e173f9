package unnamed;

/**
 * What a worker started with: the account, the manager's revision and its own cancel signal.
 */
public final class JobContext {
    public final Account account;
    public final long revision;
    public final CancelSignal cancel;

    public JobContext(Account account, long revision, CancelSignal cancel) {
        this.account = account;
        this.revision = revision;
        this.cancel = cancel;
    }
}
