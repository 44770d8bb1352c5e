/*
 * Drives jcodec's MOV sink with H.264 video entirely through reflection, because jcodec's classes
 * come from a separate loader. start resolves every class, method, constructor and constant once.
 * It then opens the output channel, initialises the sink and allocates one RGB and one YUV picture
 * of the video size. add reuses all of these for every frame: it copies pixels into the RGB plane,
 * transforms them into the sink's color space, and writes a key frame timed by a running
 * millisecond clock. finish completes the stream and commits the output file, while close discards
 * it. Every jcodec failure is wrapped into an EncodeException with code encode_failed.
 */
package eu.mc.sync.logic.services.timelapse.render.encode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

/**
 * Encodes a sequence into an H.264 video with jcodec. The jcodec classes are not on the server
 * classpath: {@link #start} loads them through the given loader, and every call talks to the
 * instances reflectively.
 */
final class JcodecSequence implements Sink {
  private final OutputFile output;
  /**
   * The writable channel jcodec writes into; finish closes it on success, and close or start's
   * failure path closes it otherwise.
   */
  private final AutoCloseable channel;
  private final Object sink;
  private final Object transform;
  /**
   * RGB picture reused for every frame; add writes pixel data into rgbPlane, which start took from
   * this picture's plane 0.
   */
  private final Object rgb;
  /**
   * Target of the color transform, in the sink's input color space, reused for every frame.
   */
  private final Object yuv;
  private final byte[] rgbPlane;
  private final int width;
  private final int height;
  private final Members members;
  /**
   * Timestamp of the next frame in milliseconds, which is the sum of the durations of all frames
   * written before it.
   */
  private long clockMillis;
  /**
   * Frames written so far; it becomes the packet's frame number and lets finish refuse an empty
   * video.
   */
  private int frames;

  /**
   * Every member the sequence uses per frame, looked up once when the sequence starts, so a
   * missing one fails the start instead of a frame.
   */
  private record Members(
      Method outputVideoFrame,
      Method finish,
      Method transform,
      Method createPacket,
      Object keyFrame,
      Constructor<?> loanerPicture,
      Constructor<?> videoFrame) {}

  private JcodecSequence(
      OutputFile output,
      AutoCloseable channel,
      Object sink,
      Object transform,
      Object rgb,
      Object yuv,
      byte[] rgbPlane,
      int width,
      int height,
      Members members) {
    this.output = output;
    this.channel = channel;
    this.sink = sink;
    this.transform = transform;
    this.rgb = rgb;
    this.yuv = yuv;
    this.rgbPlane = rgbPlane;
    this.width = width;
    this.height = height;
    this.members = members;
  }

