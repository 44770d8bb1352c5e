/*
 * Lists the output kinds with their media type, file extension and whether transparency survives.
 * The wire name is the lower-case constant name, and parse compares it exactly, so an unknown
 * name, a different case or null gives an empty Optional.
 */
package eu.mc.sync.logic.services.timelapse.render.encode;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

/** Everything an encoder may be asked to produce. {@link #parse} finds a format by its wire name. */
public enum OutputFormat {
  /** An animated gif. */
  GIF("image/gif", "gif", true),
  /** H.264 video. */
  MP4("video/mp4", "mp4", false),
  /** WebM video. */
  WEBM("video/webm", "webm", true),
  /** An animated png. */
  APNG("image/apng", "png", true),
  /** A zip archive. */
  ZIP("application/zip", "zip", true),
  /** A single png. */
  SHEET("image/png", "png", false);

  private final String mediaType;
  private final String extension;
  private final boolean alpha;

  OutputFormat(String mediaType, String extension, boolean alpha) {
    this.mediaType = mediaType;
    this.extension = extension;
    this.alpha = alpha;
  }

  /** Whether the format keeps transparency. */
  public boolean alpha() {
    return alpha;
  }

  /** The name on the wire: the constant name in lower case. */
  public String wire() {
    // Locale.ROOT keeps the lower-casing the same whatever the server's default locale is.
    return name().toLowerCase(Locale.ROOT);
  }

  /** The media type of the produced file. */
  public String mediaType() {
    return mediaType;
  }

  /** The extension of the produced file. */
  public String extension() {
    return extension;
  }

  public String fileName() {
    return "timelapse." + extension;
  }

  public static Optional<OutputFormat> parse(String value) {
    return Arrays.stream(values()).filter(f -> f.wire().equals(value)).findFirst();
  }
}
