/*
 * Turns captured frames into timed pictures for a Sink, holding each picture back by one so its
 * hold can end in a crossfade into the next. add renders a canvas through Canvas, records its
 * shot, and passes the canvas to next, which shows the previously pending picture. finish first
 * replays the way back from the spool when the plan is ping-pong. It then shows the last picture
 * without a fade and finishes the sink. This class owns the sink, and close closes both the sink
 * and the spool.
 */
package eu.mc.sync.logic.services.timelapse.render.encode;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

/**
 * Paces the frames into a sink: each picture is held for the time its shot asks for, and the
 * end of a hold crossfades into the next picture. A picture is only shown once the next one is
 * known, since the fade needs both.
 *
 * <p>For ping-pong the finished pictures of the way there are stored in a {@link FrameSpool} and
 * replayed for the way back instead of being drawn again.
 */
final class PacedSequence implements Sequence {
  private final Sink sink;
  private final PacingPlan plan;
  private final int width;
  private final int height;
  private final PixelText text;
  private final FrameSpool spool;
  /**
   * The shot of every rendered picture, indexed like the spool, so replayed pictures keep their
   * own hold and caption timing.
   */
  private final List<PacingPlan.Shot> shown = new ArrayList<>();
  private Pending pending;

  private record Pending(BufferedImage canvas, PacingPlan.Shot shot) {}

  /** With ping-pong the pictures are stored under the given directory for the way back. */
  PacedSequence(Sink sink, PacingPlan plan, int width, int height,
      PixelText text, Path spool) throws EncodeException {
    this.sink = sink;
    this.plan = plan;
    this.width = width;
    this.height = height;
    this.text = text;
    try {
      // If the spool directory cannot be created, the sink is closed here, because no caller ever
      // receives this object to close it.
      this.spool = plan.pingpong() ? new FrameSpool(spool) : null;
    } catch (IOException e) {
      sink.close();
      throw failed(e);
    }
  }

  @Override
  public void add(Sequence.Frame frame) throws EncodeException {
    PacingPlan.Shot shot = plan.require(frame.time());
    BufferedImage canvas = Canvas.of(frame, width, height, text, plan.timing(), shot.caption());
    if (spool != null) {
      try {
        spool.put(canvas);
      } catch (IOException e) {
        throw failed(e);
      }
    }
    shown.add(shot);
    next(canvas, shot);
  }

  @Override
  public void finish() throws EncodeException {
    if (pending == null) {
      throw Canvas.noFrames();
    }
    if (spool != null) {
      // Only the entries after the first shown.size() are replayed, because the way there has
      // already gone through next.
      List<Integer> order = PacingPlan.pingpong(IntStream.range(0, shown.size()).boxed().toList());
      for (int index : order.subList(shown.size(), order.size())) {
        EncodeException.stopIfCancelled();
        try {
          next(spool.get(index), shown.get(index));
        } catch (IOException e) {
          throw failed(e);
        }
      }
    }
    // The last picture has no successor, so it is held for its full time without a fade.
    show(pending, null);
    pending = null;
    sink.finish();
  }

  private void next(BufferedImage canvas, PacingPlan.Shot shot) throws EncodeException {
    if (pending != null) {
      show(pending, canvas);
    }
    pending = new Pending(canvas, shot);
  }

  private void show(Pending shown, BufferedImage next) throws EncodeException {
    int millis = shown.shot().millis();
    // The fade is taken out of the hold. If fadeMillis gives 300 for a 1000 ms shot, the picture
    // shows alone for 700 ms, and the fade steps fill the rest.
    int fade = next == null ? 0 : Crossfade.fadeMillis(millis, plan.crossfadeMillis());
    // A fade that covers the whole hold leaves no still part, so nothing is added for the still
    // part.
    if (millis - fade > 0) {
      sink.add(shown.canvas(), millis - fade);
    }
    for (Crossfade.Step step : Crossfade.steps(fade, plan.fadeSteps())) {
      sink.add(Crossfade.blend(shown.canvas(), next, step.alpha()), step.millis());
    }
  }

  @Override
  public void close() {
    sink.close();
    if (spool != null) {
      spool.close();
    }
  }

  private static EncodeException failed(IOException e) {
    return new EncodeException(
        "encode_failed",
        "Storing pictures for the way back failed: " + e.getMessage(), e);
  }
}
