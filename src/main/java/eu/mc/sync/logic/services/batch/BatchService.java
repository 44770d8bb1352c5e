/*
 * Moves Minecraft events to Discord in batches and keeps each one on disk until it is settled.
 * queueInteraction journals and queues an event under the order lock. A fixed-rate tick on the
 * batch thread either retries the one held-back batch or cuts a new one through drainQueue, and
 * send records the outcome: it finishes the journal range, or it keeps the batch as pending with a
 * retry time. Only one batch is in flight, so the open queue waits behind it and order holds. On
 * construction restore rebuilds pending and the queue from the journal; on stop, shutdown either
 * runs a last flush or leaves everything journaled, and exactly one side closes the journal.
 */
package eu.mc.sync.logic.services.batch;

import eu.mc.sync.config.ApiToken;
import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.logic.services.general.BackoffPolicy;
import eu.mc.sync.logic.services.general.DaemonThreads;
import eu.mc.sync.logic.services.general.Deadline;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.DiscordApi;
import eu.mc.sync.rest.service.ApiErrorState;
import eu.mc.sync.rest.service.SendOutcome;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Upstream half: decouples Minecraft from Discord and sends events in batches.
 *
 * <p>Game events enter the batch queue immediately, so Minecraft never waits on Discord.
 *
 * <p><b>Reliability:</b> every accepted event is appended to a journal file
 * ({@link QueueJournal}) and only marked done once the API has answered for it, so a stopped,
 * restarted or crashed server sends its backlog after the next start -- in order, and not older
 * than the configured maximum age.
 *
 * <p>A batch that cannot be sent is only held back: {@link #tick()} decides from the failure time
 * when to try again, and the scheduling is a single fixed-rate task, so there is no second
 * scheduling path that could build up a queue of tasks. The scheduler is one daemon thread.
 *
 * <p>Thread-safe: the scheduling state is only touched by the scheduled thread, the queue sizes are
 * atomic, and batch preparation happens under {@code order} so that sequence numbers, batch
 * boundaries and journal entries always agree.
 */
public class BatchService {

    /** Upper bound for the estimated size of one batch, see {@link #sizeOf(InteractionTO)}. */
    static final int MAX_BATCH_CHARS = 1_000_000;

    /** Most events in a single batch. */
    static final int MAX_PER_BATCH = 500;

    /** Interval of the batch scheduler and first retry delay after a failed attempt: 3 seconds. */
    static final int FLUSH_INTERVAL_SECONDS = 3;

    /** The longest retry delay reached after repeated failed attempts: 30 seconds. */
    static final long MAX_RETRY_MILLIS = TimeUnit.SECONDS.toMillis(30L);

    /** How long shutdown may spend getting a last batch out: 5 seconds. */
    static final int SHUTDOWN_FLUSH_SECONDS = 5;

    /** Longest request timeout on shutdown; otherwise a dead TCP connection blocks shutdown. */
    static final int FINAL_REQUEST_TIMEOUT_MS = 2000;

    /** After the last flush the journal is given at most this long to close. */
    static final long JOURNAL_CLOSE_MILLIS = 2000L;

    private final DiscordApi api;
    private final PlatformAdapter platform;
    private final QueueSettings settings;
    /**
     * Null when no directory was given or it could not be opened; every journal call checks for
     * that.
     */
    private final QueueJournal journal;

    // The message queue.  Ordered via .poll() .offer() etc.
    private final ConcurrentLinkedQueue<Queued> messageQueue = new ConcurrentLinkedQueue<>();

    /**
     * Serializes queue access *and* journal appends, so that the sequence numbers, the batch
     * boundaries in the journal and the queue sizes always agree.
     */
    private final Object order = new Object();

    /** The next journal sequence number.  Everything under {@link #order}. */
    private long nextSeq = 1L;

    /** Number and estimated bytes of the events in {@link #messageQueue}. */
    private final AtomicInteger queueSize = new AtomicInteger();
    /**
     * With a journal a byte count is the journal line length; without one it is sizeOf. trimQueue
     * compares the sum with the settings' byte limit.
     */
    private final AtomicLong queueBytes = new AtomicLong();

    // The scheduler thread
    private final ScheduledExecutorService batchScheduler;
    /**
     * Starts at the flush interval and is capped at MAX_RETRY_MILLIS; settle resets it after each
     * finished batch.
     */
    private final BackoffPolicy backoff =
            new BackoffPolicy(TimeUnit.SECONDS.toMillis(FLUSH_INTERVAL_SECONDS), MAX_RETRY_MILLIS);

    /** Dropped events, per reason. */
    public enum DropReason { TOO_OLD, QUEUE_FULL, REFUSED, SHUTDOWN }

    private final AtomicLong droppedTotal = new AtomicLong();
    /**
     * delivered() reads and resets this to report how many events were lost during an outage.
     */
    private final AtomicLong droppedSinceDelivery = new AtomicLong();
    /**
     * Indexed by DropReason.ordinal(), and filled with counters at the start of the constructor
     * before anything can count a drop.
     */
    private final AtomicLong[] droppedByReason = new AtomicLong[DropReason.values().length];

    /** A batch Discord did not accept *yet*. */
    private volatile PendingBatch pending;

    /**
     * Each warning is logged once, until a delivery clears both flags.
     */
    private volatile boolean warnedAboutOverflow;
    private volatile boolean warnedAboutAge;

    // Flipped only by the scheduled thread; readable from anywhere.
    private volatile boolean unreachable;
    // Start of the current outage, 0 if Discord is up.  Set only by the scheduled thread.
    private volatile long unreachableSince;

    /** Production: the shared REST client and the platform's queue settings and directory. */
    public BatchService(DiscordApi api, PlatformAdapter platform) {
        this(api, platform, platform.getQueueSettings(), platform.queueDirectory(), true);
    }

    /**
     * @param journalDirectory where the journal keeps its file, or {@code null} to run without one
     *                         (nothing on disk, events do not survive a stop)
     * @param startScheduler   {@code false} keeps the batch scheduler from running, so {@link #tick()}
     *                         can be driven step by step (tests).
     */
    BatchService(DiscordApi api, PlatformAdapter platform, QueueSettings settings,
                 File journalDirectory, boolean startScheduler) {
        for (int i = 0; i < droppedByReason.length; i++) {
            droppedByReason[i] = new AtomicLong();
        }
        this.api = api;
        this.platform = platform;
        // Set before openJournal and restore, which both read the settings.
        this.settings = settings != null ? settings : QueueSettings.defaults();
        this.journal = openJournal(journalDirectory);
        // Created whether or not the scheduler starts, so shutdown always has an executor to stop.
        this.batchScheduler = Executors.newScheduledThreadPool(1, DaemonThreads.factory("batch"));

        // Runs before the scheduler starts, so the first tick already sees the recovered pending
        // batch and queue.
        restore();

        if (startScheduler) {
            startBatchScheduler();
        }
    }

    /** Never fails on a broken queue directory -- the service then runs without a journal. */
    private QueueJournal openJournal(File directory) {
        if (directory == null) {
            return null;
        }
        try {
            return QueueJournal.open(directory, platform, settings);
        } catch (IOException | RuntimeException e) {
            platform.logSevere("Could not open the outgoing queue in " + directory
                    + " (" + e + "). Events for Discord wait in memory only and do not survive a"
                    + " restart.");
            return null;
        }
    }

    /**
     * Loads whatever survived the last run into the queue, dropping events that are too old.
     */
    private void restore() {
        if (journal == null) {
            return;
        }
        QueueJournal.Recovered recovered = journal.recovered();
        if (recovered.unreadable > 0) {
            platform.logInfo("Skipped " + recovered.unreadable + " unreadable "
                    + (recovered.unreadable == 1 ? "line" : "lines") + " in " + journal.directory()
                    + " -- usually the last one, cut off when the server stopped abruptly.");
        }
        long now = now();
        int tooOld = 0;
        int restored = 0;

        // The journal's last open batch is rebuilt as the pending batch with its original id and
        // sequence range, so its retry after restart carries the same batch id.
        List<QueueJournal.Entry> batchEvents = recovered.batchEvents();
        if (!batchEvents.isEmpty()) {
            List<InteractionTO> interactions = new ArrayList<>();
            long oldest = Long.MAX_VALUE;
            for (QueueJournal.Entry entry : batchEvents) {
                interactions.add(entry.interaction);
                // The rebuilt batch counts as being as old as its oldest event.
                oldest = Math.min(oldest, entry.queuedAt);
            }
            PendingBatch batch = new PendingBatch(interactions, recovered.batchId, oldest,
                    recovered.batchFrom, recovered.batchTo);
            if (batch.isTooOld(now, settings.maxAgeMillis())) {
                tooOld += batch.size();
                // A too-old batch is marked done at once so the next start does not recover it
                // again.
                journal.done(recovered.batchFrom, recovered.batchTo);
            } else {
                pending = batch;
                restored += batch.size();
            }
        }

        // Example: if the journal reports nextSeq 120, new events continue from 120 even though
        // the field started at 1.
        synchronized (order) {
            // Never reuse a sequence number from an earlier run.
            nextSeq = Math.max(nextSeq, recovered.nextSeq);
            Runs stale = new Runs();
            for (QueueJournal.Entry entry : recovered.events) {
                // A batch that is pending is already put together as a unit; its events must not
                // spread again into the open queue.
                boolean inBatch = entry.seq >= recovered.batchFrom
                        && entry.seq <= recovered.batchTo;
                // Events are skipped only when a batch was actually rebuilt; otherwise everything
                // in the range goes back into the open queue.
                if (!batchEvents.isEmpty() && inBatch) {
                    continue;
                }
                // Same age rule as drainQueue; consecutive stale seqs are grouped by Runs into as
                // few done calls as possible.
                if (now - entry.queuedAt > settings.maxAgeMillis()) {
                    tooOld++;
                    stale.add(entry.seq);
                    continue;
                }
                // Restored events keep their original seq and byte size, so later journal ranges
                // and queueBytes still line up.
                messageQueue.offer(new Queued(entry.interaction, entry.queuedAt, entry.seq, entry.bytes));
                queueSize.incrementAndGet();
                queueBytes.addAndGet(entry.bytes);
                restored++;
            }
            // Mark the last run of too-old events done.
            stale.flush();
            // Also covers a too-old recovered batch, which was added to tooOld above.
            countDropped(tooOld, DropReason.TOO_OLD);

            if (restored > 0 || tooOld > 0) {
                platform.logInfo("Found " + (restored + tooOld) + " events for Discord in " + journal.directory()
                        + " that had not gone out before the restart"
                        + (restored > 0 ? "; sending " + restored + " now, in order" : "")
                        + (tooOld > 0 ? "; dropped " + tooOld + " older than "
                        + settings.maxAgeMinutes() + " minutes" : "") + ".");
            }
            // The restored queue may exceed the configured limits.
            trimQueue();
        }
    }

    /** Enqueue a received message to be dispatched later */
    public void queueInteraction(InteractionTO interaction) {
        // Without a token the event is neither journaled nor counted as dropped.
        if (!hasToken()) {
            return;
        }
        long queuedAt = now();
        synchronized (order) {
            // The lock makes seq assignment, journal append and offer one step, so queue order
            // always equals seq order.
            long seq = nextSeq++;
            int bytes;
            if (journal != null) {
                // With a journal, the size is that of the journal line.
                byte[] line = QueueJournal.eventLine(seq, queuedAt, interaction);
                // The size counted against the byte limit is the encoded line length plus one.
                bytes = line.length + 1;
                // Journal the event before it is queued in memory.
                journal.append(seq, line);
            } else {
                bytes = sizeOf(interaction);
            }
            messageQueue.offer(new Queued(interaction, queuedAt, seq, bytes));
            queueSize.incrementAndGet();
            queueBytes.addAndGet(bytes);
            // Trimming under the same lock drops the oldest events at once if this one pushed the
            // queue past either limit.
            trimQueue();
        }
    }

    /** Periodically check if info is ready to be sent to Discord */
    private void startBatchScheduler() {
        // The first run comes after 3 s; scheduleAtFixedRate never runs the same task twice at
        // once, so a slow send delays later ticks instead of overlapping them.
        batchScheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                tick();
            }
        }, FLUSH_INTERVAL_SECONDS, FLUSH_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * One scheduler step: send the pending batch if its retry time has come, or else take the next
     * batch out of the queue.  Runs on the scheduled thread only.
     */
    void tick() {
        try {
            if (!hasToken()) {
                return; // no token configured
            }
            // A batch already waiting only gets its next attempt; the open queue waits behind it.
            if (pending != null) {
                long now = now();
                // A held-back batch past maxAgeMillis is dropped whole, its range marked done and
                // the backoff reset, so the next tick moves on to the open queue.
                if (pending.isTooOld(now, settings.maxAgeMillis())) {
                    platform.logSevere("Dropped " + pending.size() + " events older than "
                            + settings.maxAgeMinutes() + " minutes after " + pending.attempts()
                            + " failed attempts.");
                    countDropped(pending.size(), DropReason.TOO_OLD);
                    finish(pending);
                    settle();
                    return;
                }
                // If the batch is not due yet, this tick does nothing, and newer events cannot
                // overtake the held batch.
                if (pending.isDue(now)) {
                    send(pending);
                }
                return;
            }
            sendNextBatch();
        } catch (Throwable e) {
            // Must never kill the scheduled task: an exception would stop all further runs.
            platform.logSevere("Unexpected error while sending to Discord", e);
        }
    }

    /** Takes the next batch out of the queue and sends it right away. */
    private void sendNextBatch() {
        PendingBatch batch = nextBatch();
        if (batch != null) {
            send(batch);
        }
    }

    /**
     * Cuts the next batch out of the open queue: up to {@link #MAX_PER_BATCH} events, up to roughly
     * {@link #MAX_BATCH_CHARS} and never older than the retention.
     * The first event always fits, however large it is.
     */
    private PendingBatch nextBatch() {
        Drained drained = drainQueue();
        if (drained.interactions.isEmpty()) {
            return null;
        }
        // Every new batch gets a random id; a retry reuses it through pending.
        PendingBatch batch = new PendingBatch(drained.interactions, UUID.randomUUID().toString(),
                drained.oldestQueuedAt, drained.firstSeq, drained.lastSeq);
        if (journal != null) {
            // Records the seq range before the first send, so restore can rebuild this exact
            // batch.
            journal.batch(batch.batchId(), batch.firstSeq(), batch.lastSeq());
        }
        return batch;
    }

    /** Sends the batch once and decides what happens with it. Runs on the scheduled thread only. */
    private void send(PendingBatch batch) {
        // Counted before the call, so the attempt count in the too-old log includes the attempt
        // that failed.
        batch.recordAttempt();
        SendOutcome outcome = api.sendInteractionBatch(batch.interactions(), batch.batchId());
        // Throttling means Discord answered, so it does not count as unreachable.
        unreachable = outcome == SendOutcome.RETRY_LATER && !api.interactionsThrottled();
        if (!unreachable) {
            unreachableSince = 0L;
        } else if (unreachableSince == 0L) {
            unreachableSince = now();
        }
        if (outcome == SendOutcome.DELIVERED) {
            delivered();
        }
        // DELIVERED and DISCARD both end the batch with its range marked done and the backoff
        // reset; only DISCARD counts the events as refused.
        if (outcome != SendOutcome.RETRY_LATER) {
            if (outcome == SendOutcome.DISCARD) {
                countDropped(batch.size(), DropReason.REFUSED);
            }
            // Delivered events leave the journal and can never come back from it; rejected ones
            // would only be sent again -- or rejected again -- after every restart.
            finish(batch);
            settle();
            return;
        }
        // The wait is the larger of the backoff step and the API's retry-after, so a server hint
        // longer than the backoff wins.
        batch.retryAfter(Math.max(backoff.nextDelayMillis(), api.interactionRetryAfterMillis()), now());
        pending = batch;
    }

    private void delivered() {
        // getAndSet reads and clears in one step, so drops counted meanwhile are not lost.
        long dropped = droppedSinceDelivery.getAndSet(0L);
        if (dropped > 0L) {
            platform.logInfo("Delivering to Discord again. " + dropped
                    + (dropped == 1L ? " event was" : " events were") + " dropped in the meantime.");
        }
        warnedAboutOverflow = false;
        warnedAboutAge = false;
    }

    private boolean hasToken() {
        return ApiToken.isConfigured(platform.getApiToken());
    }

    /**
     * A null error state counts as not rejected.
     */
    private boolean tokenRejected() {
        ApiErrorState state = api.errorState();
        return state != null && state.isRejected();
    }

    private void countDropped(int events, DropReason reason) {
        // Zero or negative counts leave every counter untouched.
        if (events > 0) {
            droppedTotal.addAndGet(events);
            droppedSinceDelivery.addAndGet(events);
            droppedByReason[reason.ordinal()].addAndGet(events);
        }
    }

    /** How many Minecraft events never reached Discord since this service started. */
    public long droppedEvents() {
        return droppedTotal.get();
    }

    /** How many Minecraft events never reached Discord for this reason. */
    public long droppedEvents(DropReason reason) {
        return droppedByReason[reason.ordinal()].get();
    }

    /**
     * How many events are waiting to go out, including a batch that is still being retried.
     */
    public int queuedEvents() {
        PendingBatch open = pending;
        // Events in the pending batch have already left queueSize, so they are added back from the
        // batch itself.
        return Math.max(0, queueSize.get()) + (open == null ? 0 : open.size());
    }

    /** The journal file's current size in bytes. {@code -1} = no healthy journal. */
    public long journalBytes() {
        return keepsOnDisk() ? journal.fileBytes() : -1L;
    }

    private boolean keepsOnDisk() {
        // An unhealthy journal is treated like none, so shutdown then counts unsent events as
        // dropped.
        return journal != null && journal.isHealthy();
    }

    QueueJournal journalForTest() {
        return journal;
    }

    private void finish(PendingBatch batch) {
        if (journal != null) {
            journal.done(batch.firstSeq(), batch.lastSeq());
        }
    }

    /** Unix millis since which Discord has not answered a batch send; {@code 0} = not unreachable. */
    public long unreachableSince() {
        return unreachableSince;
    }

    private void settle() {
        pending = null;
        // The next failure then starts again from the first retry delay.
        backoff.reset();
    }

    /**
     * Takes up to {@link #MAX_PER_BATCH} events (capped at {@link #MAX_BATCH_CHARS}) and keeps
     * {@link #queueSize}/{@link #queueBytes} in step with what left the queue, including the ones
     * that had timed out. {@code order} keeps a parallel enqueue from being drained in between.
     */
    private Drained drainQueue() {
        long now = now();
        List<InteractionTO> batch = new ArrayList<>();
        // Start values for an empty result; nextBatch returns null before it reads them.
        long oldestQueuedAt = now;
        long firstSeq = 0;
        long lastSeq = -1;
        int stale = 0;
        synchronized (order) {
            Runs dropped = new Runs();
            int chars = 0;
            Queued queued;
            // Stale events do not count against MAX_PER_BATCH, so one call can discard many of
            // them.
            while (batch.size() < MAX_PER_BATCH && (queued = messageQueue.peek()) != null) {
                int size = sizeOf(queued.interaction);
                // The size limit is skipped for the first event, so an oversized event still goes
                // out alone. Example: events estimated at 600,000 and 500,000 give a batch of the
                // first one only.
                if (!batch.isEmpty() && chars + size > MAX_BATCH_CHARS) {
                    break;
                }
                messageQueue.poll();
                // The counters drop for every polled event, whether it is sent or stale.
                took(queued);
                if (now - queued.queuedAt > settings.maxAgeMillis()) {
                    stale++;
                    dropped.add(queued.seq);
                    continue; // waited too long in the queue
                }
                if (batch.isEmpty()) {
                    oldestQueuedAt = queued.queuedAt;
                    firstSeq = queued.seq;
                }
                // firstSeq..lastSeq may span stale seqs, which are already marked done through
                // dropped.
                lastSeq = queued.seq; // messages are in the same order as in the queue
                chars += size;
                batch.add(queued.interaction);
            }
            // Flushed inside the lock, so done calls stay in order with appends.
            dropped.flush();
        }
        countDropped(stale, DropReason.TOO_OLD);
        if (stale > 0 && !warnedAboutAge) {
            warnedAboutAge = true;
            platform.logSevere("Dropping events older than " + settings.maxAgeMinutes() + " minutes.");
        }
        return new Drained(batch, oldestQueuedAt, firstSeq, lastSeq);
    }

    /** Rough size estimate to keep a request below the batch limit */
    static int sizeOf(InteractionTO interaction) {
        // Example: message "hello" with meta {"k": "vv"} gives 200 + 5 + (1 + 2 + 8) = 216.
        int size = 200;
        if (interaction.getMessage() != null) {
            size += interaction.getMessage().length();
        }
        if (interaction.getMeta() != null) {
            for (Map.Entry<String, String> entry : interaction.getMeta().entrySet()) {
                size += entry.getKey().length()
                        + (entry.getValue() == null ? 0 : entry.getValue().length()) + 8;
            }
        }
        return size;
    }

    private void took(Queued queued) {
        queueSize.decrementAndGet();
        queueBytes.addAndGet(-queued.bytes);
    }

    /**
     * Drops the oldest events once the queue count or byte limit is exceeded (API unreachable
     * or overloaded).
     */
    private void trimQueue() {
        int dropped = 0;
        Runs runs = new Runs();
        // Called only with order held. poll takes the head, so the oldest go first: with maxEvents
        // 1000 and 1002 queued, the two oldest are dropped.
        while (queueSize.get() > settings.maxEvents() || queueBytes.get() > settings.maxSizeBytes()) {
            Queued queued = messageQueue.poll();
            if (queued == null) {
                break;
            }
            took(queued);
            runs.add(queued.seq);
            dropped++;
        }
        runs.flush();
        countDropped(dropped, DropReason.QUEUE_FULL);
        if (dropped > 0 && !warnedAboutOverflow) {
            warnedAboutOverflow = true;
            platform.logSevere("API unreachable for too long, dropping the oldest queued events.");
        }
    }

    /** Shutdown with the default {@value #SHUTDOWN_FLUSH_SECONDS} s window. */
    public void shutdown() {
        shutdown(Deadline.in(TimeUnit.SECONDS.toMillis(SHUTDOWN_FLUSH_SECONDS)));
    }

    /**
     * Gives the leftover events one last try on the batch thread, if the API is reachable and the
     * token usable; otherwise stops at once and keeps them in the journal, if there is one.
     *
     * @param deadline the hard end for getting the last events out
     */
    public void shutdown(Deadline deadline) {
        if (batchScheduler == null) {
            return; // there was no batch scheduler
        }
        // When nothing can be sent, the scheduler stops without a flush; events stay in a healthy
        // journal or are counted as SHUTDOWN drops.
        if (unreachable || tokenRejected() || !hasToken()) {
            // nothing (sensible) can be sent, so no flush is attempted.
            batchScheduler.shutdownNow();
            // Same figure as queuedEvents: the pending batch plus the open queue.
            int lost = (pending == null ? 0 : pending.size()) + queueSize.get();
            String why = !hasToken() ? "has no token" : tokenRejected() ? "rejected the token" : "is unreachable";
            if (keepsOnDisk()) {
                if (lost > 0) {
                    platform.logInfo("Not sending the last " + lost + (lost == 1 ? " event" : " events")
                            + " on shutdown (the API " + why + "). They are kept in " + journal.directory()
                            + " and go out after the next start.");
                }
            } else {
                // Without a healthy journal these events are gone.
                countDropped(lost, DropReason.SHUTDOWN);
                if (lost > 0) {
                    platform.logSevere("Not sending the last " + lost + (lost == 1 ? " event" : " events")
                            + " on shutdown: the API " + why + ".");
                }
                pending = null;
            }
            closeJournal(deadline);
            return;
        }

        // The flush window is the caller's remaining time, bounded by the default flush time.
        long waitMillis = deadline.remainingMillis(TimeUnit.SECONDS.toMillis(SHUTDOWN_FLUSH_SECONDS));
        Deadline flushDeadline = Deadline.in(waitMillis);
        // closer decides who closes the journal; the first compareAndSet from 0 wins.
        AtomicInteger closer = new AtomicInteger(); // 1 = the flush ended first; 2 = the caller stopped waiting first
        AtomicBoolean started = new AtomicBoolean(); // true once the flush task is actually running
        // Queued on the batch thread, so it cannot overlap a tick that is still running.
        batchScheduler.execute(new Runnable() {
            @Override
            public void run() {
                started.set(true);
                try {
                    flushBeforeShutdown(flushDeadline);
                } finally {
                    if (!closer.compareAndSet(0, 1)) {
                        closeJournal(Deadline.in(JOURNAL_CLOSE_MILLIS)); // the caller gave up waiting: do it here
                    }
                }
            }
        });
        // Accept no further tasks, but let the flush finish its running request.
        batchScheduler.shutdown();
        boolean finished = true;
        try {
            // On timeout a running flush is left to finish its request, and it then closes the
            // journal itself if the caller has set closer to 2.
            if (!batchScheduler.awaitTermination(waitMillis, TimeUnit.MILLISECONDS)) {
                platform.logSevere("Could not send batch: no response from the API.");
                finished = false;
                batchScheduler.shutdownNow(); // cancels the queued (not the running) flush task
            }
        } catch (InterruptedException e) {
            // Stop now and restore the interrupt.
            finished = false;
            batchScheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }
        // The caller closes when the flush finished, never started, or already claimed 1;
        // otherwise the CAS to 2 hands closing to the flush that is still running.
        if (finished || !started.get() || !closer.compareAndSet(0, 2)) {
            // A flush that never ran (it was still queued at the deadline) must close here: a later
            // start must not write into the journal file this run still holds.
            closeJournal(deadline);
        }
    }

    private void closeJournal(Deadline deadline) {
        if (journal != null) {
            // At least 250 ms, even when the deadline is spent.
            journal.close(Math.max(250, deadline.remainingMillis(JOURNAL_CLOSE_MILLIS)));
        }
    }

    /**
     * Sends as much as fits into the deadline. Everything that could not be sent is left in the
     * journal, if it is healthy. Runs on the batch scheduler thread.
     */
    private void flushBeforeShutdown(Deadline deadline) {
        // The batch waiting on a retry goes first: it is the oldest.
        PendingBatch open = pending;
        // pending is cleared before sending, so this batch's fate is decided here by settleLast
        // alone.
        if (open != null) {
            pending = null;
            if (open.isTooOld(now(), settings.maxAgeMillis())) {
                countDropped(open.size(), DropReason.TOO_OLD);
                finish(open);
            } else {
                // When the open queue is not empty, this request shares the remaining time with
                // one more.
                SendOutcome outcome = api.sendInteractionBatch(open.interactions(), open.batchId(),
                        finalTimeout(deadline, queueSize.get() == 0 ? 1 : 2)); // this one may still fail
                settleLast(open, outcome);
                // A failed retry ends the flush when a healthy journal holds it, so newer events
                // cannot overtake it after the restart.
                if (outcome == SendOutcome.RETRY_LATER && keepsOnDisk()) {
                    return; // it resumes on the next start, from the journal
                }
            }
        }
        // Only one more batch is tried; the rest of a large backlog stays journaled.
        PendingBatch last = nextBatch();
        if (last != null) {
            settleLast(last, api.sendInteractionBatch(last.interactions(), last.batchId(),
                    finalTimeout(deadline, 1)));
        }
        int left = queueSize.get();
        // Without a healthy journal whatever is still queued is lost.
        if (left > 0 && !keepsOnDisk()) {
            countDropped(left, DropReason.SHUTDOWN);
        }
    }

    /**
     * RETRY_LATER with a healthy journal changes nothing: the range stays open and the batch is
     * rebuilt on the next start.
     */
    private void settleLast(PendingBatch batch, SendOutcome outcome) {
        if (outcome == SendOutcome.DELIVERED) {
            finish(batch);
        } else if (outcome == SendOutcome.DISCARD) {
            countDropped(batch.size(), DropReason.REFUSED);
            finish(batch);
        } else if (!keepsOnDisk()) {
            // Without a healthy journal the batch is lost.
            countDropped(batch.size(), DropReason.SHUTDOWN);
        }
    }

    /**
     * Test helper: stops at once, without grace window and without sending anything.
     */
    void haltForTest() {
        batchScheduler.shutdownNow();
        if (journal != null) {
            journal.close(JOURNAL_CLOSE_MILLIS);
        }
    }

    /**
     * Gives the remaining requests their share of what is left to wait, not the full request timeout,
     * capped at {@link #FINAL_REQUEST_TIMEOUT_MS} and at least 1 ms.
     *
     * @param requests how many requests are still to come (at least 1)
     */
    static int finalTimeout(Deadline deadline, int requests) {
        // Example: 5000 ms left and 2 requests give 5000 / 4 = 1250 ms; 10000 ms and 1 request
        // give 5000, capped to 2000; 0 ms left gives 1.
        long share = deadline.remainingMillis() / (2L * Math.max(1, requests));
        return (int) Math.max(1, Math.min(FINAL_REQUEST_TIMEOUT_MS, share));
    }

    /**
     * All age and retry checks read the time through this method.
     */
    long now() {
        return System.currentTimeMillis();
    }

    /**
     * One queued event with its journal seq and the byte size it adds to queueBytes.
     */
    private static final class Queued {
        private final InteractionTO interaction;
        private final long queuedAt;
        private final long seq;
        private final int bytes;

        private Queued(InteractionTO interaction, long queuedAt, long seq, int bytes) {
            this.interaction = interaction;
            this.queuedAt = queuedAt;
            this.seq = seq;
            this.bytes = bytes;
        }
    }

    /** Events taken out of the queue for one batch, with the file range they stand for. */
    private static final class Drained {
        private final List<InteractionTO> interactions;
        private final long oldestQueuedAt;
        private final long firstSeq;
        private final long lastSeq;

        private Drained(List<InteractionTO> interactions, long oldestQueuedAt, long firstSeq, long lastSeq) {
            this.interactions = interactions;
            this.oldestQueuedAt = oldestQueuedAt;
            this.firstSeq = firstSeq;
            this.lastSeq = lastSeq;
        }
    }

    /** Marks ranges of consecutive sequence numbers done in the journal, one call per range. */
    private final class Runs {
        /**
         * -1 means no open range.
         */
        private long from = -1;
        private long to = -1;

        void add(long seq) {
            // Example: seqs 4, 5, 6 and 9 give done(4, 6) when 9 arrives, and done(9, 9) on flush.
            if (from >= 0 && seq == to + 1) {
                to = seq;
                return;
            }
            flush();
            from = seq;
            to = seq;
        }

        void flush() {
            if (from >= 0 && journal != null) {
                journal.done(from, to);
            }
            from = -1;
            to = -1;
        }
    }
}
