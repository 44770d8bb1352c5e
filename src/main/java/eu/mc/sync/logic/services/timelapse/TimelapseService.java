/*
 * Runs the timelapse for a server. start() creates one daemon scheduled thread, which first loads
 * the saved state and then calls tick every minute. Each tick records where players are, saves the
 * counters, and puts detection passes and area captures on a bounded work queue. A separate relay
 * queue answers bot requests through TimelapseOps. The render service, event shots and item icon
 * renderer are wired together in the constructor and share the snapshot store. A generation
 * counter, raised by every start and stop, lets an older load or tick see that it is outdated. A
 * set failure halts ticks and job submission until the next start.
 */
package eu.mc.sync.logic.services.timelapse;

import com.google.gson.JsonObject;

import eu.mc.sync.config.TimelapseSettings;
import eu.mc.sync.logic.services.files.FileFrame;
import eu.mc.sync.logic.services.general.DaemonThreads;
import eu.mc.sync.logic.services.general.Worker;
import eu.mc.sync.logic.services.inventory.ItemRenders;
import eu.mc.sync.logic.services.timelapse.render.encode.Encoder;
import eu.mc.sync.logic.services.timelapse.render.encode.SnapshotRef;
import eu.mc.sync.logic.services.timelapse.render.encode.VideoSupport;
import eu.mc.sync.logic.services.timelapse.render.job.RenderOps;
import eu.mc.sync.logic.services.timelapse.render.job.RenderPipeline;
import eu.mc.sync.logic.services.timelapse.render.job.RenderService;
import eu.mc.sync.logic.services.timelapse.render.worker.host.WorkerSettings;

import java.io.File;
import java.io.IOException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Runs the timelapse: a scheduled tick decides which areas are due and
 * queues their captures, and a background queue runs the captures and
 * detection passes in order.
 */
public final class TimelapseService {

    /** Pause between two timer ticks. */
    static final long TICK_MILLIS = 60_000L;

    /** The usage data saves this often. */
    static final long SAVE_EVERY_MILLIS = 600_000L;

    /** The detection repeats this often. */
    static final long DETECT_EVERY_MILLIS = 3_600_000L;

    /** Time one automatic detection may use before it rests. */
    static final long DETECT_SLICE_MILLIS = 50_000L;

    /** Far-view time one detection may use before it rests. */
    static final long DETECT_FAR_MILLIS = 15_000L;

    /** Time one detection requested through detectNow may use. */
    static final long DETECT_NOW_MILLIS = 8_000L;

    /** Old snapshot information is cleaned once per day. */
    static final long SWEEP_EVERY_MILLIS = 86_400_000L;

    /** How long detectNow waits for its pass. */
    static final long DETECT_WAIT_MILLIS = 12_000L;

    /** Jobs at most waiting, more are shed. */
    static final int WORK_QUEUE = 32;

    /** Answers at most waiting. */
    static final int RELAY_QUEUE = 16;

    /** A render thread that will not end, is given up on after this wait. */
    static final long STOP_WAIT_MILLIS = 250;

    /** Connects the timelapse to the server. */
    public interface Host {
        /** The world source, or null when the software does not offer one. */
        WorldAccess world();

        /** The config switch for timelapse recording. */
        boolean allowed();

        /** Whether stored worlds may be read from disk. */
        boolean readFiles();

        /** Logs a debug message. */
        void debug(String message);

        /** Problems that need a look. */
        void warn(String message);

        /** Logs a warning with its cause. */
        default void warn(String message, Throwable cause) {
            // Joins the cause's toString to the message, so a host that only implements the
            // one-argument warn still sees the cause, though without a stack trace.
            warn(message + ": " + cause);
        }

        /** Null when the server does not report its version. */
        default String minecraftVersion() {
            return null;
        }

        /**
         * Stays false unless the host overrides it. The value reaches the icon renderer, the
         * encoder setup and the worker settings, and a change of it makes encoder() build a new
         * Encoder.
         */
        default boolean renderAccepted() {
            return false;
        }

        /** The address of the game's version manifest; null or empty for the game maker's. */
        default String renderManifestUrl() {
            return null;
        }

        /** The ffmpeg setting, auto by default. */
        default String renderFfmpeg() {
            return "auto";
        }

