/*
 * Drives a single render job from start to a settled outcome and keeps its saved record in step
 * with every change. The backend reports each stage through the progress callbacks, and each of
 * those updates the job and saves it at once. Its pacing goes through the control, which waits on
 * the throttle and breaks off once the job is cancelled or the runner stops. When the backend
 * returns or throws, the runner settles the outcome: a stop leaves the job unchanged, an
 * out-of-heap error may schedule a retry, and any other error marks the job failed. A cancel or a
 * success is saved last, by saveThenTidy.
 */
package eu.mc.sync.logic.services.timelapse.render.job;

import eu.mc.sync.logic.services.timelapse.render.encode.EncodeException;

import java.io.IOException;
import java.time.Clock;
import java.util.function.BooleanSupplier;

/**
 * Runs one {@link RenderJob} through the {@link RenderBackend} and settles it as done, failed,
 * cancelled or set up for a retry after running out of memory. Every step the backend reports
 * through a {@link JobProgress} is saved to the {@link JobStore}; the backend's pacing goes
 * through a {@link JobControl} backed by the {@link Throttle}.
 */
final class JobRunner {

  /** The wait before each retry after running out of heap; once all are spent, the job fails. */
  static final long[] MEMORY_RETRY_DELAYS_MILLIS = {120_000L, 600_000L};

  private final RenderBackend backend;
  private final JobStore store;
  private final Throttle throttle;
  private final Clock clock;
  /** Whether the runner is being stopped. */
  private final BooleanSupplier stopped;

  JobRunner(RenderBackend backend, JobStore store, Throttle throttle, Clock clock,
      BooleanSupplier stopped) {
    this.backend = backend;
    this.store = store;
    this.throttle = throttle;
    this.clock = clock;
    this.stopped = stopped;
  }

  /**
   * Renders {@code job} to completion, cancellation or a failure, saving every step.
   *
   * @throws InterruptedException if the runner was stopped or interrupted
   * @throws IOException should the job fail to be saved
   */
  void run(RenderJob job) throws InterruptedException, IOException {
    try {
      // The progress and control objects are built per job and capture it, so every callback the
      // backend makes updates and saves this same job.
      backend.execute(job, progress(job), control(job));
    } catch (InterruptedException e) {
      // A cancellation surfaces as an interrupt; any other one is passed on.
      if (!job.isCancelled()) {
        // A cancelled job swallows the interrupt and falls through to the cancellation handling
        // below.
        throw e;
      }
    } catch (RenderFailure | EncodeException | IOException | RuntimeException | OutOfMemoryError
        e) {
      // For a cancelled job the error is ignored, and the cancel below wins over any failure.
      if (!job.isCancelled()) {
        // Thread.interrupted() also clears the flag, so the InterruptedException thrown next is
        // what now carries the interrupt. Nothing is saved on this path.
        if (stopped.getAsBoolean()
            || java.lang.Thread.interrupted() // an interrupt counts as a stop as well
            || (e instanceof EncodeException ee && "cancelled".equals(ee.code()))) {
          // A stop is no failure: the job is left as it is.
          throw new InterruptedException("stopped");
        }
        String code = JobExecution.failureCode(e);
        // On a retry the files stay, so a later run can resume from the frames already on disk.
        // The method returns before saveThenTidy, so the frames are not trimmed.
        if (retriesAfterMemory(job, code, e)) {
          // Kept with its files for the retry.
          store.saveUninterrupted(job);
          return;
        }
        // A failed job keeps only its record.
        store.deleteFiles(job);
        // The files are deleted before the state changes, so a failed record never points at
        // half-kept output.
        job.failed(code, clock.millis());
      }
    }
    // The isFinished check keeps a job that had already reached an end state from being turned
    // into a cancellation.
    if (job.isCancelled() && !job.state().isFinished()) {
      store.deleteFiles(job);
      job.cancelledAt(clock.millis());
    }
    // Reached after a success, a failure or a cancel. The succeeded callback does not save, so the
    // success is only written here.
    saveThenTidy(job);
  }

  /**
   * Sets the job up for a later retry after it ran out of heap, unless the render was too large
   * anyway or the job has used up its retries.
   *
   * @return whether the job is to be retried
   */
  private boolean retriesAfterMemory(RenderJob job, String code, Throwable thrown) {
    // Only a "memory" failure can be retried. A RenderFailure marked too large fails at once,
    // because more time would not make it fit.
    if (!"memory".equals(code)
        || (thrown instanceof RenderFailure f && f.isTooLarge())) {
      return false;
    }
    int tries = job.memoryRetries();
    // The number of tries so far picks the delay. At 0 the next try is due 120 000 ms from now, at
    // 1 it is due 600 000 ms from now, and at 2 the array is spent and the job fails.
    if (tries >= MEMORY_RETRY_DELAYS_MILLIS.length) {
      return false;
    }
    job.retryAfterMemory(clock.millis() + MEMORY_RETRY_DELAYS_MILLIS[tries]);
    return true;
  }

  /**
   * Saves the job, and once it is done drops all of its frames but the latest.
   *
   * @param job the job to persist
   * @throws IOException if it cannot be persisted
   */
  void saveThenTidy(RenderJob job) throws IOException {
    // Saved even if the thread is interrupted; the flag is restored afterwards.
    store.saveUninterrupted(job);
    // Frames are only dropped for a finished render, so a failed, cancelled or retried job keeps
    // what it has for inspection or resumption.
    if (job.state() == RenderJob.State.DONE) {
      store.dropFramesButLatest(job);
    }
  }

  private boolean isOver(RenderJob job) {
    // Either condition ends the backend's work, whether the user cancelled this job or the whole
    // runner is going down.
    return job.isCancelled() || stopped.getAsBoolean();
  }

  private JobControl control(RenderJob job) {
    return new JobControl() {
      @Override
      public void checkpoint() throws InterruptedException {
        // The throttle is given ended as its way out, so a wait ends early on a cancel or a stop
        // instead of blocking until things calm down.
        throttle.awaitCalm(job, this::ended);
        if (ended()) {
          // The message tells a cancel apart from a stop. The catch in run only looks at
          // job.isCancelled, not at this text.
          throw new InterruptedException(job.isCancelled() ? "cancelled" : "stopped");
        }
      }

      @Override
      public boolean ended() {
        return isOver(job);
      }

      @Override
      public boolean holdsBack() {
        return throttle.holdsBack(job);
      }
    };
  }

  private JobProgress progress(RenderJob job) {
    return new JobProgress() {
      @Override
      public void preparing() throws IOException {
        job.moveTo(RenderJob.State.PREPARING);
        store.save(job);
      }

      @Override
      public void planned(int total, int alreadyDone) throws IOException {
        job.planned(total, alreadyDone);
        job.moveTo(RenderJob.State.RENDERING);
        store.save(job);
      }

      @Override
      public void frameDone(int index, long millis) throws IOException {
        // The index is dropped, so this relies on the backend reporting frames in order.
        job.frameDone(millis); // the job only keeps the timing, not the index
        store.save(job);
      }

      @Override
      public void frameSkipped(int index) throws IOException {
        job.frameSkipped();
        store.save(job);
      }

      @Override
      public void encoding() throws IOException {
        job.moveTo(RenderJob.State.ENCODING);
        store.save(job);
      }

      @Override
      public void succeeded(long bytes, String contentType, String fileName) {
        job.succeeded(bytes, contentType, fileName, clock.millis());
      }
    };
  }
}
