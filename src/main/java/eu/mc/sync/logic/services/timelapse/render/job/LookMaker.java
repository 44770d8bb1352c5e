/*
 * Renders a single look on demand and stores the output in the disk cache under the look's cache
 * name. It first asks the heap for room, using a budget computed before the world is loaded. It
 * then loads the world, recomputes the budget from the world's size, prepares the scene mesh and
 * either rasterises a preview or exports a mesh. The world, the mesh and the heap ticket are
 * released on every exit, in reverse order. Closing is observed through a checkpoint that throws
 * InterruptedException, and running out of heap is reported as a RenderFailure with code "memory".
 */
package eu.mc.sync.logic.services.timelapse.render.job;

import eu.mc.sync.logic.services.timelapse.render.api.RenderBudget;
import eu.mc.sync.logic.services.timelapse.render.api.RenderWorld;
import eu.mc.sync.logic.services.timelapse.render.api.SceneMesh;
import eu.mc.sync.logic.services.timelapse.render.encode.RenderJobSettings;
import eu.mc.sync.logic.services.timelapse.render.raster.Checkpoint;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Renders a {@link Look} - a still as a PNG, or a mesh - into the {@link DiskCache}. Each render
 * first waits for its share of the {@link Heap}, and releases the world, the mesh and the heap
 * ticket on every path out.
 */
final class LookMaker {

  /** How long a look waits for the heap before it gives up. */
  static final long HEAP_WAIT_MILLIS = 60_000L;

  private final RenderPipeline pipeline;
  private final DiskCache cache;
  private final Heap heap;
  private final RenderMemory memory;
  /** Whether the look is no longer wanted; a render stops once it turns true. */
  private final BooleanSupplier closed;

  /** Throws an {@link InterruptedException} once {@link #closed} turns true. */
  private final Checkpoint untilClosed;

  /**
   * @param pipeline the pipeline that loads, prepares and renders the world
   * @param cache    where the outcome is stored, by name
   * @param heap     the heap a look waits for before it renders
   * @param memory   what a render's budget is computed by
   * @param closed   whether the look is no longer wanted
   */
  LookMaker(
      RenderPipeline pipeline,
      DiskCache cache,
      Heap heap,
      RenderMemory memory,
      BooleanSupplier closed) {
    this.pipeline = pipeline;
    this.cache = cache;
    this.heap = heap;
    this.memory = memory;
    this.closed = closed;
    // This adapts the closed flag to the Checkpoint interface, so the pipeline's long steps can
    // break off once the look is no longer wanted.
    this.untilClosed = () -> {
      if (closed.getAsBoolean()) {
        throw new InterruptedException("stopped");
      }
    };
  }

  /**
   * Renders the look into the cache and returns the stored file.
   *
   * @param look the look to render
   * @return the stored file in the disk cache: a PNG for a preview, the exported mesh otherwise
   * @throws RenderFailure when the render fails, also when it runs out of heap
   * @throws InterruptedException when the look is closed mid-render
   */
  File make(Look look) throws RenderFailure, IOException, InterruptedException {
    // The settings are parsed before any heap is reserved, so malformed settings fail without
    // waiting.
    RenderJobSettings settings = RenderJobSettings.parse(look.settings());
    try {
      return look.kind() == Look.Kind.MESH ? mesh(look, settings) : preview(look, settings);
    } catch (OutOfMemoryError e) {
      // The error is caught here so the caller gets an ordinary failure with code "memory" instead
      // of an Error propagating further.
      throw new RenderFailure("memory", "out of heap");
    }
  }

