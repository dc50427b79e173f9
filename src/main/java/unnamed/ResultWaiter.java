package unnamed;

import java.util.concurrent.CountDownLatch;

public final class ResultWaiter {
    private final CountDownLatch latch = new CountDownLatch(1);

    // Blocks until release; an interrupt does not end the wait but is kept on the thread.
    public void await() {
        boolean interrupted = false;
        while (true) {
            try {
                latch.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public void release() {
        latch.countDown();
    }
}