        /** How many threads the rendering library may use. */
        default int renderThreads() {
            // Lets TimelapseSettings resolve the auto setting against this machine's processor
            // count. encoder() reads this on every call, so a changed answer rebuilds the encoder.
            return TimelapseSettings.threads("auto",
                    Runtime.getRuntime().availableProcessors());
        }

        /** Upper limit for the rendering scratch area in bytes. */
        default long renderCacheBytes() {
            // 1024 * 1024 * 1024 = 1,073,741,824 bytes.
            return 1024L * 1024L * 1024L;
        }

        /** Whether at least one player is connected. */
        default boolean playersOnline() {
            return false;
        }

        /** How the render worker process is run. */
        default String renderProcess() {
            return "auto";
        }

        /** Heap limit for rendering inside the server process. */
        default long renderInlineHeap() {
            return 0L;
        }

    }

    /**
     * Like Runnable, but it may throw InterruptedException and IOException, so guarded can treat
     * each of them apart from other faults.
     */
    private interface Job {
        void run() throws InterruptedException, IOException;
    }

    private final Host host;
    private final Clock clock;
    /**
     * Passed to every ChunkReader and StoredWorlds that recorder() builds, so tests can replace
     * real sleeping.
     */
    private final ChunkReader.Sleeper sleeper;
    /**
     * Pace handed to each ChunkReader; the public constructor uses 8.
     */
    private final int chunksPerSecond;
    private final TimelapseFolder folder;
    private final TimelapseState state;
    private final SnapshotStore store;
    private final ActivityTracker activity;
    /**
     * Filled on every tick with which areas had a working player near; plan() reads it through
     * seen().
     */
    private final AreaPresence presence = new AreaPresence();
    private final BuiltChunkIndex built;
    private final StayIndex stays;
    private final TimelapseOps ops;
    private final RenderService render;
    private final RenderOps renderOps;
    private final EventShots shots;
    private final eu.mc.sync.logic.services.timelapse.render.item.ItemIconRenderer icons;
    /**
     * True from the moment queueDetection claims it until the queued pass ends or is refused, so
     * at most one automatic pass waits or runs; detectNow does not take it.
     */
    private final AtomicBoolean detecting = new AtomicBoolean();

    /**
     * The recorder, reader and recorderWorld are only read and replaced inside synchronized
     * recorder() and reader().
     */
    private Recorder recorder;
    private ChunkReader reader;
    private WorldAccess recorderWorld;
    /**
     * Non-null means started; start and stop test it, and current() needs it as well.
     */
    private ScheduledExecutorService timer;
    /**
     * Bounded to WORK_QUEUE jobs; created by a successful load and set to null by stopThreads.
     */
    private Worker work;
    private Worker relay;
    /** Whether the loading task has finished the startup work for this turn. */
    private volatile boolean loaded;
    /** Counts down once the load of the latest start has ended. */
    private volatile CountDownLatch started;
    /**
     * Raised by each start and each stopThreads; a load or tick carries the value of its start.
     * Example: start sets 1, stop raises it to 2, and a late load(1) then returns without touching
     * anything.
     */
    private long generation;
    /**
     * Serializes load with the renderer start in tick, so one renderer start and its follow-up
     * stop check never interleave with another.
     */
    private final Object startLock = new Object();
    private int runsLoaded;
    /**
     * Cached encoder together with the settings key it was built from.
     */
    private Encoder encoder;
    private String encoderSettings;

    /**
     * Set by fail. While it is non-null, ticks return at once, submitWork refuses jobs and both
     * capabilities report no:error; start clears it.
     */
    private volatile Throwable failure;
    /**
     * Text of the last warning logged by trouble, used to drop repeats in a row.
     */
    private volatile String lastWarning;
    /**
     * The last* times are clock millis, written by load under the lock and then by the tick
     * thread.
     */
    private long lastSave;
    private long lastDetectRun;
    private long lastSweep;

    /**
     * Uses the system UTC clock, real thread sleeping, 8 chunks per second and the assembled
     * render pipeline.
     */
    public TimelapseService(Host host, File root) {
        this(host, root, Clock.systemUTC(), ChunkReader.THREAD_SLEEP, ChunkReader.CHUNKS_PER_SECOND);
    }

