/*
 * Runs event image jobs from request to fetchable PNG. offer records a job and hands it to a
 * one-thread capture pool. The capture stores the player's surroundings as a snapshot area and
 * puts the job on a deque, and a single render thread turns it into a PNG in the results
 * directory. The job map, the camera map and the expired-file list are all guarded by this
 * object's monitor. Each thread checks the state it expects before acting, so a stop or a release
 * in between makes it skip the job. Finished jobs are swept lazily on offer and on each channel
 * request, and start must run before offer accepts anything.
 */
package eu.mc.sync.logic.services.timelapse;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.files.EventShotRequest;
import eu.mc.sync.logic.services.files.FileAccessException;
import eu.mc.sync.logic.services.files.FileFrame;
import eu.mc.sync.logic.services.general.DaemonThreads;
import eu.mc.sync.logic.services.timelapse.render.job.RenderService;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/** Event images for the file channel: {@code timelapse.shot.*}. A capture runs on
 *  its own single-thread pool and a render on its own low-priority daemon.
 *  Finished PNGs live in the results directory until released, at most for
 *  {@link #KEEP_MILLIS} after finishing. Unknown ids fail with {@code unknown_job};
 *  sweeping is lazy.
 *  @see EventShotRequest
 *  @see RenderService
 *  @see SurroundingsCapture */
public final class EventShots {
    /** Area id prefix of shots; {@link #isShot} tells them apart from other stored
    *  areas. @see SnapshotStore */
    static final String PREFIX = "shot-";

    /** Operation prefix of the file channel's shot family. */
    static final String OP_PREFIX = "timelapse.shot.";

    /** Most jobs not yet done or failed; also the capture queue's capacity. */
    static final int MAX_WAITING = 8;

    /** How long after creation a job may still render; past it the job fails
    *  with {@code timeout}. */
    static final long RENDER_DEADLINE_MILLIS = TimeUnit.MINUTES.toMillis(10);

    /** How long a finished PNG is kept for fetching. */
    static final long KEEP_MILLIS = TimeUnit.MINUTES.toMillis(30);

    /** Longest wait of one render call; {@link #renderNow} tries again after it
    *  while the deadline allows. */
    static final long WAIT_STEP_MILLIS = 60_000L;

    /** Pause before retrying a render that was refused for a passing reason. */
    static final long RETRY_MILLIS = 10_000L;

    /** Image size. @see #settings */
    static final int WIDTH = 1000;

    static final int HEIGHT = 600;

    /** Surroundings radius bounds and default. The far ring is three times the
    *  radius, capped at {@link #MAX_FAR_RADIUS}. */
    static final int MIN_RADIUS = 8;

    static final int MAX_RADIUS = 64;

    static final int DEFAULT_RADIUS = 32;

    static final int MAX_FAR_RADIUS = 256;

    /** Captured box around the player: REACH blocks horizontally, BELOW blocks
    *  down and ABOVE blocks up. */
    static final int REACH = 4;

    static final int BELOW = 2;

    static final int ABOVE = 4;

    /** Error code for an id without a job. */
    static final String UNKNOWN_JOB = "unknown_job";

    /** Where a job stands. The wire names are lower-case. @see #wire */
    enum State {
        /**
         * QUEUED appears twice in a job's life: before its capture, and again while the captured
         * job waits on the render queue.
         */
        QUEUED, CAPTURING, RENDERING, DONE, FAILED;

        /** The state's name on the file channel. */
        String wire() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** One job: everything known about it and where its PNG lives. Touched under
     *  the {@link EventShots} monitor only.
     *  @see #sweep */
    static final class Job {
        /** The job's id, also its snapshot area id. */
        final String id;

        /** What was asked. */
        final EventShotRequest request;

        /** Creation time; the render deadline counts from it. */
        final long createdAt;

        /** State; mutated under the {@link EventShots} monitor only. */
        State state = State.QUEUED;

        /** Error code once failed. */
        String error;

