/*
 * Tests of Worker: refuses when full or shut down.
 */
package eu.mc.sync.logic.services.general;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class WorkerTest {

    @Test
    void refusesWhenFullOrShutDown() throws InterruptedException {
        Worker worker = new Worker("worker-test", 1);
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        assertTrue(worker.submit(() -> {
            running.countDown();
            try {
                // The task blocks on release, so it keeps the worker busy until the test lets it
                // end.
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }));
        // Waiting until the first task is really running ensures the next submit must wait behind
        // it rather than be started at once.
        assertTrue(running.await(5, TimeUnit.SECONDS));
        // One task runs, one may wait; the third is refused.
        assertTrue(worker.submit(() -> { }));
        assertFalse(worker.submit(() -> { }));
        // Letting the blocked task end first means shutdown does not have to wait it out.
        release.countDown();
        worker.shutdownWithin(5_000);
        assertTrue(worker.isShutdown());
        // After shutdown, submit refuses whatever the load.
        assertFalse(worker.submit(() -> { }));
    }
}
