/*
 * Splits a render's memory budget into a fixed part and a spare remainder. The fixed part depends
 * on the picture size, shadows and the unit count. minimum gives the least budget that will do,
 * and of rejects anything below it with BudgetTooSmall. Otherwise the spare bytes go, in order, to
 * the section lru, the region, extra threads and the translucent buffer, and whatever remains goes
 * to the mesh pool. regionEdge and wholeFrame read the region sample count back for tiling.
 */
package eu.mc.sync.logic.services.timelapse.render.api;

/**
 * How the byte budget of a render is split: the threads, the region in samples
 * and the sizes of the mesh pool, the section lru, the translucent buffer and the batches.
 */
public record RenderBudget( long bytes,
                            int threads,
                            int regionSamples,
                            long meshPoolBytes,
                            long sectionLruBytes,
                            long translucentBytes,
                            long batchBytes ) {

  public static final long MIB = 1024L * 1024L;

  // the fixed base every picture needs
  public static final long BASE = 32 * MIB;
  public static final int BYTES_PER_PIXEL = 4;
  public static final int FRAME_COPIES = 6;

  // the shadow map when the render has shadows
  public static final long SHADOW_MAP_BYTES = 16 * MIB;

  /** The bytes counted per scene unit. */
  public static final long UNIT_INDEX_BYTES = 168;

  /** The fill cache. */
  public static final long FILL_CACHE_BYTES = 2 * MIB;

  public static final long LRU_MIN = 6 * MIB;
  public static final long LRU_TARGET = 16 * MIB;

  /** The bytes of one region sample. */
  public static final int SAMPLE_BYTES = 24;
  public static final int REGION_ALIGN = 64;
  public static final int REGION_MIN_EDGE = 256;

  /** The bytes of the smallest region, a square of the minimum edge. */
  public static final long REGION_MIN_BYTES = (long)REGION_MIN_EDGE * REGION_MIN_EDGE * SAMPLE_BYTES;

  /** What every thread beyond the first adds. */
  public static final long THREAD_BYTES = 2 * MIB;

  public static final long TRANSLUCENT_MIN = 2 * MIB;
  public static final long TRANSLUCENT_TARGET = 16 * MIB;

  // the region samples have to fit into the signed int space
  public static final long MAX_REGION_SAMPLES = 46336L * 46336L;

  public static final long WORK_MIN = MIB * 12;

  /** The smallest mesh pool, half a MiB. */
  public static final long POOL_MIN = MIB / 2;

  /** What the fixed part of a render of that shape holds, shared by the minimum and the real plan. */
  private static long fixed( int width, int height, boolean shadows, long units ) {

    // Six frame-sized buffers at 4 bytes per pixel plus 168 bytes per unit, with a negative unit
    // count treated as zero. A 1920x1080 frame with shadows and 1000 units costs 32 MiB + 49766400
    // bytes (about 47.5 MiB) + 16 MiB + 168000 bytes + 2 MiB.
    return BASE
           + FRAME_COPIES * (long)width * height * BYTES_PER_PIXEL
           + ( shadows ? SHADOW_MAP_BYTES : 0 )
           + UNIT_INDEX_BYTES * Math.max( 0, units )
           + FILL_CACHE_BYTES;
  }

  /** The least budget a render of that shape needs. */
  public static long minimum( int width, int height, int supersample, boolean shadows, long units ) {

    // supersample is only validated here and does not change the minimum.
    check( width, height, supersample );
    return fixed( width, height, shadows, units ) + WORK_MIN;
  }

  /**
   * A plan for a picture on that budget.
   */
  public static RenderBudget of( long bytes, int maxThreads, int width, int height, int supersample,
                                 boolean shadows, long units ) throws BudgetTooSmall {

    long minimum = minimum( width, height, supersample, shadows, units );
    if ( bytes < minimum )
      throw new BudgetTooSmall( minimum, bytes );

    // spare is the budget above the minimum, and each step below spends it only on top of its own
    // minimum share.
    long spare = bytes - minimum;

    // the section lru grows first, up to its target
    long lru = LRU_MIN + Math.min( spare, LRU_TARGET - LRU_MIN );
    // spare drops only by the lru's growth beyond LRU_MIN, so 5 MiB of spare gives an 11 MiB lru
    // and leaves 0.
    spare -= lru - LRU_MIN;

    // the whole picture as one region when it fits, otherwise the largest aligned square that does
    long grid = (long)width * supersample * height * supersample;
    // The region may take its minimum plus half of what remains, and the other half stays for
    // threads, the translucent buffer and the pool.
    long allowed = REGION_MIN_BYTES + spare / 2;
    int regionSamples;
    if ( grid <= MAX_REGION_SAMPLES && grid * SAMPLE_BYTES <= allowed ) {

      // As an example, 640x360 at supersample 2 is 921600 samples, or 22118400 bytes, which fits
      // here once spare reaches about 39.2 MiB.
      regionSamples = (int)grid;
    } else {

      // Finds the largest aligned edge whose square fits. With allowed at 4 MiB, sqrt(4194304/24)
      // is about 418, which rounds down to 384. The loop walks further down only if the square
      // still exceeds allowed, and the edge never drops below 256.
      long edge = (long)Math.floor( Math.sqrt( allowed / (double)SAMPLE_BYTES ) );
      edge = Math.max( REGION_MIN_EDGE, ( edge / REGION_ALIGN ) * REGION_ALIGN );
      while ( edge > REGION_MIN_EDGE && edge * edge * SAMPLE_BYTES > allowed )
        edge -= REGION_ALIGN;
      // Capped by the picture grid and by MAX_REGION_SAMPLES, 46336 squared, which stays below the
      // int maximum so the cast holds.
      regionSamples = (int)Math.min( Math.min( grid, edge * edge ), MAX_REGION_SAMPLES );
    }
    // Charges only the region bytes above REGION_MIN_BYTES. A whole frame smaller than 256 by 256
    // samples gives the difference back to spare.
    spare -= (long)regionSamples * SAMPLE_BYTES - REGION_MIN_BYTES;

    // as many threads as the spare bytes pay for
    int threads = (int)Math.min( Math.max( 1, maxThreads ), 1 + spare / THREAD_BYTES );
    spare -= (long)( threads - 1 ) * THREAD_BYTES;

    // Same pattern as the lru: the buffer grows from 2 MiB toward 16 MiB, and spare drops only by
    // that growth.
    long translucent = TRANSLUCENT_MIN + Math.min( spare, TRANSLUCENT_TARGET - TRANSLUCENT_MIN );
    spare -= translucent - TRANSLUCENT_MIN;

    // The pool takes everything left on top of its half-MiB minimum.
    long pool = POOL_MIN + spare;

    // batchBytes is THREAD_BYTES for each granted thread.
    return new RenderBudget( bytes, threads, regionSamples, pool, lru, translucent, THREAD_BYTES * threads );
  }

  /** The region edge, the largest multiple of the alignment whose square fits the region samples, at least one alignment. */
  public int regionEdge() {

    // For example, 200000 samples gives sqrt of about 447, which rounds down to 384, and 384
    // squared, 147456, fits. A plan with fewer than 4096 samples still reports 64.
    long edge = ( (long)Math.floor( Math.sqrt( regionSamples ) ) / REGION_ALIGN ) * REGION_ALIGN;
    while ( edge > REGION_ALIGN && edge * edge > regionSamples )
      edge -= REGION_ALIGN;
    return (int)Math.max( REGION_ALIGN, edge );
  }

  /** Whether the whole picture fits into one region. */
  public boolean wholeFrame( int width, int height, int supersample ) {

    // The same product as in of, computed in long so large pictures do not overflow.
    return (long)width * supersample * height * supersample <= regionSamples;
  }

  private static void check( int width, int height, int supersample ) {

    if ( width <= 0 || height <= 0 || supersample < 1 )
      throw new IllegalArgumentException( "picture out of range: " + width + "x" + height + " x" + supersample );
  }

  /** The budget is too small for the render, with the least that would do. */
  public static final class BudgetTooSmall extends Exception {

    private final long required;
    private final long available;

    public BudgetTooSmall( long required, long available ) {

      super( "the render needs at least " + mib( required ) + " MiB, it may take " + mib( available ) + " MiB" );
      this.required = required;
      this.available = available;
    }

    public long required() { return required; }

    public long available() { return available; }

    /**
     * Rounds up to whole MiB, so one byte over 3 MiB reports 4.
     */
    private static long mib( long bytes ) { return ( bytes + MIB - 1 ) / MIB; }
  }
}
