/*
 * Guards the writing of one encode result. The constructor creates the directory, checks that the
 * volume can take maxBytes plus the reserve, and deletes a stale .part sibling. A writer writes to
 * path and calls check to enforce the ceiling. Then either commit moves the part over the target,
 * or close deletes it. close after commit finds no part and has nothing to delete.
 */
package eu.mc.sync.logic.services.timelapse.render.encode;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Writes the artifact to a sibling file and replaces the target with it once the encode is done:
 * a file over its ceiling or without an end is never stored.
 */
final class OutputFile implements AutoCloseable {
  /** Free space the volume has to keep next to the ceiling of a new file. */
  static final long MIN_FREE = 256L << 20;

  private final Path target;
  private final Path part;
  private final String label;
  private final long maxBytes;

  OutputFile(Path target, String label, long maxBytes) throws EncodeException {
    this.target = target;
    // Example: out/timelapse.mp4 is written as out/timelapse.mp4.part beside it, in the same
    // directory as the target.
    this.part = target.resolveSibling(target.getFileName() + ".part");
    this.label = label;
    this.maxBytes = maxBytes;
    try {
      Files.createDirectories(part.getParent());
      requireSpace(part.getParent(), maxBytes);
      // Deletes a part left by an earlier run, so writing starts from no file.
      Files.deleteIfExists(part);
    } catch (IOException e) {
      throw new EncodeException(
          "encode_failed", "No file for the " + label + ": " + e.getMessage(), e);
    }
  }

  /** The given number of bytes must fit into the volume with {@link #MIN_FREE} to spare. */
  static void requireSpace(Path directory, long bytes) throws IOException {
    long usable = Files.getFileStore(directory).getUsableSpace();
    // Example: 300 MiB usable minus 100 MiB requested leaves 200 MiB, which is below the 256 MiB
    // reserve, so this throws.
    if (usable - bytes < MIN_FREE) {
      throw new IOException(
          "Not enough space under "
              + directory
              + ": "
              + (usable / (1L << 20))
              + " MiB free, "
              + (MIN_FREE >> 20)
              + " MiB have to stay.");
    }
  }

  Path path() {
    return part;
  }

  long maxBytes() {
    return maxBytes;
  }

  /** Fails once the written file exceeds its ceiling. */
  void check() throws EncodeException, IOException {
    // A part that has not been created yet counts as zero bytes.
    long size = Files.exists(part) ? Files.size(part) : 0;
    if (size > maxBytes) {
      throw new EncodeException(
          "too_large", "The " + label + " is too large at " + size + " bytes.");
    }
  }

  /** Moves the written file over the target, atomically where the file system allows it. */
  void commit() throws EncodeException {
    try {
      // Checks the ceiling once more before the file becomes visible under the target name.
      check();
      try {
        Files.move(
            part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      } catch (AtomicMoveNotSupportedException e) {
        // Falls back to a plain replacing move when the file system cannot move atomically.
        Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
      }
    } catch (IOException e) {
      throw new EncodeException(
          "encode_failed", "The " + label + " could not be stored: " + e.getMessage(), e);
    }
  }

  @Override
  public void close() {
    try {
      Files.deleteIfExists(part);
    } catch (IOException ignored) {
      // Cleanup is best effort.
    }
  }
}
