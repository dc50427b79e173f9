package unnamed;

/**
 * A change to one job that applyStep commits under the manager's lock.
 */
public interface JobStep {
    void invoke();
}
