/*
 * Runs one incremental detection pass over the stored worlds and turns surveyed chunks into area
 * candidates. Each pass plans a region scan from hint chunks, steps the near part, surveys stay
 * and busy chunks through the reader into the built-chunk index, then steps the far part. The work
 * is split by a caller-supplied budget, so the scan and the try times in triedAt carry over
 * between passes. The reader is always released before the detector judges the results, and in
 * apply mode complete candidates become new auto areas in the state.
 */
package eu.mc.sync.logic.services.timelapse;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Finds candidate areas. A pass scans region files, surveys the chunks players
 * stayed at or were active in, and hands the built chunks to
 * {@link AutoDetector#detect}.
 *
 * <p>The region scan is planned from hint chunks and read in two parts: the
 * near part under the pass budget, the far part under the budget's far limit.
 *
 * @see AutoDetector#detect
 */
final class Detection {

  /**
   * How many of the busiest chunks are kept and may be recounted when a pass restarts.
   */
  static final int ACTIVE_CHUNKS = 256;
  /**
   * At most this many of the busiest chunks, stalest first, are surveyed on a restart; these are
   * not charged to recountsLeft.
   */
  static final int ACTIVE_SURVEYS_PER_HOUR = 64;
  /**
   * The recount allowance that recountsLeft is reset to on a restart.
   */
  static final int RECOUNTS_PER_HOUR = 256;
  /**
   * Upper limit handed to stays.longest when collecting stay chunks.
   */
  static final int MAX_STAY_CELLS = 1008;
  /**
   * How many busiest chunks are added to the scan hints.
   */
  static final int HINT_CHUNKS = 64;

  /** A budget that is never spent. */
  static final Budget UNLIMITED = new Budget() {
    @Override public boolean isSpent() {return false;}
    @Override public boolean isSpentForFar() {return false;}
  };

  private final ChunkReader reader;
  private final RegionScan scan;
  private final StayIndex stays;
  private final SnapshotStore store;
  private final ActivityTracker activity;
  private final BuiltChunkIndex built;
  private final TimelapseState state;
  /**
   * Only used to make the random suffix of new auto area names.
   */
  private final SecureRandom random = new SecureRandom();

  /** When each tracked chunk was last surveyed. */
  private final Map<ChunkKey, Long> triedAt = new HashMap<>();

  /** Progress of the current run, as reported to the state. */
  private final DetectRun run = new DetectRun();

  /** Recounts still allowed; reset when a pass starts afresh. */
  private int recountsLeft;

  /**
   * The region scan is built once here from the reader's stored data and the stay index; pass
   * later plans and steps it.
   */
  Detection(ChunkReader reader, StayIndex stays, SnapshotStore store, ActivityTracker activity,
            BuiltChunkIndex built, TimelapseState state) {
    this.reader = reader;
    this.scan = new RegionScan(reader.stored(), stays);
    this.stays = stays;
    this.store = store;
    this.activity = activity;
    this.built = built;
    this.state = state;
  }

  /**
   * Advances the pass: plans the region scan if needed, reads the near part
   * and counts the uncounted stay chunks while {@code budget} lasts, recounts
   * chunks stood on since their last count, then advances the far scan until
   * the budget's far limit is spent. The candidates found are recorded in the
   * state.
   */
  List<Candidate> pass(long now, boolean restart, Budget budget)
      throws InterruptedException, IOException {
    TimelapseConfig config = state.config();
    Sensitivity want = config.autoDetect().thresholds();
    int wanted;
    List<ChunkKey> stayed;
    try {
      // A new plan is only made while the scan is idle, so a restart cannot interrupt a scan in
      // progress.
      if (scan.isIdle() && (restart || !scan.isPlanned())) {
        scan.plan(reader.worlds(), hints(config));
        run.planned(reader.worlds());
      }
      run.searching(want);
      // Near progress carries over, so a spent budget only pauses the scan until the next pass.
      while (!scan.isNearDone() && !budget.isSpent())
        scan.step();
      var busiest = activity.busiest(ACTIVE_CHUNKS);
      var dwellSet = stayedAt(want);
      wanted = dwellSet.size();
      // Pruning comes first: a dropped chunk falls back to its built time in lastTry, or counts as
      // never tried.
      forgetTriesOutside(dwellSet, busiest);
      var refresh = new ArrayList<ChunkKey>();
      var uncounted = uncounted(dwellSet, refresh);
      boolean farDone = scan.progress().isDone();
      run.counting(uncounted, scan.isNearDone(), farDone);
      // Keeps only the chunks the budget left unsurveyed; with 10 uncounted and 6 counted, stayed
      // holds the last 4.
      stayed = uncounted.subList(count(uncounted, now, budget), uncounted.size());
      run.counted(stayed, scan.isNearDone(), farDone);
      if (restart) {
        recountsLeft = RECOUNTS_PER_HOUR;
        // Runs with the same budget, after the stay chunks, so busy chunks only get what time is
        // left.
        count(stalest(busiest, ACTIVE_SURVEYS_PER_HOUR), now, budget);
      }
      // recountsLeft stays 0 until a restart pass, so stalest then returns nothing and no recounts
      // happen.
      recountsLeft -= count(stalest(refresh, recountsLeft), now, budget);
      if (scan.isNearDone() && !scan.isIdle())
        run.farStarting(now, scan.work());
      // Runs only once the near part is done, stopping when the far limit is spent or step reports
      // no more work.
      while (scan.isNearDone() && !budget.isSpentForFar() && scan.step()) {}
    } finally {
      // In finally so the reader is released even when a survey is interrupted or a read throws.
      reader.release();
    }
    // Judging happens after the release and uses the chunks left uncounted to decide completeness.
    var candidates = judge(config, stayed, now);
    state.detected(candidates, now,
        run.progress(scan.progress(), scan.work(), stayed.size(), wanted,
            reader.stored() != null && reader.stored().readsAny(reader.worlds())));
    return state.candidates();
  }

  /**
   * Where the scan starts: the players' chunks, the busiest chunks, the
   * centre of every area's current frame and each world's spawn chunk.
   */
  private List<ChunkKey> hints(TimelapseConfig config) {
    var hints = new ArrayList<>(reader.playerChunks());
    hints.addAll(activity.busiest(HINT_CHUNKS));
    for (var area : config.areas()) {
      Box frame = store.currentFrame(area);
      // Integer division truncates toward zero: a frame from chunk -5 to 2 gives a centre of -3 /
      // 2 = -1.
      hints.add(new ChunkKey(area.world(), (frame.minChunkX() + frame.maxChunkX()) / 2,
          (frame.minChunkZ() + frame.maxChunkZ()) / 2));
    }
    for (String world : reader.worlds()) {
      int[] spawn = reader.spawnChunk(world);
      hints.add(new ChunkKey(world, spawn[0], spawn[1]));
    }
    return hints;
  }

  /** The chunks of the longest stays that lasted at least the wanted minimum. */
  private List<ChunkKey> stayedAt(Sensitivity want) {
    // Stays are filtered in ticks at 1200 per minute, so a 5 minute minimum becomes 6000.
    var stayed = new ArrayList<ChunkKey>();
    // minutes to ticks
    for (var stay : stays.longest(want.minMinutes() * Stays.TICKS_PER_MINUTE, MAX_STAY_CELLS))
      stayed.addAll(stay.chunks());
    return stayed;
  }

  /** Drops the try times of chunks that are neither stayed at nor among the busiest. */
  private void forgetTriesOutside(List<ChunkKey> wanted, List<ChunkKey> keep) {
    // A chunk in either list keeps its try time.
    var still = new HashSet<>(wanted);
    still.addAll(keep);
    triedAt.keySet().retainAll(still);
  }

  /**
   * The chunks never counted. Chunks that were counted but stood on since are
   * added to {@code refresh}.
   */
  private List<ChunkKey> uncounted(List<ChunkKey> kept, List<ChunkKey> refresh) {
    var neverCounted = new ArrayList<ChunkKey>();
    for (var key : kept) {
      // Long.MIN_VALUE marks a chunk with neither a try time nor a built entry.
      long last = lastTry(key);
      if (last == Long.MIN_VALUE) neverCounted.add(key);     // never counted
      else if (stays.seenMillis(key) > last) refresh.add(key); // stood on since
    }
    return neverCounted;
  }

  /** Counts {@code chunks} in order until the budget is spent. @return how many were counted */
  private int count(List<ChunkKey> chunks, long now, Budget budget) throws InterruptedException {
    int done = 0;
    // Stops at the first spent check, so chunks after the returned count are untouched and stay
    // for a later pass.
    while (done < chunks.size() && !budget.isSpent())
      count(chunks.get(done++), now);
    return done;
  }

  /**
   * Surveys one chunk and keeps the result. The try is recorded before the
   * read, so a chunk that yields nothing is not read again.
   */
  private void count(ChunkKey key, long now) throws InterruptedException {
    // Taking the later of now and the last seen time keeps uncounted from flagging the chunk for a
    // refresh right after this survey.
    long seen = Math.max(now, stays.seenMillis(key));
    triedAt.put(key, seen);
    BuiltChunk built = reader.survey(key.world(), key.x(), key.z(), seen);
    // A null survey still leaves the try time set, so the chunk is not retried until it is stood
    // on again.
    if (built != null) this.built.put(built);
  }

  /**
   * Runs the detector, marks the candidates that are not complete yet and, in
   * apply mode, turns complete ones into areas.
   */
  private List<Candidate> judge(TimelapseConfig config, List<ChunkKey> remaining, long now)
      throws IOException {
    // Dismissed boxes and current area frames are passed to the detector as taken.
    var taken = new ArrayList<>(config.dismissed());  // dismissed boxes and existing areas are taken
    for (var area : config.areas())
      taken.add(new WorldBox(area.world(), store.currentFrame(area)));
    List<Candidate> candidates = new ArrayList<>();
    for (var candidate : AutoDetector.detect(built.all(), stays, activity.snapshot(),
        config.autoDetect(), taken, now))
      candidates.add(isComplete(candidate, remaining) ? candidate : candidate.incomplete());
    if (config.autoDetect().enabled()
        && config.autoDetect().mode() == AutoDetectSettings.Mode.APPLY) {
      var applied = apply(config, candidates);
      if (!applied.isEmpty()) state.addAreas(applied);
    }
    return candidates;
  }

  /**
   * A candidate is complete once the near scan is done and nothing around its
   * box is still waiting to be scanned or counted.
   */
  private boolean isComplete(Candidate candidate, List<ChunkKey> remaining) {
    if (!scan.isNearDone()) return false;               // the near scan has not finished
    var box = candidate.box();
    // Evaluates to 4, so a margin of 4 chunks is checked around the box.
    int reach = Math.max(2, 4);
    int minX = box.minChunkX() - reach, maxX = box.maxChunkX() + reach;
    int minZ = box.minChunkZ() - reach, maxZ = box.maxChunkZ() + reach;
    // The arithmetic shift floors, so chunk -3 lies in region -1 and chunk 6 in region 0.
    for (int rX = minX >> 5; rX <= maxX >> 5; rX++)      // region coordinates
      for (int rZ = minZ >> 5; rZ <= maxZ >> 5; rZ++)
        if (scan.isWaiting(new ChunkKey(candidate.world(), rX, rZ))) return false;
    // Any stay chunk left uncounted within the margin keeps the candidate incomplete.
    for (var key : remaining) {
      if (key.world().equals(candidate.world())
          && key.x() >= minX && key.x() <= maxX && key.z() >= minZ && key.z() <= maxZ) return false;
    }
    return true;
  }

  /**
   * Turns complete candidates into auto areas, within both the auto area
   * limit and the total area limit. Applied candidates are removed from the
   * list.
   */
  private List<AreaSettings> apply(TimelapseConfig config, List<Candidate> candidates) {
    int auto = 0;
    for (var area : config.areas()) if (area.isAuto()) auto++;
    // Example: maxAreas 5 with 2 auto areas and areaLimit 10 with 9 areas gives room = min(3, 1) =
    // 1; a negative room creates nothing.
    int room = Math.min(config.autoDetect().maxAreas() - auto,
        config.areaLimit() - config.areas().size());
    var created = new ArrayList<AreaSettings>();
    for (int i = 0; i < candidates.size() && created.size() < room;) {
      // i only moves past incomplete candidates; removing one shifts the next into place at i.
      if (!candidates.get(i).complete()) { i++; continue; }
      var candidate = candidates.remove(i);
      // The name is eight hex digits of a random int, e.g. auto-0000002a for 42, and the growth
      // edge is at least 512.
      created.add(new AreaSettings("auto-" + String.format("%08x", random.nextInt()), "",
          candidate.world(), candidate.box(), "auto", true, AreaSettings.DEFAULT_INTERVAL_MINUTES,
          new GrowthSettings(true,
              Math.max(GrowthSettings.DEFAULT_MAX_SIZE, candidate.box().horizontalEdge()),
              GrowthSettings.DEFAULT_MARGIN), 0));
    }
    return created;
  }

  /** The least recently tried chunks first, at most {@code max} of them. */
  private List<ChunkKey> stalest(List<ChunkKey> keys, int max) {
    var listed = new ArrayList<>(keys);
    // Never-tried chunks sort first, because their time is Long.MIN_VALUE.
    Collections.sort(listed, Comparator.comparingLong(this::lastTry));
    // The Math.max guards a negative max, as recountsLeft can be before a restart.
    return listed.subList(0, Math.max(0, Math.min(max, listed.size())));
  }

  /** When the chunk was last tried or built, or {@link Long#MIN_VALUE} if never. */
  private long lastTry(ChunkKey key) {
    Long tried = triedAt.get(key);
    if (tried != null) return tried;
    BuiltChunk chunk = built.get(key);
    // Falls back to the built chunk's own time when no try was recorded.
    return chunk == null ? Long.MIN_VALUE : chunk.time();
  }

  /** Limits the time a pass spends; the far scan has a limit of its own. */
  interface Budget {
    boolean isSpent();

    boolean isSpentForFar();
  }
}
