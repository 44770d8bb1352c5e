/*
 * Runs render jobs from a persisted queue on one low-priority daemon thread, and serves previews
 * from a separate single-thread executor. Both use a JobStore and a DiskCache under the same root.
 * start() opens the pipeline and backend, clears unfinished cache entries, reloads the queue from
 * the store and starts a runner tagged with a new generation number. stop() bumps the generation,
 * interrupts the runner, closes previews and the backend, and waits briefly for both. The
 * generation is the runner's stop signal: its loop and the JobRunner check compare against it, so
 * a runner from an old start gives up on its own. cancel and release take the turn lock, which the
 * runner also holds for its end-of-job bookkeeping, so an interrupt aimed at the head job does not
 * reach the next one.
 */
package eu.mc.sync.logic.services.timelapse.render.job;

import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.general.DaemonThreads;
import eu.mc.sync.logic.services.timelapse.render.encode.Encoder;
import eu.mc.sync.logic.services.timelapse.render.worker.host.RenderWorker;

import java.io.File;
import java.io.IOException;
import java.time.Clock;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * The renderer's whole runtime, as a unit: one runner thread, the preview executor, the
 * persistence, the cache, the sweep. The clock, the heap and the host are handed in.
 */
public final class RenderService {

	/** How many shots may wait behind the one being rendered. */
	static final int PREVIEW_QUEUE = 4;
	/** How often the host is asked whether players are in the way. */
	static final long PLAYERS_ASKED_MILLIS = 5000;

	/** How long a run is given to notice cancellation and unwind before it is declared stuck. */
	static final long STOP_WAIT_MILLIS = 250;

	/**
	 * What the embedding server supplies. Methods such as cacheBytes and process are read through
	 * method references, so each use gets the current answer.
	 */
	public interface Host {
		/** The tick time the throttle paces renders against, in milliseconds. */
		double tickMillis();

		/** The threads a render may use. */
		int threads();

		/** The disk budget of the cache, asked again on every use. */
		long cacheBytes();

		/** A line in the server's log. */
		void warn(String message);

		/** A line plus the exception that caused it. */
		default void warn(String message, Throwable cause) {
			warn(message + ": " + cause);
		}

		/** Whether players are about that a running job should make way for. */
		default boolean playersInTheWay() {
			return false;
		}

		/**
		 * Which process renders.
		 *
		 * @return {@code auto}, {@code inline} or {@code worker}
		 */
		default String process() {
			return "auto";
		}

		/** The heap inline renders may spend. */
		default long inlineHeap() {
			return 0;
		}
	}

	/**
	 * Wrap {@code ask} so it is asked at most once per {@code millis}; between asks the last answer
	 * stands.
	 */
	static BooleanSupplier every(long millis, BooleanSupplier ask) {
		// The cached answer is shared by every caller, hence the synchronized getter. Time comes
		// from nanoTime, so wall-clock changes do not matter. With millis 5000, a first call at
		// 1000 ms asks. Calls at 3000 ms get the stored answer. A call at 6000 ms asks again.
		return new BooleanSupplier() {
			// Long.MIN_VALUE means never asked, so the first call always goes to ask.
			private long askedAt = Long.MIN_VALUE;
			private boolean answer;

			@Override
			public synchronized boolean getAsBoolean() {
				long now = System.nanoTime() / 1_000_000;
				if (this.askedAt == Long.MIN_VALUE || now - this.askedAt >= millis) {
					this.answer = ask.getAsBoolean();
					this.askedAt = now;
				}
				return this.answer;
			}
		};
	}

	private final RenderPipeline pipeline;
	private final Supplier<Encoder> encoders;
	private final Host host;
	private final Clock clock;
	private final Throttle.Sleeper sleeper;
	private final JobStore store;
	private final DiskCache cache;
	private final RenderWorker worker;

	/** Picks worker or inline rendering. */
	private final BackendChoice backend;
	private final RenderStatus status;

	/** Reloaded from the store by {@link #start()}. */
	private volatile RenderQueue queue;

	/**
	 * Written only under the instance lock in start() and stop(). It is volatile because
	 * interruptIfRunning reads it without that lock. It is null whenever no runner belongs to the
	 * current generation.
	 */
	private volatile Thread runner;

	/** Guards the queue's turn between the runner and cancel or release. */
	private final Object turn = new Object();

