package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Executors2 {
    // Shared by all callers; daemon threads so it never keeps the process alive.
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "background");
        thread.setDaemon(true);
        return thread;
    });

    private Executors2() {
    }

    public static ExecutorService getExecutor() {
        return EXECUTOR;
    }
}
