/*
 * Decides which encoder backs each video format: a located ffmpeg for MP4 and WebM, and the jcodec
 * library as an MP4 fallback when downloads are allowed. configure() builds it from the settings
 * and PATH, available() reports the formats, and mp4() and webm() each hand out a Sink for one
 * encode.
 */
package eu.mc.sync.logic.services.timelapse.render.encode;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Where video encoding comes from, for this server.
 *
 * <p>ffmpeg is what brings the VP9 encoding with it, and that is the path for
 * WebM and for transparency. Without it, the pure-Java library can write MP4,
 * but not WebM.
 */
public final class VideoSupport {

  public static final VideoSupport NONE = new VideoSupport(null, null);

  private final Ffmpeg ffmpeg;
  private final JcodecLibrary jcodec;

  VideoSupport(Ffmpeg ffmpeg, JcodecLibrary jcodec) {
    this.ffmpeg = ffmpeg;
    this.jcodec = jcodec;
  }

  public static VideoSupport configure(String ffmpegPath, int threads, boolean allowDownload, Path cacheDir) {
    // PATH is read once and passed both to locating ffmpeg and to behind().
    var path = System.getenv("PATH");
    var ffmpeg = Ffmpeg.locate(ffmpegPath, path);
    return new VideoSupport(
        ffmpeg == null ? null : ffmpeg.behind(threads, path),
        allowDownload ? new JcodecLibrary(cacheDir) : null);
  }

  public Formats available() {
    var ffmpegH264 = ffmpeg != null && ffmpeg.supports(VideoSequence.Codec.H264.encoder());
    var ffmpegVp9 = ffmpeg != null && ffmpeg.supports(VideoSequence.Codec.VP9.encoder());
    // MP4 counts as available through jcodec whenever it has no recorded failure, even before it
    // has been loaded.
    return new Formats(
        ffmpegH264 || (jcodec != null && jcodec.failure() == null),
        ffmpegVp9);
  }

  /**
   * MP4: ffmpeg with libx264 first, jcodec otherwise.
   */
  Sink mp4(OutputFile output, int width, int height) throws EncodeException {
    if (ffmpeg != null && ffmpeg.supports(VideoSequence.Codec.H264.encoder())) {
      return VideoSequence.start(ffmpeg, VideoSequence.Codec.H264, false, output, VideoSequence.BASE_TIMEOUT);
    }
    if (jcodec == null) {
      output.close();
      throw new EncodeException("format_unavailable",
          "MP4 is not available on this server (no ffmpeg with libx264, and downloads are not allowed).");
    }

    // width and height are used only on the jcodec path. A load failure closes the output and
    // reports the format as unavailable.
    try {
      return JcodecSequence.start(jcodec.load(), output, width, height);
    } catch (IOException e) {
      output.close();
      throw new EncodeException("format_unavailable",
          "MP4 is not available on this server (jcodec not loaded: " + e.getMessage() + ").", e);
    }
  }

  /**
   * WebM, through ffmpeg only; VP9 can carry alpha.
   */
  Sink webm(OutputFile output, boolean transparent) throws EncodeException {
    // ffmpeg may be null here; start() then closes the output and throws format_unavailable.
    return VideoSequence.start(ffmpeg, VideoSequence.Codec.VP9, transparent, output, VideoSequence.BASE_TIMEOUT);
  }
}