	/**
	 * The runner that was asked to stop but had not ended yet. A new one may not start until it
	 * has.
	 */
	private Thread stale;

	/** Bumps on every {@link #start()}; {@link #stop()} bumps it again. */
	private volatile long generation;

	/** One thread for previews, apart from the job runner. */
	private ThreadPoolExecutor previewMaker;

	/** Made anew on every start; null while stopped. */
	private volatile Previews previews;

	public RenderService(File root, RenderPipeline pipeline, Supplier<Encoder> encoders, Host host, Clock clock) {
		this(root, pipeline, encoders, host, clock, null);
	}

	public RenderService(File root, RenderPipeline pipeline, Supplier<Encoder> encoders, Host host, Clock clock,
						 RenderWorker worker) {
		this(root, pipeline, encoders, host, clock, Thread::sleep, Heap.ofRuntime(),
				RenderMemory.inline(host::inlineHeap, host::threads), worker);
	}

	/**
	 * Every seam handed in: the sleeper, the heap, the inline memory and the worker.
	 */
	RenderService(File root, RenderPipeline pipeline, Supplier<Encoder> encoders, Host host, Clock clock,
				  Throttle.Sleeper sleeper, Heap heap, RenderMemory inline, RenderWorker worker) {
		this.pipeline = pipeline;
		this.encoders = encoders;
		this.host = host;
		this.clock = clock;
		this.sleeper = sleeper;
		this.store = new JobStore(new File(root, RenderRuntime.JOBS));
		// The host's budget is asked again on each use and clamped to at least 0.
		this.cache = new DiskCache(new File(root, RenderRuntime.CACHE), () -> Math.max(0, host.cacheBytes()));
		// This queue is not loaded here; start() replaces it with one that is loaded from the
		// store.
		this.queue = new RenderQueue(this.store, clock::millis);
		this.worker = worker;
		RenderBackend inlineBackend = new InlineBackend(pipeline, encoders, this.store, this.cache, heap, inline, sleeper);
		// Without a worker there is no worker backend, so BackendChoice gets null for it.
		this.backend = new BackendChoice(host::process, inlineBackend,
				worker == null ? null : new WorkerBackend(worker, host::warn), worker, host::warn);
		// The queue count goes through a lambda so the status follows the queue that start()
		// installs, not this first one.
		this.status = new RenderStatus(pipeline, inline, this.backend, this::formats, host::threads,
				() -> this.queue.pending(), () -> JobStore.size(root));
	}

