/*
 * Decides whether rendering should wait, using two polled inputs: the current tick length and
 * whether players are in the way. The blocking forms sleep PAUSE_MILLIS between checks until the
 * condition clears or the cancel supplier turns true. holdsBack gives the same answer at once, for
 * callers that poll on their own.
 */
package eu.mc.sync.logic.services.timelapse.render.job;

import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;

/**
 * Keeps the render off a busy server's time: it stops while the ticks run
 * long, and yields to the players while they are in the way, until they
 * leave it again.
 */
final class Throttle {

    /** Above this tick length (ms) the server counts as overloaded. */
    static final double OVERLOADED_TICK_MILLIS = 45.0;
    /** How long to sleep between checks while backing off. */
    static final long PAUSE_MILLIS = 5_000L;

    /** Sleeps between the checks. */
    @FunctionalInterface
    interface Sleeper {
        void sleep(long millis) throws InterruptedException;
    }

    private final DoubleSupplier tickMillis;
    private final BooleanSupplier playersInTheWay;
    private final Sleeper sleeper;

    Throttle(DoubleSupplier tickMillis, Sleeper sleeper) {
        // Without a players check, the throttle reacts to the tick length alone.
        this(tickMillis, () -> false, sleeper);
    }

    Throttle(DoubleSupplier tickMillis, BooleanSupplier playersInTheWay, Sleeper sleeper) {
        this.tickMillis = tickMillis;
        this.playersInTheWay = playersInTheWay;
        this.sleeper = sleeper;
    }

    /** Blocks while the server ticks run long, until they calm down again —
     *  or until {@code cancelled} turns true, so a stop is never waited out. */
    void awaitCalm(BooleanSupplier cancelled) throws InterruptedException {
        // The cancel check comes first, so a cancelled caller returns without sleeping even while
        // the server is overloaded.
        while (!cancelled.getAsBoolean() && isOverloaded()) {
            sleeper.sleep(PAUSE_MILLIS);
        }
    }

    /** The same back-off, also waiting for players in the way unless the job
     *  is forced, and telling the job while it waits for them. */
    void awaitCalm(RenderJob job, BooleanSupplier cancelled) throws InterruptedException {
        try {
            while (!cancelled.getAsBoolean()) {
                if (isOverloaded()) {
                    // Overload takes precedence over players, so the job is not marked as waiting
                    // for players while it is really waiting on the ticks.
                    job.waitingForPlayers(false);
                } else if (job.isForced() || !playersInTheWay.getAsBoolean()) {
                    return;
                } else {
                    job.waitingForPlayers(true);
                }
                sleeper.sleep(PAUSE_MILLIS);
            }
        } finally {
            // Runs on every exit, including an interrupted sleep, so the job is never left flagged
            // as waiting for players.
            job.waitingForPlayers(false);
        }
    }

    /** Non-blocking form of the same check: returns {@code true} when the
     *  work should hold back right now. */
    boolean holdsBack(RenderJob job) {
        if (isOverloaded()) {
            job.waitingForPlayers(false);
            return true;
        }
        // A forced job ignores players, but it still stops on overload above.
        boolean players = !job.isForced() && playersInTheWay.getAsBoolean();
        job.waitingForPlayers(players);
        return players;
    }

    boolean isOverloaded() {
        // The comparison is strictly greater: a tick of exactly 45.0 ms is not overloaded, while
        // 45.1 ms is.
        return tickMillis.getAsDouble() > OVERLOADED_TICK_MILLIS;
    }
}
