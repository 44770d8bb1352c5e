/*
 * Writes each shot as its own rendered PNG into a ZIP archive and adds a tab-separated manifest at
 * the end. add() renders the frame through Canvas, stores it under a numbered name, appends a
 * manifest row, then flushes so that file.check() sees the size so far. finish() writes info.txt,
 * closes the archive and commits; close() closes both the archive and the file.
 */
package eu.mc.sync.logic.services.timelapse.render.encode;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * One PNG per shot in an uncompressed archive.
 * Stored and not deflated: PNG is already compressed. Each is drawn for
 * itself, timestamp included; an info.txt rides along for anything reading
 * programmatically, and is the last entry, once every file it names exists.
 */
final class ZipSequence implements Sequence {

  /** The manifest. */
  static final String INFO = "info.txt";

  private final int width;
  private final int height;
  private final PacingPlan plan;
  private final PixelText text;
  private final OutputFile file;
  private final ZipOutputStream zip;
  /**
   * One row per entry: the file name, the shot's ISO-8601 instant, its millis, and its caption or
   * an empty field.
   */
  private final StringBuilder info =
      new StringBuilder("file\ttime\tmillis\tcaption\n");
  private int count;

  ZipSequence(OutputFile file, int width, int height, PacingPlan plan, PixelText text) throws EncodeException {
    this.width = width;
    this.height = height;
    this.plan = plan;
    this.text = text;
    this.file = file;
    try {
      zip = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(file.path())));
    } catch (IOException e) {
      // The file is closed here because no sequence exists for the caller to close.
      file.close();
      throw failed(e);
    }
  }

  @Override
  public void add(Frame frame) throws EncodeException {
    var shot = plan.require(frame.time());
    var png = Canvas.png(Canvas.of(frame, width, height, text, plan.timing(), shot.caption()));
    // Pre-incremented, so the names start at frame-001.png.
    var name = name(++count);
    write(name, png);
    info.append(name).append('\t').append(Instant.ofEpochMilli(shot.t()))
        .append('\t').append(shot.millis()).append('\t')
        .append(shot.caption() == null ? "" : shot.caption()).append('\n');
    try {
      // Flushed per entry, so the size check sees what has been written.
      zip.flush();
      file.check();
    } catch (IOException e) {
      throw failed(e);
    }
  }

  @Override
  public void finish() throws EncodeException {
    if (count == 0) {
      throw Canvas.noFrames();
    }
    // Written last, once every file it names is in the archive.
    write(INFO, info.toString().getBytes(StandardCharsets.UTF_8));
    try {
      zip.close();
    } catch (IOException e) {
      throw failed(e);
    }
    file.commit();
  }

  @Override
  public void close() {
    // Runs after finish() as well as after a failure; any error from closing the archive is
    // ignored.
    try {
      zip.close();
    } catch (IOException ignored) {
      // The output file is closed regardless.
    }
    file.close();
  }

  /** Named by position, so a sorted listing is in shot order. */
  static String name(int number) {
    // Zero-padded to three digits, so 7 gives frame-007.png.
    return String.format(Locale.ROOT, "frame-%03d.png", number);
  }

  private void write(String name, byte[] bytes) throws EncodeException {
    var crc = new CRC32();
    crc.update(bytes);
    var entry = new ZipEntry(name);
    // A STORED entry needs its size, compressed size and CRC-32 set before putNextEntry, so the
    // whole PNG is held in memory first.
    entry.setMethod(ZipEntry.STORED);
    entry.setSize(bytes.length);
    entry.setCompressedSize(bytes.length);
    entry.setCrc(crc.getValue());
    try {
      zip.putNextEntry(entry);
      zip.write(bytes);
      zip.closeEntry();
    } catch (IOException e) {
      throw failed(e);
    }
  }

  private static EncodeException failed(IOException e) {
    return new EncodeException("encode_failed", "ZIP not writable: " + e.getMessage(), e);
  }
}