	/**
	 * Start the single render job runner. A second call is a no-op. Starting while a previous
	 * runner is still unwinding starts nothing and returns false.
	 */
	public synchronized boolean start() {
		// Already running returns true, just like a fresh start.
		if (this.runner != null) {
			return true;
		}
		// A runner left over from a stop is interrupted again and given another wait. If it is
		// still alive, nothing starts and stale stays set, so the next start() tries again.
		if (this.stale != null) {
			this.stale.interrupt();
			if (!await(this.stale)) {
				return false;
			}
			this.stale = null;
		}
		// Open before the runner can take a job.
		this.pipeline.open();
		this.backend.open();
		// Runs before the runner exists, so no job can be writing into the cache while unfinished
		// entries are cleared.
		this.cache.sweepUnfinished();
		// A fresh queue over the same store, loaded from it.
		RenderQueue fresh = new RenderQueue(this.store, this.clock::millis);
		fresh.load();
		this.queue = fresh;
		// Kept as a local, so this runner and its JobRunner compare against this start's number. A
		// later stop() changes the field and they see they are no longer current.
		long generation = ++this.generation;
		// One preview thread, with at most PREVIEW_QUEUE tasks waiting. The executor's default
		// rejection handler refuses a task beyond that.
		this.previewMaker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
				new ArrayBlockingQueue<>(PREVIEW_QUEUE), DaemonThreads.factory("timelapse-preview").lowPriority());
		this.previews = new Previews(this.backend, this.cache, this.previewMaker,
				() -> this.pipeline.readiness().version());
		JobRunner jobs = new JobRunner(this.backend, this.store,
				new Throttle(this.host::tickMillis, every(PLAYERS_ASKED_MILLIS, this.host::playersInTheWay), this.sleeper),
				this.clock, () -> !current(generation));
		this.runner = DaemonThreads.factory("timelapse-render").lowPriority()
				.newThread(() -> runJobs(fresh, jobs, generation));
		this.runner.start();
		return true;
	}

	/**
	 * Stop the runner and the previews and close the pipeline. Called twice, or without a start,
	 * does nothing.
	 */
	public synchronized void stop() {
		if (this.runner == null) {
			return;
		}
		// The generation changes first, so the runner sees it is stale when the interrupt wakes
		// it.
		this.generation++; // the runner checks this and gives up
		this.runner.interrupt(); // and this wakes it if it waits
		// Previews and the backend close before the preview thread is interrupted and waited for,
		// and all of that happens before the pipeline closes below.
		this.previews.close();
		this.backend.close();
		this.previewMaker.shutdownNow();
		awaitPreviews(this.previewMaker); // previews drain before the pipeline closes under them
		// A runner that outlives the wait is kept as stale. Its generation is already old, and
		// start() refuses to begin a new runner until it has ended.
		if (!await(this.runner)) {
			this.stale = this.runner;
			this.host.warn("Timelapse: the render job did not stop within " + STOP_WAIT_MILLIS
					+ " ms; no new one starts until it has.");
		}
		// Cleared even when the runner is still alive, so a second stop() returns at once.
		this.runner = null;
		this.previews = null;
		// A failing close is only warned about, so stop() still completes and leaves the service
		// stopped.
		try {
			this.pipeline.close();
		} catch (RuntimeException e) {
			this.host.warn("Timelapse: the renderer did not close cleanly: " + e);
		}
	}

	private static void awaitPreviews(ThreadPoolExecutor maker) {
		try {
			// Whether the pool ended in time is not checked; stop() goes on either way.
			maker.awaitTermination(STOP_WAIT_MILLIS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			// Restores the caller's interrupt flag rather than swallowing it.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * True when {@code runner} ended within {@link #STOP_WAIT_MILLIS}.
	 */
	private static boolean await(Thread runner) {
		try {
			// Waits at most STOP_WAIT_MILLIS. Being interrupted cuts the wait short but still
			// reports whether the thread is alive.
			runner.join(STOP_WAIT_MILLIS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return !runner.isAlive();
	}

	private boolean current(long runnerGeneration) {
		return this.generation == runnerGeneration;
	}

	private void runJobs(RenderQueue queue, JobRunner runner, long generation) {
		while (current(generation)) {
			RenderJob next;
			try {
				// Blocks until a job is available. An interrupt here only sends control back to
				// the generation test.
				next = queue.take();
			} catch (InterruptedException e) {
				continue; // the loop condition decides whether to go on
			}
			// Checked again after take, so a job handed out just as stop() landed is not started
			// by a stale runner.
			if (!current(generation)) {
				return;
			}
			try {
				runner.run(next);
			} catch (InterruptedException e) {
				// A stale runner returns, but the finally block below still runs.
				if (!current(generation)) {
					return;
				}
				// a cancel or release interrupted this job; this generation goes on
			} catch (IOException e) {
				this.host.warn("Timelapse: render job " + next.id() + " could not be saved: " + e.getMessage());
			} catch (Throwable t) {
				// Anything thrown after the generation changed is taken as coming from the stop,
				// so the job is left as it was.
				if (!current(generation)) {
					return;
				}
				next.failed("error", this.clock.millis());
				this.store.deleteFiles(next); // partial output must not be served
				saveQuietly(next);
				this.host.warn("Timelapse: render job " + next.id() + " failed", t);
			} finally {
				// Done under turn so cancel or release cannot look at the head and interrupt
				// between this job finishing and the flag being cleared. A job with retryAt above
				// 0 goes back into the queue.
				synchronized (this.turn) {
					queue.finished(next);
					if (next.retryAt() > 0) {
						queue.putBack(next);
					}
					Thread.interrupted(); // an interruption meant for this job must not hit the next one
				}
				// The store entry of a released job is removed only after the runner has finished
				// with it.
				if (queue.isReleased(next)) {
					this.store.delete(next);
				}
				queue.capResults();
			}
		}
	}

	private void saveQuietly(RenderJob job) {
		try {
			this.store.save(job);
		} catch (IOException e) {
			this.host.warn("Timelapse: render job " + job.id() + " could not be saved: " + e.getMessage());
		}
	}

	/**
	 * Cancel a job in the queue, and interrupt the runner when it is the job being run.
	 */
	public void cancel(RenderJob job) throws IOException {
		// Holding turn keeps the cancel and the head check in step with the runner's end-of-job
		// bookkeeping.
		synchronized (this.turn) {
			this.queue.cancel(job, this.clock.millis());
			interruptIfRunning(job);
		}
	}

	/**
	 * Force a job that is neither forced nor finished, and save it.
	 */
	public void force(RenderJob job) {
		// Returns without saving when there is nothing to change. This method does not take the
		// turn lock.
		if (job.isForced() || job.state().isFinished()) {
			return;
		}
		job.force();
		saveQuietly(job);
	}

	/**
	 * Release a job from the queue, and interrupt the runner when it is the job being run.
	 */
	public void release(RenderJob job) {
		synchronized (this.turn) {
			this.queue.release(job);
			interruptIfRunning(job);
		}
	}

	/**
	 * Interrupt the runner when {@code job} is at the head of the queue.
	 */
	private void interruptIfRunning(RenderJob job) {
		Thread currentRunner = this.runner;
		// Position 0 is taken to be the job the runner is working on. A job waiting behind it only
		// changes in the queue.
		if (currentRunner != null && this.queue.position(job) == 0) {
			currentRunner.interrupt();
		}
	}

	/**
	 * {@code yes}, or {@code no:<reason>}.
	 */
	public String capability() {
		return this.status.capability();
	}

	/**
	 * The renderer's state as JSON.
	 */
	public JsonObject statusJson() {
		return this.status.toJson();
	}

	/**
	 * The wire names of the formats the encoder can write.
	 */
	List<String> formats() {
		// Gets a new Encoder from the supplier on each call.
		return this.encoders.get().available().wire();
	}

	/**
	 * Drop an area's cached looks: from the previews, from the worker and from this disk.
	 */
	public void forgetArea(String area) {
		// Previews are null while stopped. Worker errors are only warned about, so the local disk
		// is still cleared.
		String prefix = Previews.prefix(area);
		Previews current = this.previews;
		if (current != null) {
			current.forget(prefix);
		}
		if (this.worker != null) {
			try {
				this.worker.forget(prefix);
			} catch (RuntimeException e) {
				this.host.warn("Timelapse: the render worker could not be told to forget " + area + ": " + e);
			}
		}
		// and our own disk, which the worker does not speak for
		this.cache.deleteStartingWith(prefix);
	}

	/**
	 * Sweep the queue at {@code nowMillis} and cap its results; returns how many were swept.
	 */
	public int sweep(long nowMillis) {
		// The queue is read once, so the sweep and the cap act on the same queue even if start()
		// swaps it in between.
		RenderQueue current = this.queue;
		int swept = current.sweep(nowMillis);
		current.capResults();
		return swept;
	}

	/**
	 * A shot that cannot be rendered now, and whether it never can.
	 */
	public static final class ShotRefused extends Exception {
		private final boolean permanent;

		ShotRefused(String message, boolean permanent) {
			super(message);
			this.permanent = permanent;
		}

		/**
		 * True when this shot can never be made; false when it may succeed if asked again.
		 */
		public boolean permanent() {
			return this.permanent;
		}
	}

	/**
	 * One preview look.
	 *
	 * @param waitMillis how long to wait for the preview before giving up
	 * @throws ShotRefused when it cannot be shot now - permanently so when it never can
	 */
	public File shot(String area, long time, String hash, long blocks, JsonObject settings,
					 int width,
					 int height, long waitMillis) throws IOException, TimeoutException, ShotRefused {
		// Read once. Null means stopped, and that refusal is not permanent, since a later start
		// brings previews back.
		Previews current = this.previews;
		if (current == null) {
			throw new ShotRefused("renderer stopped", false);
		}
		try {
			// A preview look always has 0 in the slot after the hash and null as its last
			// argument.
			return current.make(new Look(Look.Kind.PREVIEW, area, time, hash, 0, blocks,
					settings, width, height, null), waitMillis);
		} catch (Previews.Rejected rejected) {
			// A rejection for being too large is the permanent kind, so the caller should not ask
			// again.
			throw new ShotRefused(rejected.getMessage(), rejected.tooLarge());
		}
	}

	RenderQueue queue() {
		return this.queue;
	}

	JobStore store() {
		return this.store;
	}

	Clock clock() {
		return this.clock;
	}

	/**
	 * The current previews; null when the renderer is stopped.
	 */
	Previews previews() {
		return this.previews;
	}
}