  private File preview(Look look, RenderJobSettings settings)
      throws RenderFailure, IOException, InterruptedException {
    int width = look.width();
    int height = look.height();
    // A cap of 0 means no lean limit for the budget.
    long cap = look.lean() ? Heap.leanCap(look) : 0L;
    // A first budget without the world, to wait for the heap before the world is loaded.
    RenderBudget unloaded = budget(width, height, settings, 0L, cap);
    BufferedImage image;
    // The ticket is released only after the mesh and the world have closed, because of the nesting
    // of the try blocks.
    try (Heap.Ticket ticket = admit(unloaded.bytes())) {
      RenderWorld world = pipeline.load(look.area(), look.time());
      try {
        RenderBudget budget = budget(width, height, settings, RenderMemory.units(world), cap);
        // The mesh is closed on every path out.
        try (SceneMesh scene = prepare(world, settings, budget)) {
          FrameSetup setup = pipeline.frame(world, settings, look.position(), width, height);
          int[] argb = pipeline.raster(world, scene, setup, budget, untilClosed);
          image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
          // The pixel array is laid out row after row with scansize width, matching the look's
          // width and height.
          image.setRGB(0, 0, width, height, argb, 0, width);
        }
      } finally {
        world.close();
      }
    }
    // The PNG is encoded after the ticket is released and the world closed, so only the finished
    // image is held while it is written.
    return cache.put(look.cacheName(), out -> {
      if (!ImageIO.write(image, "png", out)) {
        throw new IOException("No PNG writer");
      }
    });
  }

  private File mesh(Look look, RenderJobSettings settings)
      throws RenderFailure, IOException, InterruptedException {
    // A mesh's size comes from the settings rather than from the look, so the look's width and
    // height are ignored here.
    int width = settings.size().width(); // the mesh takes its size from the settings, not the look
    int height = settings.size().height();
    long cap = look.lean() ? Heap.leanCap(look) : 0L;
    RenderBudget unloaded = budget(width, height, settings, 0L, cap);
    try (Heap.Ticket ticket = admit(unloaded.bytes())) {
      RenderWorld world = pipeline.load(look.area(), look.time());
      try {
        RenderBudget budget = budget(width, height, settings, RenderMemory.units(world), cap);
        try (SceneMesh scene = prepare(world, settings, budget)) {
          FrameSetup setup = pipeline.frame(world, settings, look.position(), width, height);
          // A one-element array gives the writer lambda a slot it can fill, since it cannot assign
          // to an outer local variable.
          InterruptedException[] stopped = new InterruptedException[1];
          try {
            return cache.put(look.cacheName(), out -> {
              try {
                pipeline.exportMesh(world, scene, setup, out, untilClosed);
              } catch (InterruptedException e) {
                // Only an IOException gets out of the writer: the interrupt is kept here and
                // rethrown below.
                stopped[0] = e;
                // InterruptedIOException is an IOException, so it leaves cache.put through the
                // writer's permitted exception type.
                throw new InterruptedIOException("stopped while the mesh was written");
              }
            });
          } catch (IOException e) {
            if (stopped[0] != null) {
              // The original InterruptedException is rethrown, so the caller sees a close rather
              // than an I/O failure.
              throw stopped[0];
            }
            throw e;
          }
        }
      } finally {
        world.close();
      }
    }
  }

  /**
   * The memory budget of a render.
   *
   * @param units   the world's units, 0 before it is loaded
   * @param leanCap the lean memory cap, or 0 for none
   */
  private RenderBudget budget(
      int width, int height, RenderJobSettings settings, long units, long leanCap)
      throws RenderFailure {
    // The budget combines the image size, supersampling, shadows, the world's units and the lean
    // cap. With units 0 it estimates the cost before the world is loaded.
    return memory.budget(
        width,
        height,
        settings.quality().supersample(),
        settings.look().light().shadows(),
        units,
        leanCap);
  }

  private SceneMesh prepare(RenderWorld world, RenderJobSettings settings, RenderBudget budget)
      throws InterruptedException {
    // Checked once more before the preparation starts.
    untilClosed.pass();
    // The same checkpoint is passed on, so the preparation can also break off partway.
    return pipeline.prepare(world, settings, budget, untilClosed);
  }

  /**
   * Waits for the heap to take {@code bytes}.
   *
   * @throws RenderFailure       when the heap cannot take them
   * @throws InterruptedException when the look is closed while waiting
   */
  private Heap.Ticket admit(long bytes) throws RenderFailure, InterruptedException {
    // This waits at most 60 000 ms and sleeps between tries with Thread::sleep. closed is passed
    // along so the heap can give up early once the look is no longer wanted.
    return heap.admit(bytes, HEAP_WAIT_MILLIS, Thread::sleep, closed);
  }
}