        /** The PNG once done. */
        File result;

        /** When the job finished or failed; the keep window counts from it. */
        long finishedAt;

        /** The stored capture's identity, set once it is stored and passed on
        *  to the render. */
        long time;
        /**
         * Hash and block count join the time as the identity handed to the render call; all three
         * are written together under the lock once the store returns its entry.
         */
        String hash;
        long blocks;

        /** Sole constructor; state starts {@code QUEUED}. */
        Job(String id, EventShotRequest request, long createdAt) {
            this.id = id;
            this.request = request;
            this.createdAt = createdAt;
        }
    }

    /**
     * The suppliers are asked on every capture, so a world or reader that is absent at that moment
     * fails the job with unavailable.
     */
    private final Supplier<WorldAccess> world;
    private final Supplier<ChunkReader> reader;
    private final SnapshotStore store;
    private final RenderService render;
    /**
     * Read on every offer as well as by capability(); anything but exactly "yes", null included,
     * rejects the request.
     */
    private final Supplier<String> capability;
    private final File results;
    private final Consumer<String> warn;
    /**
     * Every timestamp comes from here: job ids, creation and finish times, the render deadline and
     * the sweep.
     */
    private final LongSupplier clock;

    /**
     * Insertion order is creation order, which position() relies on to count the jobs ahead of
     * one.
     */
    private final Map<String, Job> jobs = new LinkedHashMap<>();

    /** Captured jobs waiting for the render thread. */
    private final LinkedBlockingDeque<Job> renderQueue = new LinkedBlockingDeque<>();
    /**
     * Appended to each id so that two offers within the same clock tick still get distinct ids.
     */
    private final AtomicLong counter = new AtomicLong();

    /** The camera of each captured job, keyed by job id. Set by the capture and
     *  consumed by the render. */
    private final Map<String, double[]> cameraOf = new LinkedHashMap<>();

    /** Result files of swept jobs waiting for deletion outside the lock. */
    private final List<File> expired = new ArrayList<>();

    /** Non-null only while running. */
    private ThreadPoolExecutor capturer;

    private Thread renderer;
    /**
     * Volatile because renderLoop reads it outside the lock as its loop condition; writes happen
     * under the monitor.
     */
    private volatile boolean running;

    /** Wires all inputs. Nothing runs before {@link #start}.
     *  @param world   the worlds to search for the player
     *  @param reader  player looks and chunk capture
     *  @param store   the snapshot store
     *  @param render  renders shots and forgets their areas
     *  @param capability "yes" when shots are offered
     *  @param results directory of the finished PNGs
     *  @param warn    capture and render failures
     *  @param clock   time source */
    EventShots(Supplier<WorldAccess> world, Supplier<ChunkReader> reader, SnapshotStore store,
               RenderService render, Supplier<String> capability, File results,
               Consumer<String> warn, LongSupplier clock) {
        this.world = world;
        this.reader = reader;
        this.store = store;
        this.render = render;
        this.capability = capability;
        this.results = results;
        this.warn = warn;
        this.clock = clock;
    }

    /** Whether {@code area} is a shot's area id. */
    static boolean isShot(String area) {
        return area != null && area.startsWith(PREFIX);
    }

    /* lifecycle */
    /** Starts the capture pool and the render thread. Leftover shot areas and
     *  result files are deleted first. */
    synchronized void start() {
        // A second start while running does nothing, so the cleanup below only runs on a real
        // start.
        if (running) return;
        running = true;
        // Every shot-prefixed area in the store and every file in the results directory is
        // removed, whatever job it belonged to.
        for (String id : store.areaIds()) {
            if (isShot(id)) deleteSnapshot(id);
        }
        File[] left = results.listFiles();
        // listFiles gives null when the directory is missing or unreadable, and then nothing is
        // deleted.
        if (left != null) for (File file : left) file.delete();
        /* a bounded queue: a full one rejects instead of growing */
        capturer = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(MAX_WAITING), DaemonThreads.factory("event-shot-capture"));
        renderer = DaemonThreads.thread("event-shot-render", this::renderLoop);
        renderer.setPriority(Thread.MIN_PRIORITY);
        renderer.start();
    }

