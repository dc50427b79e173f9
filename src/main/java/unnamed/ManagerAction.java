/*
 * Runs one manager action chosen by type. Only type 4 is handled, by restarting the queue while it
 * is still enabled; any other type throws IllegalStateException.
 */
package unnamed;

/**
 * Type 4: on a network change, restarts the queue unless pauseAll disabled it.
 */
public final class ManagerAction implements Runnable {
    public final CloudJobManager manager;
    public final int type;

    public ManagerAction(CloudJobManager manager, int type) {
        this.manager = manager;
        this.type = type;
    }

    @Override
    public void run() {
        switch (type) {
            case 4:
                // queueEnabled is read under manager.lock, the same lock QueueRunnable holds while
                // it checks the flag and claims jobs.
                synchronized (manager.lock) {
                    if (manager.queueEnabled) {
                        manager.resumeQueue();
                    }
                }
                break;
            default:
                throw new IllegalStateException("type " + type);
        }
    }
}
