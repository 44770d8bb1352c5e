/*
 * Stores rendered canvases on disk as png files named by the position they were stored at, and
 * reads them back by that index. put must be called in display order, because the counter alone
 * decides each file name. The directory is created when the spool is built and is shared by put,
 * get and close; close deletes every file it lists and then the directory.
 */
package eu.mc.sync.logic.services.timelapse.render.encode;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Stores the pictures of a pingpong encode as numbered png files so the way back can replay them.
 * Each stored picture is the finished canvas, exactly as the way there showed it. Closing removes
 * the files and the directory.
 */
final class FrameSpool implements AutoCloseable {
  private final Path directory;
  /**
   * Number of pictures stored so far, which is also the index the next put writes to.
   */
  private int count;

  FrameSpool(Path directory) throws IOException {
    this.directory = Files.createDirectories(directory);
  }

  /**
   * Stores the next picture. Called once per shown picture in order, so the index of a picture
   * is the position it was stored at. Fails when the volume has no room left beyond its reserve.
   */
  void put(BufferedImage image) throws IOException {
    // Asks only for the reserve, with zero extra bytes, because the size of a png is not known
    // before it is written.
    OutputFile.requireSpace(directory, 0);
    ImageIO.write(image, "png", file(count).toFile());
    // Incremented only after a successful write, so a failed write leaves its index to be reused
    // by the next put.
    count++;
  }

  /** The stored picture of a step, read again for the way back. */
  BufferedImage get(int index) throws IOException {
    BufferedImage image = ImageIO.read(file(index).toFile());
    if (image == null) {
      throw new IOException("Picture " + index + " is not readable.");
    }
    return image;
  }

  private Path file(int index) {
    return directory.resolve(index + ".png");
  }

  @Override
  public void close() {
    try (Stream<Path> files = Files.list(directory)) {
      for (Path file : files.toList()) {
        Files.deleteIfExists(file);
      }
      Files.deleteIfExists(directory);
    } catch (IOException ignored) {
      // Cleanup is best effort.
    }
  }
}