    /** Fails unfinished jobs with {@code stopped} and stops both threads. */
    void stop() {
        ThreadPoolExecutor capture;
        Thread render;
        // The thread references are taken and nulled under the lock, so a concurrent second stop
        // returns early and offer sees running as false; the shutdown and interrupt happen after
        // the lock is released.
        synchronized (this) {
            if (!running) return;
            running = false;
            capture = capturer;
            render = renderer;
            capturer = null;
            renderer = null;
            for (Job job : jobs.values()) {
                // Jobs already DONE or FAILED keep their state and stay in the map until swept or
                // released.
                if (job.state != State.DONE && job.state != State.FAILED) {
                    job.state = State.FAILED;
                    job.error = "stopped";
                }
            }
            // Captured jobs that never reached the render are dropped from the deque; they were
            // just failed above.
            renderQueue.clear();
        }
        // shutdownNow interrupts the capture thread, so a capture in a blocking wait fails as
        // stopped, and captures still in the pool queue never run.
        capture.shutdownNow();
        /* also breaks a render that is waiting */
        render.interrupt();
    }

    /* producer surface */
    /** The capability answer; shots are offered only on "yes". */
    String capability() {
        return capability.get();
    }

    /** Accepts a request: records the job and queues its capture. Returns the
     *  job id, or null on any rejection.
     *  @see EventShotRequest */
    String offer(EventShotRequest request) {
        // Checked before taking the lock: a null request, a request without a uuid, or a
        // capability other than "yes" gives null without creating a job.
        if (request == null || request.uuid() == null || !"yes".equals(capability.get())) {
            return null;
        }
        Job job;
        synchronized (this) {
            sweep();
            // Sweeping first frees the slots of expired jobs. waiting counts QUEUED, CAPTURING and
            // RENDERING jobs, so with eight unfinished jobs the next offer is refused even if the
            // pool queue has room.
            if (!running || waiting() >= MAX_WAITING) return null;
            // The id is the prefix, the clock in base 36 and the counter; at clock 1000 the first
            // offer gets shot-rs-1. The prefix is what makes isShot accept it on the channel.
            String id = PREFIX + Long.toString(clock.getAsLong(), 36)
                    + "-" + counter.incrementAndGet();
            job = new Job(id, request, clock.getAsLong());
            jobs.put(id, job);
            try {
                capturer.execute(() -> {
                    /* expired files are deleted on the capture thread */
                    deleteExpired();
                    capture(job);
                });
            } catch (RejectedExecutionException e) {
                /* queue full or pool shut down: the job is dropped */
                jobs.remove(id);
                return null;
            }
        }
        return job.id;
    }

    /** Jobs not yet done or failed. Lock held. */
    private int waiting() {
        // RENDERING counts too, so a job being rendered still takes one of the MAX_WAITING slots.
        int count = 0;
        for (Job job : jobs.values()) {
            if (job.state != State.DONE && job.state != State.FAILED) count++;
        }
        return count;
    }

    /* capture */
    private void capture(Job job) {
        synchronized (this) {
            // A job that was released, or failed by stop, before its task ran is no longer QUEUED
            // and is skipped.
            if (job.state != State.QUEUED) return;
            job.state = State.CAPTURING;
        }
        try {
            String error = captureNow(job);
            boolean dropped;
            synchronized (this) {
                dropped = error == null && job.state != State.CAPTURING;
                if (error != null) fail(job, error);
                else if (job.state == State.CAPTURING) {
                    // Going back to QUEUED marks the job as waiting for the render thread, which
                    // only takes QUEUED jobs.
                    job.state = State.QUEUED;
                    renderQueue.add(job);
                } else cameraOf.remove(job.id);
            }
            // On a failure code, or for a job released or stopped meanwhile, any stored area is
            // removed, outside the lock because this does store and renderer work.
            if (error != null || dropped) deleteSnapshot(job.id);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that the pool thread interrupted by shutdownNow
            // still sees it.
            Thread.currentThread().interrupt();
            synchronized (this) {
                fail(job, "stopped");
            }
            deleteSnapshot(job.id);
        } catch (IOException | RuntimeException e) {
            warn.accept("Event image: capture failed: " + e);
            synchronized (this) {
                fail(job, "io");
            }
            deleteSnapshot(job.id);
        }
    }

