/*
 * A callback that takes an integer percent; the tests assign one to the manager's
 * progressListener.
 */
package unnamed;

public interface ProgressListener {
    void invoke(int percent);
}
