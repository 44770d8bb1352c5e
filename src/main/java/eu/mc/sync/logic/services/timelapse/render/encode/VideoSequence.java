/*
 * Streams pictures into an ffmpeg child process as a Matroska stream of raw RGBA frames, and
 * ffmpeg encodes them into an MP4 or WebM file. start() checks for the encoder and launches ffmpeg
 * with the command built by arguments(). The first add() fixes the frame size and writes the
 * stream header; every add() converts the picture to RGBA bytes and writes one block at the
 * running millisecond clock; finish() adds a one-millisecond repeat of the last picture, which
 * ends its hold on time. Every write and the final wait go through guarded(), which schedules
 * a kill on the shared watchdog thread for what is left of a time budget that grows with each
 * frame. finish() closes stdin, waits for a clean exit and commits; close() kills and closes
 * whatever is left.
 */
package eu.mc.sync.logic.services.timelapse.render.encode;

import eu.mc.sync.logic.services.general.DaemonThreads;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * An ffmpeg child process fed through stdin: every picture goes out as one
 * Matroska block carrying its display time.
 *
 * <p>The output is capped with {@code -fs}, and every blocking call is watched
 * against a deadline that grows with the frame count and the picture area;
 * past it, the process is killed.
 */
final class VideoSequence implements Sink {

  /** The deadline before any frame, and the floor of every other. */
  static final Duration BASE_TIMEOUT = Duration.ofMinutes(1);

  /** Extra time per frame and per megapixel of its area. */
  static final Duration PER_MEGAPIXEL = Duration.ofSeconds(1);

  /** The upper bound of any deadline. */
  static final Duration MAX_TIMEOUT = Duration.ofMinutes(30);

  /** How often waiting for ffmpeg to exit checks for cancellation. */
  static final Duration CANCEL_POLL = Duration.ofMillis(200);

  /** The constant rate factor of the H.264 encode. */
  static final int CRF = 20;

  /** The most of ffmpeg's error output kept for an exception text. */
  static final int STDERR_LIMIT = 8192;

  /** Timestamps are counted in milliseconds. */
  static final int TIME_BASE = 1000;

  /** One watchdog thread shared by all encodes. */
  static final ScheduledThreadPoolExecutor WATCHDOGS = watchdogs();

  /**
   * With the remove-on-cancel policy, cancelled watchdogs leave the queue at once instead of
   * waiting out delays of up to 30 minutes. Because the core thread may time out, no thread stays
   * alive between encodes.
   */
  private static ScheduledThreadPoolExecutor watchdogs() {
    var executor = new ScheduledThreadPoolExecutor(1, DaemonThreads.factory("ffmpeg-watchdog"));
    executor.setRemoveOnCancelPolicy(true);
    // The thread ends when idle.
    executor.setKeepAliveTime(30, TimeUnit.SECONDS);
    executor.allowCoreThreadTimeOut(true);
    return executor;
  }

  /**
   * A blocking call that may hang, watched.
   */
  @FunctionalInterface
  private interface Blocking {
    void run() throws IOException, InterruptedException;
  }

  enum Codec {
    H264("MP4", "libx264"),
    VP9("WebM", "libvpx-vp9");

    private final String label;
    private final String encoder;

    Codec(String label, String encoder) {
      this.label = label;
      this.encoder = encoder;
    }

    String encoder() {
      return encoder;
    }

    String label() {
      return label;
    }

    /**
     * The encoder options. H.264 goes without B-frames; yuva420p is what
     * carries the alpha channel of a transparent WebM.
     */
    List<String> arguments(boolean transparent) {
      return switch (this) {
        case H264 -> List.of(
            "-c:v", "libx264", "-bf", "0", "-pix_fmt", "yuv420p",
            "-crf", Integer.toString(CRF), "-movflags", "+faststart");
        case VP9 -> List.of(
            "-c:v", "libvpx-vp9",
            "-pix_fmt", transparent ? "yuva420p" : "yuv420p",
            // A CRF with -b:v 0 runs libvpx in constant quality mode.
            "-crf", "32", "-b:v", "0", "-row-mt", "1");
      };
    }
  }

  private final OutputFile output;
  private final Duration baseTimeout;
  private final Process process;
  private final OutputStream stdin;
  private final Ffmpeg.Drain errors;

  // The deadline, and the time spent in blocking calls so far.
  private long allowedNanos;
  private long blockedNanos;
  /**
   * Set by kill() on the watchdog thread and read on the encoding thread, hence volatile; it makes
   * failure() report the timeout instead of ffmpeg's stderr.
   */
  private volatile boolean timedOut;

  private int width;
  private int height;
  private int frames;
  /**
   * Start of the next block in milliseconds, which is the sum of all earlier durations;
   * clusterMillis is the start of the current Matroska cluster, and block times are relative to
   * it.
   */
  private long clockMillis;
  private long clusterMillis;
  private int[] argb;
  private byte[] pixels;