    /** Captures the player's surroundings and stores them under the job's id.
     *  Returns null on success, otherwise the error code to fail the job with.
     *  @throws InterruptedException when the capture pool shuts down mid-capture */
    private String captureNow(Job job) throws InterruptedException, IOException {
        // A missing world access or chunk reader fails the job as unavailable without touching the
        // store.
        WorldAccess access = world.get();
        ChunkReader chunks = reader.get();
        if (access == null || chunks == null) return "unavailable";
        EventShotRequest request = job.request;
        Found found = find(access, chunks, request);
        if (found == null) return "player_gone";
        PlayerLook self = found.self;
        // For a death the look is rebuilt with 0 after the yaw and with "dying", the rest copied;
        // the camera below is then set up for a death as well.
        boolean death = "death".equals(request.kind());
        if (death) self = new PlayerLook(self.world(), self.x(), self.y(), self.z(), self.yaw(), 0.0F,
                self.skin(), self.slim(), "dying", self.equipment(), self.uuid());
        // Floor rather than a cast keeps negative positions in the right block: x -0.5 gives -1,
        // where (int) would give 0.
        int fx = (int) Math.floor(self.x());
        int fy = (int) Math.floor(self.y());
        int fz = (int) Math.floor(self.z());
        // For a player at block 10, 64, 10 the box runs from 6, 62, 6 to 14, 68, 14, which is 9 by
        // 7 by 9 blocks.
        Box box = Box.of(fx - REACH, fy - BELOW, fz - REACH, fx + REACH, fy + ABOVE, fz + REACH);
        /* the requested player first, then everyone else found in that world */
        List<PlayerLook> looks = new ArrayList<>();
        looks.add(self);
        looks.addAll(found.others);
        // The area and the surroundings captures share this one timestamp.
        long now = clock.getAsLong();
        AreaCapture.Result area = new AreaCapture(chunks).capture(found.world, box, 0.5,
                now, looks);
        // An area without a snapshot fails the job with the capture's own error, or with capture
        // when it gave none.
        if (area.snapshot == null) return area.error == null ? "capture" : area.error;
        int radius = radius(request.radius());
        int farRadius = Math.min(MAX_FAR_RADIUS, radius * 3);
        Surroundings ring = new SurroundingsCapture(chunks, AreaCapture.JVM).capture(found.world,
                area.snapshot.box(), new SceneSettings(true, radius, farRadius, true), now);
        SnapshotEntry entry = store.save(job.id, area.snapshot, ring, null, area.coverage, 1);
        // The entry's identity and the camera are written under the lock because the render thread
        // reads them, also under the lock, once the job is on the render queue.
        synchronized (this) {
            job.time = entry.time();
            job.hash = entry.sha256();
            job.blocks = entry.blocks();
            cameraOf.put(job.id, camera(self, death));
        }
        return null;
    }

    /** The camera over the player: the player's facing turned by 30 degrees and
     *  wrapped to [-180, 180), a steeper pitch and a lower target for a death.
     *  Row: yaw, pitch, target x, y, z. @see TimelapseView */
    static double[] camera(PlayerLook self, boolean death) {
        // The yaw is negated and 30 is added, then wrapped. A yaw of 100 gives -70. A yaw of -200
        // gives 230, which wraps to -130. The added 540 keeps the operand positive because Java's
        // % keeps the sign of the dividend.
        double yaw = -self.yaw() + 30.0F;
        yaw = (yaw % 360.0 + 540.0) % 360.0 - 180.0;
        // A death gets pitch 28 and a target 0.35 above the feet; any other kind gets pitch 16 and
        // a target 1.0 above.
        return new double[] {yaw, death ? 28.0 : 16.0,
                self.x(), self.y() + (death ? 0.35 : 1.0), self.z()};
    }

