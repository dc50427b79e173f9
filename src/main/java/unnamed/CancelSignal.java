/*
 * One-way cancel flag, volatile so a cancel from another thread reaches the polling worker.
 */
package unnamed;

public final class CancelSignal {
    public volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public void throwIfCancelled() {
        if (cancelled) {
            throw new CloudException("cancelled");
        }
    }
}