  private VideoSequence(OutputFile output, Process process, Duration baseTimeout) {
    this.output = output;
    this.process = process;
    this.baseTimeout = baseTimeout;
    this.allowedNanos = baseTimeout.toNanos();
    this.stdin = process.getOutputStream();
    // ffmpeg's error output is collected from the start, up to STDERR_LIMIT, so that failure() can
    // quote it.
    this.errors = Ffmpeg.Drain.start(process.getErrorStream(), STDERR_LIMIT);
  }

  /**
   * Starts ffmpeg for the codec. The output is closed on every failure.
   *
   * @throws EncodeException when ffmpeg is missing, lacks the encoder or does
   *     not start.
   */
  static VideoSequence start(Ffmpeg ffmpeg, Codec codec, boolean transparent,
      OutputFile output, Duration baseTimeout) throws EncodeException {
    // The output is closed here because on failure the caller gets no sink to close.
    if (ffmpeg == null || !ffmpeg.supports(codec.encoder)) {
      output.close();
      throw new EncodeException("format_unavailable",
          codec.label + " is not available on this server (no ffmpeg with "
              + codec.encoder + ").");
    }

    try {
      var process = ffmpeg.start(arguments(codec, transparent, output.maxBytes(), output.path()));
      return new VideoSequence(output, process, baseTimeout);
    } catch (IOException e) {
      output.close();
      throw new EncodeException("encode_failed", "ffmpeg did not start: " + e.getMessage(), e);
    }
  }

  /**
   * The ffmpeg command line: Matroska in on stdin, the codec's container out
   * to {@code output}.
   */
  static List<String> arguments(Codec codec, boolean transparent, long maxBytes, Path output) {
    // Input options come before -i. The output format is named explicitly below, so the extension
    // of the output path does not decide it.
    var arguments = new ArrayList<>(List.of(
        "-hide_banner", "-loglevel", "error",
        "-f", "matroska", "-i", "pipe:0",
        // The frame times come from the container, not from a constant rate. ffmpeg gives the last
        // frame one step of -r, whatever its block duration, so the step is one millisecond and
        // finish() repeats the last picture one millisecond before its hold ends.
        "-fps_mode", "vfr", "-r", Integer.toString(TIME_BASE),
        "-enc_time_base", "1/" + TIME_BASE));
    arguments.addAll(codec.arguments(transparent));
    // One byte beyond the cap, so an output of exactly the cap is not cut.
    arguments.addAll(List.of(
        "-fs", Long.toString(maxBytes + 1),
        "-flush_packets", "1", "-an",
        "-f", codec == Codec.H264 ? "mp4" : "webm",
        "-y", output.toString()));
    return arguments;
  }

  /**
   * The deadline of an encode: the base plus {@link #PER_MEGAPIXEL} per frame
   * and megapixel, at most {@link #MAX_TIMEOUT}.
   */
  static Duration timeout(int frames, int width, int height, Duration baseTimeout) {
    // Nanoseconds per frame for its area. Example: 1920×1080 is 2.0736 megapixels, or about 2.07 s
    // per frame, so 100 frames give 60 + 207 = 267 s; from 840 frames on, the 30-minute cap
    // applies.
    var perFrame = Math.round(PER_MEGAPIXEL.toNanos() * ((double) width * height) / 1_000_000);
    var total = baseTimeout.plusNanos(perFrame * frames);
    return total.compareTo(MAX_TIMEOUT) > 0 ? MAX_TIMEOUT : total;
  }

  /**
   * The length rounded down to an even number, as yuv420p needs even
   * dimensions.
   */
  static int even(int length) {
    // Clearing the lowest bit turns 1081 into 1080 and leaves 1080 as it is.
    return length & ~1;
  }

  @Override
  public void add(BufferedImage picture, int durationMillis) throws EncodeException {
    EncodeException.stopIfCancelled();
    if (width == 0) {
      // The first picture fixes the size and starts the stream.
      width = picture.getWidth();
      height = picture.getHeight();
      argb = new int[width * height];
      pixels = new byte[width * height * 4];
      write(MatroskaStream.head(width, height), MatroskaStream.cluster(0));
    } else if (picture.getWidth() != width || picture.getHeight() != height) {
      throw new IllegalArgumentException("All pictures of a video are the same size: "
          + width + "×" + height + ", not " + picture.getWidth() + "×" + picture.getHeight() + ".");
    }

    rgba(picture, argb, pixels);
    // The deadline grows with every frame.
    frames++;
    allowedNanos = timeout(frames, width, height, baseTimeout).toNanos();
    block(durationMillis);
  }

  /**
   * Writes the pixels as one block at the clock, which then moves on by the duration.
   */
  private void block(int durationMillis) throws EncodeException {
    // A new cluster wherever a block's offset to the current one would not fit.
    if (!MatroskaStream.fits(clusterMillis, clockMillis)) {
      clusterMillis = clockMillis;
      write(MatroskaStream.cluster(clusterMillis));
    }
    // A block carries its start time as an offset from its cluster. Example: at 100 ms per frame
    // within cluster 0, the fourth block has offset 300, and the clock then moves on to 400.
    write(MatroskaStream.blockStart(pixels.length, (int) (clockMillis - clusterMillis)),
        pixels, MatroskaStream.blockEnd(durationMillis));
    clockMillis += durationMillis;
  }