    /** A requested radius clamped to the bounds; zero or less means the default. */
    static int radius(int wanted) {
        // For example, 0 or -5 give 32, 5 gives 8, 40 stays 40 and 100 gives 64.
        return wanted <= 0 ? DEFAULT_RADIUS : Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, wanted));
    }

    /** The requested player, found by uuid in the hinted world first, then in the
     *  others. In the hinted world, a player within half a block of the requested
     *  position stands in when no uuid matches. Everyone else found in that world
     *  goes along. */
    private record Found(String world, PlayerLook self, List<PlayerLook> others) {
    }

    private static Found find(WorldAccess access, ChunkReader chunks, EventShotRequest request) {
        // A request uuid that does not parse gives null, and then only the position fallback can
        // find the player.
        int[] uuid = uuidInts(request.uuid());
        List<String> worlds = new ArrayList<>(access.worlds());
        // The hinted world moves to the front only if it is among the known worlds; an unknown
        // hint leaves the order unchanged.
        if (request.world() != null && worlds.remove(request.world())) worlds.add(0, request.world());
        for (String name : worlds) {
            List<PlayerLook> looks = chunks.playerLooks(name);
            PlayerLook self = null;
            List<PlayerLook> others = new ArrayList<>();
            for (PlayerLook look : looks) {
                // Only the first uuid match becomes the player; a later look with the same uuid
                // stays among the others.
                if (self == null && uuid != null && look.uuid() != null
                        && Arrays.equals(uuid, look.uuid())) {
                    self = look;
                } else {
                    others.add(look);
                }
            }
            // The position fallback runs only in the hinted world, so in any other world a player
            // is found by uuid alone.
            if (self == null && name.equals(request.world())) {
                /* no uuid match: take a player at the requested position */
                for (Iterator<PlayerLook> it = others.iterator(); it.hasNext(); ) {
                    PlayerLook look = it.next();
                    double dx = look.x() - request.x();
                    double dy = look.y() - request.y();
                    double dz = look.z() - request.z();
                    // Comparing the squared distance with 0.25 means within half a block: an
                    // offset of 0.3, 0, 0.3 gives 0.18 and matches.
                    if (dx * dx + dy * dy + dz * dz < 0.25) {
                        self = look;
                        // The matched look leaves the others so that it is not passed twice to the
                        // capture.
                        it.remove();
                        break;
                    }
                }
            }
            // The first world with a match wins, and only that world's other players go along.
            if (self != null) return new Found(name, self, others);
        }
        return null;
    }

    /** Parses a hyphenated uuid to the roster's four-int form, for comparison against
     *  {@link PlayerLook#uuid()}; null means the value is not a uuid. */
    static int[] uuidInts(String text) {
        try {
            // A null text throws on trim and a malformed one throws in fromString; both land in
            // the catch and give null.
            UUID uuid = UUID.fromString(text.trim());
            long most = uuid.getMostSignificantBits();
            long least = uuid.getLeastSignificantBits();
            // The 128 bits are split high to low into four ints: shifting then casting keeps the
            // upper half of each long, and casting alone keeps the lower half.
            return new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /* render (its own daemon) */
    private void renderLoop() {
        // The condition is rechecked after each job; a stop during take interrupts it, and the
        // loop returns.
        while (running) {
            Job job;
            try {
                job = renderQueue.take();
            } catch (InterruptedException e) {
                return;
            }
            double[] camera;
            synchronized (this) {
                // A job released or failed after being queued is skipped. For the others, the
                // camera entry is removed here as the render takes it.
                if (job.state != State.QUEUED) continue;
                job.state = State.RENDERING;
                camera = cameraOf.remove(job.id);
            }
            File done;
            String error;
            try {
                done = renderNow(job, camera);
                // A null file means the deadline passed without a render, and that is reported as
                // timeout.
                error = done == null ? "timeout" : null;
            } catch (InterruptedException e) {
                done = null;
                error = "stopped";
            } catch (RenderService.ShotRefused e) {
                /* only permanent refusals get here */
                done = null;
                error = "memory";
            } catch (IOException | RuntimeException e) {
                warn.accept("Event image: render failed: " + e);
                done = null;
                error = "io";
            }
            /* the stored capture is no longer needed */
            deleteSnapshot(job.id);
            synchronized (this) {
                // A job released while it rendered is no longer in the map, where nothing would
                // sweep its file.
                if (jobs.get(job.id) != job) {
                    if (done != null) done.delete();
                } else if (error != null) fail(job, error);
                else markDone(job, done);
            }
            // Only an interrupt ends the loop here; every other failure moves on to the next job.
            if ("stopped".equals(error)) return;
        }
    }

    /** The rendered PNG copied to the results directory, or null once
     *  {@link #RENDER_DEADLINE_MILLIS} after the job's creation has passed.
     *  Passing refusals are retried after {@link #RETRY_MILLIS}; permanent ones
     *  are thrown. @see RenderService */
    private File renderNow(Job job, double[] camera)
            throws IOException, InterruptedException, RenderService.ShotRefused {
        // The settings are built once per job and reused for every retry.
        JsonObject settings = settings(camera, radius(job.request.radius()));
        long deadline = job.createdAt + RENDER_DEADLINE_MILLIS;
        // The deadline counts from creation, so time spent queued and capturing also uses up the
        // ten minutes.
        while (clock.getAsLong() < deadline) {
            if (Thread.interrupted()) throw new InterruptedException();
            // With 90 seconds left a call waits at most 60 s, and with 5 seconds left at most 5 s.
            // The floor of 1 ms keeps the wait positive when the deadline is about to pass.
            try {
                /* one call waits at most WAIT_STEP_MILLIS and never past the deadline */
                File file = render.shot(job.id, job.time, job.hash, job.blocks, settings,
                        WIDTH, HEIGHT, Math.min(WAIT_STEP_MILLIS, Math.max(1, deadline - clock.getAsLong())));
                // The directory is created on demand, since start only lists it and accepts its
                // absence.
                Files.createDirectories(results.toPath());
                File out = new File(results, job.id + ".png");
                // The renderer's file is copied under the job's id; REPLACE_EXISTING lets an
                // earlier file of that name be overwritten.
                Files.copy(file.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return out;
            } catch (TimeoutException e) {
                /* this call ran out; try again while the deadline allows */
            } catch (RenderService.ShotRefused e) {
                if (e.permanent()) throw e;
                // A passing refusal sleeps and loops. The sleep throws InterruptedException on
                // stop, and the loop condition ends retries at the deadline.
                Thread.sleep(RETRY_MILLIS);
            }
        }
        return null;
    }

    /** Render settings of a shot: the camera from {@link #camera}, a fixed size,
     *  a day sky and the surroundings radius with its far ring. */
    static JsonObject settings(double[] camera, int radius) {
        JsonObject json = new JsonObject();
        JsonObject cam = new JsonObject();
        // Yaw and pitch are rounded to whole numbers, so -70.4 becomes -70; the target coordinates
        // keep their fractions.
        cam.addProperty("yaw", (int) Math.round(camera[0]));
        cam.addProperty("pitch", (int) Math.round(camera[1]));
        JsonArray target = new JsonArray();
        target.add(camera[2]);
        target.add(camera[3]);
        target.add(camera[4]);
        cam.add("target", target);
        cam.addProperty("projection", "perspective");
        cam.addProperty("fov", 60);
        cam.addProperty("zoom", 1.2);
        json.add("camera", cam);
        JsonObject size = new JsonObject();
        size.addProperty("width", WIDTH);
        size.addProperty("height", HEIGHT);
        json.add("size", size);
        JsonObject background = new JsonObject();
        background.addProperty("type", "sky");
        background.addProperty("sky", "day");
        background.addProperty("clouds", true);
        json.add("background", background);
        json.addProperty("quality", "high");
        JsonObject look = new JsonObject();
        JsonObject light = new JsonObject();
        light.addProperty("shadows", true);
        light.addProperty("ambientOcclusion", true);
        look.add("light", light);
        json.add("look", look);
        /* every scene field is stated explicitly */
        JsonObject scene = new JsonObject();
        scene.addProperty("scope", "surroundings");
        scene.addProperty("radius", radius);
        // This is the same far-ring formula as in the capture, so the render asks for the ring
        // that was stored; radius 32 gives 96.
        scene.addProperty("farRadius", Math.min(MAX_FAR_RADIUS, radius * 3));
        scene.addProperty("entities", true);
        scene.addProperty("players", true);
        scene.addProperty("blockEntities", true);
        json.add("scene", scene);
        return json;
    }

    /* file channel */
    /** Dispatches one {@code timelapse.shot.*} request. Any failure answers with
     *  a {@link FileAccessException} code. */
    FileFrame handle(FileFrame request) {
        // The id is checked before the op, so a missing id or one without the shot prefix answers
        // bad_request whatever the op is.
        String op = request.string("op");
        String id = request.string("id");
        if (id == null || !isShot(id)) {
            return request.failure(new FileAccessException("bad_request", null));
        }
        Job job;
        synchronized (this) {
            // Sweeping before the lookup makes a job past its keep window answer unknown_job.
            sweep();
            job = jobs.get(id);
        }
        /* expired files are deleted outside the lock */
        deleteExpired();
        if (job == null) return request.failure(new FileAccessException(UNKNOWN_JOB, null));
        try {
            // A missing op becomes the empty string, because a switch on a null String would
            // throw; the empty string falls to default.
            return switch (op == null ? "" : op) {
                case "timelapse.shot.status" -> status(request, job);
                case "timelapse.shot.result" -> result(request, job);
                case "timelapse.shot.release" -> {
                    release(job);
                    // Release answers with the bare header, whatever state the job was in.
                    yield new FileFrame(request.answer());
                }
                default -> request.failure(new FileAccessException("bad_request", null));
            };
        } catch (IOException e) {
            // Only the result read throws IOException here, and it becomes the io code.
            return request.failure(new FileAccessException("io", null));
        }
    }

    private FileFrame status(FileFrame request, Job job) {
        JsonObject header = request.answer();
        synchronized (this) {
            // State, position and error are read in one lock hold so that they describe the same
            // moment.
            header.addProperty("state", job.state.wire());
            if (job.state == State.QUEUED || job.state == State.CAPTURING) {
                // Position is reported both before capture and while the job waits for the render,
                // since both phases are QUEUED or CAPTURING.
                header.addProperty("position", position(job));
            }
            if (job.error != null) header.addProperty("errorCode", job.error);
        }
        return new FileFrame(header);
    }

    /** Unfinished jobs ahead of {@code job}, a running render included. Lock held. */
    private int position(Job job) {
        int ahead = 0;
        for (Job other : jobs.values()) {
            // Counting stops at the job itself, and creation order means every counted job is an
            // older one. With A rendering, B done and C queued, C's position is 1.
            if (other == job) break;
            if (other.state == State.QUEUED || other.state == State.RENDERING
                    || other.state == State.CAPTURING) ahead++;
        }
        return ahead;
    }

    private FileFrame result(FileFrame request, Job job) throws IOException {
        File file;
        synchronized (this) {
            // Only the reference is taken under the lock; the file is read outside it.
            file = job.state == State.DONE ? job.result : null;
        }
        // isFile also turns away a result whose file was deleted by a sweep or a release in the
        // meantime.
        if (file == null || !file.isFile()) {
            return request.failure(new FileAccessException("not_done", null));
        }
        // A missing offset starts at 0.
        long offset = request.number("offset", 0L);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long total = in.length();
            /* an offset equal to the length is an empty final read */
            if (offset < 0 || offset > total) {
                return request.failure(new FileAccessException("bad_request", null));
            }
            /* at most 900 KiB per answer; `next` points at the rest */
            byte[] bytes = new byte[(int) Math.min(TimelapseOps.CHUNK_BYTES, total - offset)];
            in.seek(offset);
            in.readFully(bytes);
            JsonObject header = request.answer();
            header.addProperty("total", total);
            header.addProperty("offset", offset);
            if (offset + bytes.length < total) header.addProperty("next", offset + bytes.length);
            return new FileFrame(header, bytes);
        }
    }

    /** Removes the job, its result file and, once captured, its stored area. A job
     *  still queued or capturing is taken out of the render queue and failed as
     *  {@code cancelled}. */
    private synchronized void release(Job job) {
        // Taking the job out of the deque keeps the render thread from picking it up.
        if (job.state == State.QUEUED || job.state == State.CAPTURING) {
            renderQueue.remove(job);
            // A queued job with a camera was captured, so its stored area goes too.
            if (job.state == State.QUEUED && cameraOf.containsKey(job.id)) deleteSnapshot(job.id);
            fail(job, "cancelled");
        }
        // Here the file is deleted under the lock, unlike swept files, which go through
        // deleteExpired.
        if (job.result != null) job.result.delete();
        jobs.remove(job.id);
        // The camera entry is dropped too, so a job released after capture leaves nothing in
        // cameraOf.
        cameraOf.remove(job.id);
    }

    /* shared by producer and render (lock held) */
    private void markDone(Job job, File result) {
        // finishedAt starts the keep window that sweep measures.
        job.state = State.DONE;
        job.result = result;
        job.finishedAt = clock.getAsLong();
    }

    /** Installs a job whose result already exists and marks it done. */
    synchronized void finished(Job job, File result) {
        // The job goes straight into the map without a capture or render, and its keep window
        // counts from this call.
        jobs.put(job.id, job);
        markDone(job, result);
    }

    /** Shared by producer and render. Lock held. */
    private void fail(Job job, String error) {
        job.state = State.FAILED;
        job.error = error;
        job.finishedAt = clock.getAsLong();
        // The camera is dropped so that a job failed between capture and render leaves no entry
        // behind.
        cameraOf.remove(job.id);
    }

    /** Drops finished jobs past their keep window; their files go to
     *  {@code expired}. Lock held. */
    private void sweep() {
        long now = clock.getAsLong();
        Iterator<Job> it = jobs.values().iterator();
        while (it.hasNext()) {
            Job job = it.next();
            boolean finished = job.state == State.DONE || job.state == State.FAILED;
            // A job finished at time t is dropped at the first sweep at or after t plus 30
            // minutes; unfinished jobs are never swept.
            if (finished && now - job.finishedAt >= KEEP_MILLIS) {
                // Files are only collected here; deleteExpired deletes them later outside the
                // lock.
                if (job.result != null) expired.add(job.result);
                it.remove();
            }
        }
    }

    /** Deletes the expired files outside the lock. */
    private void deleteExpired() {
        List<File> files;
        synchronized (this) {
            if (expired.isEmpty()) return;
            // The list is copied and cleared under the lock, so each file is handed to exactly one
            // deleter.
            files = new ArrayList<>(expired);
            expired.clear();
        }
        for (File file : files) file.delete();
    }

    /** Best-effort removal of a shot's stored area and of the renderer's copy. */
    private void deleteSnapshot(String area) {
        try {
            // The two steps are independent: a failing store delete still lets the renderer forget
            // the area.
            store.delete(area, null);
        } catch (IOException | RuntimeException ignored) {
        }
        try {
            render.forgetArea(area);
        } catch (RuntimeException ignored) {
        }
    }
}
