/*
 * Queues per-player scene captures and follow-up events so each player's work finishes in the
 * order it was queued, releasing a capture once its scan is ready or its deadline passes. capture
 * and then either act at once or append an Entry to the shared waiting list under the instance
 * lock. tick, run through the host hook, advances the tick counter, releases what it can and books
 * itself again while anything remains. flush stops all further waiting and drains the list, and
 * scanner, callback and event failures go to Failures instead of propagating.
 */
package eu.mc.sync.logic.services.scene;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lets callers wait for a player's scene before they go on, but never past a deadline: when no scan is ready in
 * time, the scene is taken as it is.
 *
 * <p>
 * Waits and events of one player run in the order they were queued.
 */
public final class SceneWaits {

    /** How long a wait for a scene may last, in ticks. */
    public static final int MAX_WAIT_TICKS = 40;

    /** The host's "run this on the next server tick" hook. */
    public interface Ticks {
        /** Schedules the task for the next tick; false when it cannot. */
        boolean runNextTick(Runnable task);
    }

    /** Delivers the scene a waiter asked for, null when it could not be scanned. */
    public interface Done {
        void done(Surroundings surroundings);
    }

    /** What broke: a scanner or a listener failed. */
    public interface Failures {
        void failed(Throwable error);
    }

    /**
     * A queued item: either a capture with its callback and deadline, or a plain event, where
     * capture is null and the deadline is unused.
     */
    private static final class Entry {
        final String player;
        final SceneCapture capture;
        final Done done;
        final Runnable event;
        final long deadline;

        Entry(String player, SceneCapture capture, Done done, Runnable event, long deadline) {
            // Null becomes the empty string, matching the normalisation in holds, so players can
            // always be compared with equals.
            this.player = player == null ? "" : player;
            this.capture = capture;
            this.done = done;
            this.event = event;
            this.deadline = deadline;
        }
    }

    private final List<Entry> waiting = new ArrayList<Entry>();
    private final Ticks ticks;
    private final Failures failures;
    /**
     * Counts tick calls and deadlines are measured against it: a capture queued at tick 5 gets
     * deadline 45 and is released at the latest on the tick where this reaches 45.
     */
    private long tick;
    /**
     * True while a tick callback is pending, so schedule never books a second one.
     */
    private boolean scheduled;
    private boolean stopped;

    public SceneWaits(Ticks ticks, Failures failures) {
        this.ticks = ticks;
        this.failures = failures;
    }

    /**
     * Hands the player's scene to {@code done} once it is ready, but after {@link #MAX_WAIT_TICKS} ticks at the
     * latest.
     *
     * <p>
     * Runs {@code done} right away when the player has nothing queued and there is nothing to wait for: stopped,
     * already ready, or no next tick to wait on.
     */
    public void capture(String player, SceneCapture capture, Done done) {
        synchronized (this) {
            // A player with anything queued always queues again to keep order, even when this
            // capture is already ready. Otherwise it queues only when not stopped, not ready and a
            // tick could be booked; schedule is evaluated last, so no tick is booked for a capture
            // that can finish now.
            if (holds(player) || !stopped && !isReady(capture) && schedule()) {
                waiting.add(new Entry(player, capture, done, null, tick + MAX_WAIT_TICKS));
                return;
            }
        }
        // Runs outside the lock, so the scan and the callback do not hold this instance here.
        finish(capture, done);
    }

    /**
     * Runs {@code event} only after the player's queued waits are released. The event runs right away when the player
     * has nothing pending.
     */
    public void then(String player, Runnable event) {
        synchronized (this) {
            if (holds(player)) {
                // Events never expire; one leaves only when release reaches it after the player's
                // earlier captures are gone.
                waiting.add(new Entry(player, null, null, event, 0));
                return;
            }
        }
        run(event);
    }

    void tick() {
        synchronized (this) {
            // Cleared first so that schedule, called below, books a fresh tick instead of assuming
            // one is pending.
            scheduled = false;
            tick++;
            release(false);
            // Still waiting on a scan: check again next tick, the deadline always comes there.
            if (!waiting.isEmpty() && (stopped || !schedule())) {
                // No next tick to wait for: release everything.
                release(true);
            }
        }
    }

    /** Breaks every wait for good: scenes are taken as they are and events run. */
    public void flush() {
        synchronized (this) {
            // Set before draining, so later capture calls finish at once instead of queuing.
            stopped = true;
            release(true);
        }
    }

    synchronized int waiting() {
        return waiting.size();
    }

    private boolean holds(String player) {
        if (waiting.isEmpty())
            return false;
        if (player == null)
            player = "";
        for (Entry entry : waiting) {
            if (entry.player.equals(player))
                return true;
        }
        return false;
    }

    private boolean schedule() {
        if (scheduled)
            return true;
        try {
            // The flag keeps the hook's answer; a false answer or a thrown RuntimeException both
            // leave it false, which capture and tick treat as having no tick to wait for.
            scheduled = ticks.runNextTick(new Runnable() {
                @Override
                public void run() {
                    tick();
                }
            });
        } catch (RuntimeException ignored) {
            // No next tick to offer.
            scheduled = false;
        }
        return scheduled;

    }

    /**
     * Releases the waits that are up (or everything when {@code all} is set). The waiters of one player are FIFO:
     * after one is still waiting, the later ones wait too.
     */
    private void release(boolean all) {
        // Players whose earlier capture is still waiting; their later entries are skipped in this
        // pass. Example: player A has a pending capture then an event, player B only an event: B's
        // event runs, and both of A's entries stay.
        Set<String> blocked = new HashSet<String>();
        int i = 0;
        while (i < waiting.size()) {
            Entry entry = waiting.get(i);
            if (blocked.contains(entry.player)) {
                i++;
                continue;
            }
            // A capture stays only when not forcing, before its deadline and not ready; an event
            // never stays on its own account.
            if (entry.capture != null && !all && tick < entry.deadline && !isReady(entry.capture)) {
                blocked.add(entry.player);
                i++;
                continue;
            }
            // Removed before its callback runs; during tick and flush the callbacks run while this
            // instance's lock is held.
            waiting.remove(i);
            if (entry.capture != null)
                finish(entry.capture, entry.done);
            else
                run(entry.event);
        }

    }

    // A failing readiness check ends the wait instead of stalling it.
    private boolean isReady(SceneCapture capture) {
        try {
            // Counting a failing check as ready lets the scan run now, where its own failure is
            // reported.
            return capture.ready();
        } catch (final RuntimeException | LinkageError ignored) {
            return true;
        }
    }

    private void finish(SceneCapture capture, Done done) {
        Surroundings surroundings = null;
        try {
            // If the scan throws, the failure is reported and done still receives null, so each
            // waiter gets exactly one answer.
            surroundings = capture.scan();
        } catch (final RuntimeException | LinkageError e) {
            failures.failed(e);
        }
        try {
            done.done(surroundings);
        } catch (final RuntimeException e) {
            failures.failed(e);
        }
    }

    private void run(Runnable event) {
        try {
            event.run();
        } catch (final RuntimeException e) {
            failures.failed(e);
        }
    }
}