    /** For tests: a given clock, sleeper and pace. */
    TimelapseService(Host host, File root, Clock clock, ChunkReader.Sleeper sleeper,
            int chunksPerSecond) {
        this(host, root, clock, sleeper, chunksPerSecond, null);
    }

    /** For tests: a given render pipeline replaces the assembled parts and the worker process. */
    TimelapseService(Host host, File root, Clock clock, ChunkReader.Sleeper sleeper,
            int chunksPerSecond, RenderPipeline pipeline) {
        this.host = host;
        this.clock = clock;
        this.sleeper = sleeper;
        this.chunksPerSecond = chunksPerSecond;
        // Only objects are built here; their load() calls happen later in load(), on the timer
        // thread.
        folder = new TimelapseFolder(root);
        state = new TimelapseState(new ConfigStore(folder.config()));
        store = new SnapshotStore(folder);
        activity = new ActivityTracker(folder.activity());
        built = new BuiltChunkIndex(folder.chunks());
        stays = new StayIndex(folder.scan());
        // TimelapseOps gets this service and builds every reply and failure answer in submit.
        ops = new TimelapseOps(this);
        // A test pipeline replaces the assembled parts and also drops the WorkerSupervisor, which
        // is passed as null below.
        RenderPipeline parts = pipeline != null ? pipeline : RenderParts.assemble(folder, store, host);
        // The icon renderer reads assets through the pipeline and keeps skins under the render
        // folder; start installs it into ItemRenders and stop closes it.
        icons = new eu.mc.sync.logic.services.timelapse.render.item.ItemIconRenderer(
                parts::assets, folder.render().toPath().resolve("skins"), host::renderAccepted);
        render = new RenderService(folder.render(), parts,
                this::encoder, new RenderService.Host() {
                    @Override
                    public double tickMillis() {
                        // Without a world the renderer is told -1.
                        WorldAccess world = host.world();
                        return world == null ? -1 : world.tickMillis();
                    }

                    @Override
                    public int threads() {
                        return host.renderThreads();
                    }

                    @Override
                    public long cacheBytes() {
                        return host.renderCacheBytes();
                    }

                    @Override
                    public boolean playersInTheWay() {
                        // Reads renderOnlyWhenEmpty and playersOnline on each call, so a config
                        // change applies at once.
                        return renderWaitsForPlayers();
                    }

                    @Override
                    public String process() {
                        return host.renderProcess();
                    }

                    @Override
                    public long inlineHeap() {
                        return host.renderInlineHeap();
                    }

                    @Override
                    public void warn(String message) {
                        host.warn(message);
                    }

                    @Override
                    public void warn(String message, Throwable cause) {
                        host.warn(message, cause);
                    }
                }, clock, pipeline != null ? null
                        : new eu.mc.sync.logic.services.timelapse.render.worker.host
                        .WorkerSupervisor(this::workerSettings, store::bundle, host::warn));
        // The renderer forgets an area when the store forgets its players.
        store.onPlayersForgotten(render::forgetArea);
        // Gets suppliers rather than values, so the world, reader and render capability are looked
        // up again each time they are needed.
        shots = new EventShots(host::world, this::reader, store, render,
                this::renderCapability,
                new File(folder.render(), "shots"), host::warn, clock::millis);
        renderOps = new RenderOps(render, new RenderOps.Areas() {
            @Override
            public boolean isConfigured(String area) {
                // The id is checked as valid before the config lookup.
                return AreaSettings.isValidId(area) && state.config().area(area) != null;
            }

            @Override
            public JsonObject settings(String area) {
                AreaSettings settings = state.config().area(area);
                // An unknown area gives an empty JsonObject rather than null.
                return settings == null ? new JsonObject() : settings.render();
            }

            @Override
            public List<RenderOps.Snapshot> snapshots(String area) {
                List<RenderOps.Snapshot> result = new ArrayList<>();
                // Keeps store order and copies time, the unchanged flag, blocks and sha256 of each
                // entry.
                for (SnapshotEntry entry : store.snapshots(area)) {
                    result.add(new RenderOps.Snapshot(new SnapshotRef(
                            entry.time(), entry.isUnchanged(), entry.blocks()), entry.sha256()));
                }
                return result;
            }
        });
    }