  /**
   * The image as RGBA bytes, R then G then B then A, into the given buffers.
   */
  static void rgba(BufferedImage picture, int[] argb, byte[] pixels) {
    // getRGB fills argb row by row in packed ARGB, so argb must hold width × height ints and
    // pixels four times as many bytes. Example: 0x80FF0000 becomes FF 00 00 80.
    picture.getRGB(0, 0, picture.getWidth(), picture.getHeight(), argb, 0, picture.getWidth());
    int at = 0;
    for (int pixel : argb) {
      pixels[at++] = (byte) (pixel >> 16);
      pixels[at++] = (byte) (pixel >> 8);
      pixels[at++] = (byte) pixel;
      pixels[at++] = (byte) (pixel >>> 24);
    }
  }

  @Override
  public void finish() throws EncodeException {
    if (frames == 0) {
      throw Canvas.noFrames();
    }
    // The repeat, lasting the one-millisecond step of -r, makes the last hold end on time.
    clockMillis--;
    block(1);

    try {
      guarded(() -> {
        // Closing stdin ends the input; the wait is polled so that a
        // cancellation is seen.
        stdin.close();
        while (!process.waitFor(CANCEL_POLL.toMillis(), TimeUnit.MILLISECONDS)) {
          if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
          }
        }
      });
    } catch (IOException e) {
      throw failure();
    } catch (InterruptedException e) {
      throw cancelled();
    }
    // A watchdog kill ends waitFor early, so timedOut is checked along with the exit code.
    // exitValue cannot throw here, because the loop only ends normally once the process has
    // exited.
    if (timedOut || process.exitValue() != 0) {
      throw failure();
    }

    // Reached only when ffmpeg exited with status 0 within the deadline.
    output.commit();
  }

  @Override
  public void close() {
    // Runs after finish() or after a failure; the ignored second close of stdin and the isAlive
    // check make it work in both cases.
    try {
      stdin.close();
    } catch (IOException ignored) {
      // Already closed or broken.
    }
    if (process.isAlive()) {
      process.destroyForcibly();
    }
    output.close();
  }

  /**
   * Writes to ffmpeg's stdin under the watchdog: a pipe ffmpeg does not drain
   * would block forever.
   */
  private void write(byte[]... parts) throws EncodeException {
    try {
      // All parts and the flush share one watchdog, so a frame's block header, pixels and trailer
      // are timed as one call.
      guarded(() -> {
        for (byte[] part : parts) {
          stdin.write(part);
        }
        stdin.flush();
      });
    } catch (InterruptedException e) {
      throw cancelled();
    } catch (IOException e) {
      throw failure();
    }
  }

  /**
   * Runs a blocking call; ffmpeg is killed when the rest of the deadline runs
   * out during it.
   */
  private void guarded(Blocking action) throws IOException, InterruptedException {
    // With the budget used up, the process is killed right away.
    long remaining = allowedNanos - blockedNanos;
    if (remaining <= 0) {
      // kill() sets timedOut, so the encode ends in the timeout error whether or not the action
      // still completes.
      kill();
    }

    long started = System.nanoTime();
    // The watchdog fires after the unused budget. Only time spent inside guarded calls counts, so
    // Java-side work such as pixel conversion never uses up the deadline.
    var watchdog = WATCHDOGS.schedule(this::kill,
        Math.max(0, remaining), TimeUnit.NANOSECONDS);
    try {
      action.run();
    } finally {
      // cancel(false) lets a kill that is already running complete. The elapsed time is added even
      // when the action throws.
      watchdog.cancel(false);
      blockedNanos += System.nanoTime() - started;
    }
  }

  private void kill() {
    // The flag is set before the kill so that any failure the kill causes is reported as the
    // timeout.
    timedOut = true;
    process.destroyForcibly();
  }

  private static EncodeException cancelled() {
    // The flag goes back on, so callers further up see that they have to stop.
    Thread.currentThread().interrupt();
    return new EncodeException("cancelled", "Cancelled while ffmpeg was encoding.");
  }

  /**
   * The reason of a failed encode: the timeout, an output over the cap, or
   * ffmpeg's own error output.
   */
  private EncodeException failure() {
    if (timedOut) {
      return new EncodeException("encode_failed",
          "ffmpeg did not finish encoding within "
              + Duration.ofNanos(allowedNanos).toSeconds() + " s.");
    }
    // Briefly wait for ffmpeg to end, then check the output against the cap.
    try {
      // Gives ffmpeg up to 5 s to exit so the output has its final size; an EncodeException from
      // output.check() is returned as the reason.
      process.waitFor(5, TimeUnit.SECONDS);
      output.check();
    } catch (EncodeException tooLarge) {
      return tooLarge;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (IOException ignored) {
      // Falls back to ffmpeg's error output.
    }
    var reason = errors.text();
    return new EncodeException("encode_failed", "ffmpeg failed" + (reason.isEmpty() ? "." : ": " + reason));
  }
}