  /**
   * Opens the sink stream and reserves the pictures the encode converts through: size and
   * dimensions are fixed for a sequence, so they are reused for every frame.
   */
  static JcodecSequence start(ClassLoader jcodec, OutputFile output, int width, int height)
      throws EncodeException {
    // Declared outside the try so the catch can close a channel that was opened before a later
    // step failed.
    AutoCloseable channel = null;
    try {
      Class<?> nio = jcodec.loadClass("org.jcodec.common.io.NIOUtils");
      Class<?> seekable = jcodec.loadClass("org.jcodec.common.io.SeekableByteChannel");
      Class<?> format = jcodec.loadClass("org.jcodec.common.Format");
      Class<?> codec = jcodec.loadClass("org.jcodec.common.Codec");
      Class<?> sinkImpl = jcodec.loadClass("org.jcodec.api.transcode.SinkImpl");
      Class<?> colorSpace = jcodec.loadClass("org.jcodec.common.model.ColorSpace");
      Class<?> picture = jcodec.loadClass("org.jcodec.common.model.Picture");
      Class<?> transformType = jcodec.loadClass("org.jcodec.scale.Transform");
      Class<?> packet = jcodec.loadClass("org.jcodec.common.model.Packet");
      Class<?> frameType = jcodec.loadClass("org.jcodec.common.model.Packet$FrameType");
      Class<?> tapeTimecode = jcodec.loadClass("org.jcodec.common.model.TapeTimecode");
      Class<?> loaner = jcodec.loadClass("org.jcodec.api.transcode.PixelStore$LoanerPicture");
      Class<?> videoFrame = jcodec.loadClass("org.jcodec.api.transcode.VideoFrameWithPacket");

      channel = (AutoCloseable) nio.getMethod("writableChannel", File.class)
          .invoke(null, output.path().toFile());
      // The second codec argument is null, so only the H.264 codec is given to the sink.
      Object sink = sinkImpl.getMethod("createWithStream", seekable, format, codec, codec)
          .invoke(null, channel, format.getField("MOV").get(null),
              codec.getField("H264").get(null), null);
      sinkImpl.getMethod("init").invoke(sink);

      // The sink decides its input color space, and the transform is chosen to convert RGB into
      // that space.
      Object input = sinkImpl.getMethod("getInputColor").invoke(sink);
      Object rgbSpace = colorSpace.getField("RGB").get(null);
      Object transform = jcodec.loadClass("org.jcodec.scale.ColorUtil")
          .getMethod("getTransform", colorSpace, colorSpace).invoke(null, rgbSpace, input);
      Method create = picture.getMethod("create", int.class, int.class, colorSpace);
      Object rgb = create.invoke(null, width, height, rgbSpace);
      Object yuv = create.invoke(null, width, height, input);
      // Plane 0 of the RGB picture takes interleaved samples, three bytes per pixel, as add fills
      // it.
      byte[] plane = (byte[]) picture.getMethod("getPlaneData", int.class).invoke(rgb, 0);
      Members members = new Members(
          sinkImpl.getMethod("outputVideoFrame", videoFrame),
          sinkImpl.getMethod("finish"),
          transformType.getMethod("transform", picture, picture),
          packet.getMethod("createPacket", ByteBuffer.class, long.class, int.class, long.class,
              long.class, frameType, tapeTimecode),
          frameType.getField("KEY").get(null),
          loaner.getConstructor(picture, int.class),
          videoFrame.getConstructor(packet, loaner));
      return new JcodecSequence(output, channel, sink, transform, rgb, yuv, plane, width, height,
          members);
    } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
      // Closes the channel if it was opened and deletes the .part file before the error
      // propagates.
      closeQuietly(channel);
      output.close();
      throw failed(e);
    }
  }

  /**
   * Converts one picture into the encoder's color space and writes it as a key frame lasting the
   * given milliseconds. jcodec's RGB samples are signed, hence the offset of 128.
   */
  @Override
  public void add(BufferedImage image, int millis) throws EncodeException {
    // Checks for cancellation before any work, so a cancelled encode stops between frames.
    EncodeException.stopIfCancelled();
    // The RGB and YUV pictures were sized at start, so an image of any other size cannot be
    // converted.
    if (image.getWidth() != width || image.getHeight() != height) {
      throw new IllegalArgumentException("All pictures of a video are the same size: " + width + "×"
          + height + ", not " + image.getWidth() + "×" + image.getHeight() + ".");
    }
    // Reads every pixel as packed ARGB, row by row; the loop below keeps only red, green and blue,
    // so alpha is dropped.
    int[] argb = image.getRGB(0, 0, width, height, null, 0, width);
    int at = 0;
    for (int rgb : argb) {
      // Shifts 0..255 into the signed byte range: red 255 becomes 127, and red 0 becomes -128.
      rgbPlane[at++] = (byte) (((rgb >> 16) & 0xFF) - 128);
      rgbPlane[at++] = (byte) (((rgb >> 8) & 0xFF) - 128);
      rgbPlane[at++] = (byte) ((rgb & 0xFF) - 128);
    }
    try {
      members.transform().invoke(transform, rgb, yuv);
      // The packet carries no data. Its timestamp is clockMillis and its duration is millis, on a
      // timescale of 1000, so one tick is one millisecond. Every frame is marked as a key frame.
      Object packet = members.createPacket().invoke(null, null, clockMillis, 1000,
          (long) millis, (long) frames, members.keyFrame(), null);
      Object picture = members.loanerPicture().newInstance(yuv, 1);
      Object frame = members.videoFrame().newInstance(packet, picture);
      members.outputVideoFrame().invoke(sink, frame);
      // Compares the .part file with its ceiling after each frame, so an oversized video stops
      // early instead of at commit.
      output.check();
    } catch (ReflectiveOperationException | RuntimeException | IOException e) {
      throw failed(e);
    }
    // The clock and the count advance only after a successful write. For example, frames of 40, 40
    // and 100 ms get timestamps 0, 40 and 80.
    clockMillis += millis;
    frames++;
  }

  /** Finishes the stream, closes the channel and stores the file. */
  @Override
  public void finish() throws EncodeException {
    // A video without frames is refused before jcodec is asked to finish the stream.
    if (frames == 0) {
      throw Canvas.noFrames();
    }
    try {
      // The sink is finished before the channel closes, so everything finish writes reaches the
      // file.
      members.finish().invoke(sink);
      channel.close();
    } catch (Exception e) {
      throw failed(e);
    }
    // Kept outside the try because commit already throws EncodeException, checking the size again
    // before moving the file in place.
    output.commit();
  }

  @Override
  public void close() {
    closeQuietly(channel);
    output.close();
  }

  private static void closeQuietly(AutoCloseable channel) {
    if (channel != null) {
      try {
        channel.close();
      } catch (Exception ignored) {
        // The output gets deleted right after this.
      }
    }
  }

  private static EncodeException failed(Throwable e) {
    // Reflective calls wrap jcodec's own exception in InvocationTargetException; unwrapping it
    // makes the message and the cause show the real error.
    Throwable cause = e instanceof InvocationTargetException target && target.getCause() != null
        ? target.getCause()
        : e;
    return new EncodeException("encode_failed", "jcodec failed: " + cause, cause);
  }
}