    /** Loads the saved data, starts the turns once, and is safe to call again. */
    public synchronized void start() {
        // A second call while running returns without starting a new generation.
        if (timer != null) return;
        ItemRenders.install(icons);
        failure = null;
        loaded = false;
        detecting.set(false);
        state.unqueueAll();
        // run ties the load task and every tick of this start to its generation.
        long run = ++generation;
        // A fresh latch for each start makes awaitStarted wait for this load, not an earlier one.
        CountDownLatch starting = new CountDownLatch(1);
        started = starting;
        try {
            // Loading and the ticks run on their own daemon thread.
            timer = Executors.newSingleThreadScheduledExecutor(
                    DaemonThreads.factory("timelapse"));
            // The timer has a single thread and the first tick comes TICK_MILLIS later, so the
            // load runs before any tick.
            timer.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            load(run);
                        } finally {
                            // Releases awaitStarted also when loading failed.
                            starting.countDown();
                        }
                    }
                });
            // With a fixed delay, the next tick starts a minute after the last one ends, so slow
            // ticks never overlap.
            timer.scheduleWithFixedDelay(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            tick(run);
                        } catch (Throwable t) {
                            // Silent cancellation would hide all later capture turns.
                            trouble("the timer", t);
                        }
                    }
                }, TICK_MILLIS, TICK_MILLIS, TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
            // If the executor cannot be built or scheduled, the failure is recorded, the threads
            // are torn down, and the latch is released so waiters do not hang.
            fail("could not start", t);
            stopThreads();
            starting.countDown();
        }
    }

    private void load(long run) {
        synchronized (startLock) {
            boolean rendererStarting = false;
            try {
                // A stop between start and this task leaves the timer null or the generation
                // changed.
                if (!current(run)) {
                    return;
                }
                // One reading of the clock serves all the loads and the timestamps set below.
                long now = clock.millis();
                // Files are read outside the service lock, so stop and the capability calls are
                // not held up by disk reads.
                state.load();
                activity.load(now);
                built.load();
                stays.load();
                synchronized (this) {
                    // A stop came while the files were loading.
                    if (generation != run) {
                        return;
                    }
                    // Sweep and detection are due on the first tick; loaded is set last.
                    lastSave = now;
                    // Example: with now = 1,000,000, lastSweep becomes 1,000,000 - 86,400,000 =
                    // -85,400,000, exactly one interval back.
                    lastSweep = now - SWEEP_EVERY_MILLIS;
                    lastDetectRun = now - DETECT_EVERY_MILLIS;
                    // Each load makes new queues; stopThreads has already dropped those of an
                    // earlier run.
                    work = new Worker("mc-sync-timelapse-work", WORK_QUEUE);
                    relay = new Worker("mc-sync-timelapse-relay", RELAY_QUEUE);
                    runsLoaded++;
                    loaded = true;
                }
                // From here the renderer may be running, so the catch below must stop it even for
                // an outdated run.
                rendererStarting = true;
                render.start();
                shots.start();
                // A stop during the start leaves the renderer to be stopped here.
                if (!current(run)) {
                    render.stop();
                }
            } catch (Throwable t) {
                // Only the current run fails; an outdated one leaves the state alone.
                synchronized (this) {
                    // The current run records the failure and tears down its threads; the renderer
                    // is stopped after the lock is left.
                    if (generation == run) {
                        fail("could not start", t);
                        stopThreads();
                    } else if (!rendererStarting) {
                        // An outdated run that failed before starting the renderer has nothing to
                        // undo.
                        return;
                    }
                }
                // A renderer started by this run is stopped again.
                render.stop();
            }
        }
    }

    private synchronized boolean current(long run) {
        // False after a stop, which clears timer and raises generation, or after a newer start.
        return timer != null && generation == run;
    }

    /** For tests: how many loads finished their startup work. */
    synchronized int runsLoaded() {
        return runsLoaded;
    }

    /** For tests: waits for the load of the latest start. */
    boolean awaitStarted(long millis) throws InterruptedException {
        CountDownLatch current = started;
        // Before any start there is no latch, which counts as started.
        return current == null || current.await(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the threads, saves the counters when they were loaded, and gives
     * the renderer a short time to stop.
     */
    public void stop() {
        // Threads stop under the lock; the slower renderer stop runs outside it.
        synchronized (this) {
            ItemRenders.uninstall(icons);
            icons.close();
            if (timer == null) return;
            try {
                // Read before stopThreads clears loaded.
                boolean wasLoaded = loaded;
                stopThreads();
                // Counters are only saved when they were loaded.
                if (wasLoaded) {
                    saveCounters();
                }
            } catch (Throwable t) {
                host.warn("Timelapse: could not stop cleanly: " + t);
            }
        }
        // The renderer stops on its own thread so the caller waits only briefly.
        Thread stopper = DaemonThreads.thread("timelapse-stop", new Runnable() {
            @Override
            public void run() {
                render.stop();
            }
        });
        stopper.start();
        try {
            stopper.join(STOP_WAIT_MILLIS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Every caller holds this service's lock: stop, start's catch and load's catch.
     */
    private void stopThreads() {
        shots.stop();
        loaded = false;
        // Makes every running load and tick of the old run outdated.
        generation++;
        if (timer != null) {
            // shutdownNow interrupts the timer thread and cancels the scheduled ticks.
            timer.shutdownNow();
            timer = null;
        }
        if (relay != null) {
            // The caller does not wait for pending answers.
            relay.shutdownWithin(0);
            relay = null;
        }
        if (work != null) {
            // Gives the running job up to STOP_WAIT_MILLIS.
            work.stopNow(STOP_WAIT_MILLIS);
            work = null;
        }
    }

    /** The readiness for the bot: an error, no world from the platform, or switched off. */
    public String capability() {
        // An error is reported ahead of a missing world or the off switch.
        if (failure != null) {
            return "no:error";
        }
        if (host.world() == null) {
            return "no:" + "platform";
        }
        return host.allowed() ? "yes" : "no:off";
    }

    /** The render readiness; off after a failure, otherwise as the renderer reports it. */
    public String renderCapability() {
        return failure != null ? "no:error" : render.capability();
    }

    /** Shots need rendering and a ready capture. */
    public String shotCapability() {
        String render = renderCapability();
        // Example: render says yes and capability() says no:platform, so the answer is no:off; a
        // render answer such as no:error is passed through as it is.
        return "yes".equals(render) && !"yes".equals(capability()) ? "no:off" : render;
    }

    public void submit(FileFrame request, Consumer<FileFrame> answer) {
        Worker current;
        synchronized (this) {
            // The relay is read under the lock but submitted to outside it.
            current = relay;
        }
        boolean taken = current != null && current.submit(new Runnable() {
            @Override
            public void run() {
                FileFrame reply;
                try {
                    // Runs on the relay thread. Any throwable becomes a warning and an io failure
                    // reply, so the caller gets an answer on every path.
                    reply = ops.handle(request);
                } catch (Throwable t) {
                    trouble("an answer to the bot", t);
                    reply = ops.failure(request, "io");
                }
                answer.accept(reply);
            }
        });
        // Full or stopped, the request is still answered.
        if (!taken) {
            // Answered on the caller's thread.
            answer.accept(ops.failure(request, "busy"));
        }
    }

    /** Runs one tick for the current run. */
    void tick() {
        long run;
        synchronized (this) {
            // Uses the current generation, so a tick called from a test counts as current.
            run = generation;
        }
        tick(run);
    }

    private void tick(long run) {
        long now = clock.millis();
        TimelapseConfig config = state.config();
        WorldAccess world = host.world();
        // After a failure, nothing happens until the next start.
        if (failure != null) return;
        sweepRemoved(now);
        // Only a current run starts the renderer; the second check stops it again if a stop came
        // in between.
        synchronized (startLock) {
            if (current(run)) {
                render.start();
                if (!current(run)) {
                    render.stop();
                }
            }
        }
        // The sweep and the renderer start run even when recording is off; everything below needs
        // the config switch, a world and the host switch.
        if (!config.enabled() || world == null || !host.allowed()) return;
        // One view of the players feeds the activity log and the presence.
        List<PlayerSpot> spots = world.playerSpots();
        activity.record(spots);
        activity.decay(now);
        // Gets whether anyone is online and the nearness of each area that reads presence.
        presence.record(now, !spots.isEmpty(), areasNear(config, spots));
        if (TimelapseState.hasPassed(lastSave, now, SAVE_EVERY_MILLIS)) {
            saveCounters();
            // Saving is tried once per interval, even when it fails.
            lastSave = now;
        }
        // An unfinished pass is continued even before the next one is due.
        if (config.autoDetect().enabled() && !state.isCapturing()) {
            // Example: a pass that is not due but still running queues queueDetection(false),
            // which continues the old scan and leaves lastDetectRun alone. A due pass starts
            // afresh, and the time is stored only when it was queued, so a full queue or a held
            // detecting flag retries on the next tick.
            boolean due = TimelapseState.hasPassed(lastDetectRun, now, DETECT_EVERY_MILLIS);
            if ((due || state.detectProgress().running()) && queueDetection(due) && due) {
                lastDetectRun = now;
            }
        }
        for (AreaSettings area : config.areas()) {
            // isDue weighs the plan computed for this tick's time.
            if (area.enabled() && state.isDue(area.id(), plan(area, now), now)) {
                queueCapture(area.id());
            }
        }
    }

    /** Deletes unfetched render results and, once a day, snapshots of removed areas. */
    private void sweepRemoved(long now) {
        // Unfetched render results are checked on every tick, snapshots of removed areas only
        // daily.
        int results = render.sweep(now);
        if (results > 0) {
            host.debug("Timelapse: deleted " + results + " render results nobody fetched.");
        }
        if (TimelapseState.hasPassed(lastSweep, now, SWEEP_EVERY_MILLIS)) {
            // Set before the store sweep, so a sweep that throws is not repeated until a day
            // later.
            lastSweep = now;
            int deleted = store.sweep(now);
            if (deleted > 0) {
                host.debug("Timelapse: deleted " + deleted + " snapshots of areas removed 30 days ago.");
            }
        }
    }

    /** The areas near enough to a player at work for this tick. */
    private Map<String, Boolean> areasNear(TimelapseConfig config, List<PlayerSpot> spots) {
        // Players not at work are filtered once for all areas.
        List<PlayerSpot> atWork = new ArrayList<>();
        // Collects the worlds that have a working player, so areas in other worlds skip the
        // distance check.
        Set<String> worlds = new HashSet<>();
        for (PlayerSpot spot : spots) {
            if (AreaPresence.isAtWork(spot)) {
                atWork.add(spot);
                worlds.add(spot.world());
            }
        }
        Map<String, Boolean> near = new HashMap<>();
        for (AreaSettings area : config.areas()) {
            // Only areas whose capture reads presence are checked.
            if (area.enabled() && area.capture().readsPresence()) {
                // The box is built from the area's current frame, widened by its pad percent.
                boolean at = worlds.contains(area.world()) && AreaPresence.isNear(area.world(),
                        CaptureBox.around(store.currentFrame(area), area.padPercent(), null), atWork);
                // Areas that do not read presence are missing from the map, not false.
                near.put(area.id(), at);
            }
        }
        return near;
    }

    /** The capture plan of the area at the given time. */
    CapturePlan plan(AreaSettings area, long now) {
        // Combines the last snapshot time from the store, the presence record and the given time.
        return CapturePlan.of(area, store.lastTime(area.id()), presence.seen(area.id()), now);
    }

    /** The capture plan of the area now. */
    CapturePlan plan(AreaSettings area) {
        return plan(area, clock.millis());
    }

    /**
     * Queues a capture of the area.
     *
     * @return false without a world or when the queue is full; true also when it was already queued
     */
    boolean queueCapture(final String areaId) {
        // Null without a world, and then nothing is queued.
        final Recorder current = recorder();
        if (current == null) {
            return false;
        }
        // Already queued.
        if (!state.queue(areaId)) return true;
        boolean taken = submitWork(guarded("a snapshot of " + areaId, new Job() {
            @Override
            public void run() throws InterruptedException, IOException {
                // The capture time is read when the job runs, not when it is queued.
                current.capture(areaId, clock.millis());
            }
        }));
        // A full queue drops the job; a later tick queues it again.
        if (!taken) state.unqueue(areaId);
        return taken;
    }

    /**
     * Puts a detection pass into the queue, at most one at a time.
     *
     * @param afresh whether the pass starts a new scan
     * @return whether a pass was queued
     */
    private boolean queueDetection(final boolean afresh) {
        // A missing recorder or a flag already held leaves the flag untouched.
        final Recorder current = recorder();
        // Only one pass at a time, reserved until it ends.
        if (current == null || !detecting.compareAndSet(false, true)) return false;
        boolean taken = submitWork(guarded("the detection", new Job() {
            @Override
            public void run() throws InterruptedException, IOException {
                try {
                    // An automatic pass gets 50,000 ms overall and 15,000 ms for far views.
                    current.detect(clock.millis(), afresh, slice(DETECT_SLICE_MILLIS, DETECT_FAR_MILLIS));
                } finally {
                    detecting.set(false);
                }
            }
        }));
        // A refused job never runs its finally, so the flag is released here.
        if (!taken) detecting.set(false);
        return taken;
    }

    /** The budget of one pass: spent once the time is up or a capture is running. */
    private Detection.Budget slice(final long millis, final long farMillis) {
        // Measured with System.nanoTime, not the injected clock, so the budget follows real
        // elapsed time. Example: 50,000 ms is compared as 50,000,000,000 ns.
        final long start = System.nanoTime();
        return new Detection.Budget() {
            @Override
            public boolean isSpent() {
                return System.nanoTime() - start > millis * 1_000_000
                        || state.isCapturing();
            }

            @Override
            public boolean isSpentForFar() {
                return System.nanoTime() - start > farMillis * 1_000_000
                        || state.isCapturing();
            }
        };
    }

    /** Wraps a job so that a fault costs only this job, and so that errors stop the timelapse. */
    private Runnable guarded(final String what, final Job job) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    job.run();
                } catch (InterruptedException e) {
                    // Restores the flag and ends the job without a warning.
                    Thread.currentThread().interrupt();
                } catch (IOException e) {
                    // Save errors only warn; they bypass trouble, so they are neither merged nor
                    // turned into a failure.
                    host.warn("Timelapse: " + what + " could not be saved: " + e.getMessage());
                } catch (Throwable t) {
                    trouble(what, t);
                }
            }
        };
    }

    private void trouble(String where, Throwable t) {
        // Errors switch the timelapse off instead of repeating.
        if (t instanceof Error) {
            fail("stopped after an error in " + where, t);
            return;
        }
        String warning = "Timelapse: " + where + " failed: " + t;
        // The same warning is logged only once in a row.
        if (!warning.equals(lastWarning)) {
            lastWarning = warning;
            host.warn("Timelapse: " + where + " failed", t);
        }
    }

    private void fail(String what, Throwable t) {
        // Set before logging; a warn that throws is swallowed, so fail itself never throws.
        failure = t;
        try {
            host.warn("Timelapse: " + what + " and is off until the next start", t);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs a scan in the worker right now and waits for the result.
     *
     * @return the candidates or null when the pass could not be started:
     *     without a world, while a capture is in progress, or when the
     *     worker does not take it
     */
    List<Candidate> detectNow() throws IOException {
        final Recorder current = recorder();
        // Null while a capture runs or without a world; the detecting flag is not consulted.
        if (current == null || state.isCapturing()) return null;
        FutureTask<List<Candidate>> pass = new FutureTask<>(new Callable<List<Candidate>>() {
            @Override
            public List<Candidate> call() throws Exception {
                // Always a fresh scan, with 8,000 ms for both budgets.
                return current.detect(clock.millis(), true, slice(DETECT_NOW_MILLIS, DETECT_NOW_MILLIS));
            }
        });
        if (!submitWork(pass)) return null;
        try {
            // The 12,000 ms wait exceeds the 8,000 ms budget, so a pass that starts promptly is
            // usually waited for, but queued jobs ahead of it count against the wait.
            return pass.get(DETECT_WAIT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // The candidates known so far are answered while the pass goes on.
            return state.candidates();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return state.candidates();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                // IOException reaches the caller; other causes go to trouble and give an empty
                // list, and an Error cause switches the timelapse off.
                throw (IOException) cause;
            }
            trouble("the detection", cause);
            return Collections.emptyList();
        }
    }

    /**
     * Applies a configuration from the bot.
     *
     * @return the accepted configuration for the answer
     */
    TimelapseConfig applyConfig(TimelapseConfig fromBot) throws IOException {
        TimelapseConfig before = state.config();
        TimelapseConfig config = state.apply(fromBot);
        // Auto-detection settings are compared by their JSON form. Example: it was off before, so
        // a fresh pass is queued; it was on with equal JSON, so none is queued. A refused
        // queueDetection is ignored, and tick queues one later.
        if (config.enabled() && config.autoDetect().enabled() && host.allowed() && (!before.enabled()
                || !before.autoDetect().toJson().equals(config.autoDetect().toJson()))) {
            // Switching on or changing the auto-detection starts a fresh pass.
            queueDetection(true);
        }
        // Areas missing from the new configuration are marked removed and their render results go.
        List<String> ids = new ArrayList<>();
        for (AreaSettings area : config.areas()) {
            ids.add(area.id());
        }
        // Every id in the new config is passed, and the store marks the others removed.
        store.markRemoved(ids, clock.millis());
        for (AreaSettings area : before.areas()) {
            if (!ids.contains(area.id())) {
                // Render results of areas present before but not now are dropped at once.
                render.forgetArea(area.id());
            }
        }
        store.forgetPlayers(config.areas());
        return config;
    }

    List<String> worlds() {
        WorldAccess world = host.world();
        List<String> names = world == null ? null : world.worlds();
        // A missing world or a null list both give an empty list.
        return names == null ? Collections.<String>emptyList() : names;
    }

    /** The heights of a world, or null without a reader. */
    int[] heights(String worldName) {
        ChunkReader current = reader();
        return current == null ? null : current.heights(worldName);
    }

    /** Whether rendering waits because players are online. */
    boolean renderWaitsForPlayers() {
        return state.config().renderOnlyWhenEmpty() && host.playersOnline();
    }

    TimelapseState state() { return state; }

    public SnapshotSource snapshots() { return store; }

    SnapshotStore store() { return store; }

    ActivityTracker activity() { return activity; }

    RenderService render() { return render; }

    /** Builds the encoder anew when its settings changed. */
    private synchronized Encoder encoder() {
        // The key joins the ffmpeg setting, the accepted flag and the thread count with newlines,
        // for example "auto\nfalse\n4"; any change builds a new Encoder with libraries under the
        // render folder.
        int threads = host.renderThreads();
        String settings = host.renderFfmpeg() + "\n" + host.renderAccepted() + "\n" + threads;
        if (!settings.equals(encoderSettings)) {
            encoder = new Encoder(VideoSupport.configure(host.renderFfmpeg(), threads,
                    host.renderAccepted(), folder.render().toPath().resolve("lib")));
            encoderSettings = settings;
        }
        return encoder;
    }

    RenderOps renderOps() { return renderOps; }

    EventShots shots() { return shots; }

    private WorkerSettings workerSettings() {
        // Built on each call from the supervisor, so it reflects the host's current settings.
        return new WorkerSettings(host.renderProcess(), folder.root().toPath(),
                folder.render().toPath(), host.minecraftVersion(), host.renderThreads(),
                host.renderFfmpeg(), host.renderAccepted(), host.renderCacheBytes(), null, null);
    }

    private synchronized boolean submitWork(Runnable job) {
        // Refused after a failure, before a load, after a stop, or when the queue is full.
        return failure == null && work != null && work.submit(job);
    }

    /** The recorder, built anew when the world changes; null without a world. */
    private synchronized Recorder recorder() {
        WorldAccess world = host.world();
        if (world == null) return null;
        // A different world object, compared by identity, replaces the reader and recorder
        // together, so both always belong to the same world.
        if (recorder == null || recorderWorld != world) {
            reader = new ChunkReader(world, sleeper, chunksPerSecond,
                    new StoredWorlds(world, sleeper, host::readFiles));
            recorder = new Recorder(reader, store, activity, built, state, stays);
            recorderWorld = world;
        }
        return recorder;
    }

    /** The reader of the current recorder. */
    private synchronized ChunkReader reader() {
        // recorder() runs first, so the returned reader matches the current world.
        return recorder() == null ? null : reader;
    }

    private void saveCounters() {
        try {
            // An IOException from one save skips those after it, and only a warning is logged.
            activity.save();
            built.save();
            stays.save();
        } catch (IOException e) {
            host.warn("Timelapse: could not save " + folder.root() + ": " + e.getMessage());
        }
    }

}
