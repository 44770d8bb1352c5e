/*
 * Tests of MainThread: answers from the other thread; timeout and failure never throw.
 */
package eu.mc.sync.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Two fake schedulers cover the two ways a hand-off can go: the task never runs, or it runs on
 * another thread.
 */
class MainThreadTest {

    /** A scheduler whose thread never runs anything. */
    private static final MainThread.Scheduler STUCK = new MainThread.Scheduler() {
        // With run doing nothing, a task given to STUCK never runs, so any wait on its result can
        // only end when the time limit passes.
        @Override
        public void run(Runnable task) {
        }

        @Override
        public boolean isMainThread() {
            return false;
        }
    };

    /** A scheduler that runs each task on a thread of its own. */
    private static final MainThread.Scheduler ELSEWHERE = new MainThread.Scheduler() {
        @Override
        public void run(Runnable task) {
            // Each task runs on a fresh thread, so its result has to cross threads before the
            // caller gets it.
            new Thread(task).start();
        }

        @Override
        public boolean isMainThread() {
            return false;
        }
    };

    @Test
    void answersFromTheOtherThread() {
        // Both read and call hand back what the task produced on the other thread, unchanged.
        assertEquals("done", MainThread.read(ELSEWHERE, () -> "done", 5));
        CommandOutcome outcome = MainThread.call(ELSEWHERE, () -> CommandOutcome.of(true, "ok"), 5);
        assertTrue(outcome.isSuccess());
        assertEquals("ok", outcome.getOutput());
    }

    @Test
    void timeoutAndFailureNeverThrow() {
        // STUCK never runs the supplier, so readWithin answers null once its limit of 20 passes,
        // without blocking for good or throwing.
        assertNull(MainThread.readWithin(STUCK, () -> "late", 20));
        // Even with a limit of 0 and a task that never runs, call answers an outcome, and that
        // outcome is not a success.
        assertFalse(MainThread.call(STUCK, () -> CommandOutcome.of(true), 0).isSuccess());
        // An exception thrown on the other thread becomes a failed outcome whose output is the
        // exception's message.
        CommandOutcome thrown = MainThread.call(ELSEWHERE, () -> {
            throw new IllegalStateException("broken");
        }, 5);
        assertFalse(thrown.isSuccess());
        assertEquals("broken", thrown.getOutput());
        // When its supplier throws, read answers null rather than passing the exception on.
        assertNull(MainThread.read(ELSEWHERE, () -> {
            throw new IllegalStateException("broken");
        }, 5));
    }
}
