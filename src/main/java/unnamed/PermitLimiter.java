/*
 * Holds a permit count that is fixed at construction and exposes it read-only.
 */
package unnamed;

public final class PermitLimiter {
    public final int permits;

    public PermitLimiter(int permits) {
        this.permits = permits;
    }
}
