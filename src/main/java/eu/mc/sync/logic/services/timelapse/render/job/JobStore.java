/*
 * Lays out every render job on disk in a folder named after its key, holding its JSON record, its
 * numbered frame PNGs with empty .skip markers for skipped frames, and its encoded result. Each
 * write goes to a sibling ".tmp" file first and is then moved over the target, so a reader sees
 * either the old file or the complete new one. loadAll rebuilds the job list at startup and
 * deletes any folder it cannot read. framesOnDisk tells a resumed render where to continue, and
 * the trimming and deleting methods shrink a job once it is done, failed or cancelled.
 */
package eu.mc.sync.logic.services.timelapse.render.job;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Keeps every render job in a folder of its own under the root:
 * <pre>
 *   &lt;key&gt;/
 *     job.json            # the job's record
 *     frames/000000.png   # the rendered frames, or 000000.skip for a skipped one
 *     …
 *     result.&lt;ext&gt;       # the encoded result
 * </pre>
 * Files are written to a temp file first and then moved into place, so no half-written file
 * is ever read.
 */
public final class JobStore {

  /** The file holding a job's record. */
  private static final String JOB = "job.json";
  /** The subfolder within a job that holds the frames. */
  private static final String FRAMES = "frames";

  /** The start of the result's file name; the extension follows. */
  private static final String RESULT = "result.";

  private final File root;

  JobStore(File root) {
    this.root = root;
  }

  /** @return the folder {@code job}'s files live in, whether it exists or not */
  File folder(RenderJob job) {
    // The key is used directly as a file name, and loadAll relies on a folder's name matching its
    // record's key.
    return new File(root, job.key());
  }

  /**
   * Writes the job record.
   *
   * @throws IOException if it cannot be persisted
   */
  void save(RenderJob job) throws IOException {
    // The JSON is written as UTF-8 through write, so a crash mid-save leaves the previous record
    // in place.
    write(new File(folder(job), JOB),
        job.toJson().toString().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * {@link #save} with the thread's interrupt flag cleared during the write and restored
   * afterwards.
   *
   * @throws IOException if it cannot be persisted
   */
  void saveUninterrupted(RenderJob job) throws IOException {
    // Clears the flag so that it cannot break off the write.
    boolean requested = Thread.interrupted();
    try {
      save(job);
    } finally {
      if (requested) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Reads all jobs back. Folders whose record is missing or unreadable are deleted with
   * everything in them.
   *
   * @return every readable job
   */
  List<RenderJob> loadAll() {
    List<RenderJob> jobs = new ArrayList<>();
    // This returns null when the root is missing or is not a directory, which yields an empty list
    // rather than an error.
    File[] folders = root.listFiles(File::isDirectory);
    if (folders == null) {
      return jobs;
    }
    for (File folder : folders) {
      RenderJob job = null;
      try {
        JsonElement json = JsonParser.parseString(new String(
            Files.readAllBytes(new File(folder, JOB).toPath()), StandardCharsets.UTF_8));
        // A JSON value that is not an object, such as an array or a bare string, leaves job null,
        // and the folder is deleted below.
        job = json.isJsonObject() ? RenderJob.parse(json.getAsJsonObject()) : null;
      } catch (IOException | RuntimeException ignored) {
        // folder stays behind and gets cleaned up below
      }
      // A record that names another key than its folder is dropped as well.
      if (job != null && folder.getName().equals(job.key())) {
        jobs.add(job);
      } else {
        // This is recursive and ignores failures, so a folder that cannot be fully removed is
        // simply tried again on the next load.
        deleteTree(folder);
      }
    }
    return jobs;
  }

  /**
   * @return the file a frame is written into
   */
  File frame(RenderJob job, int frame) {
    // Locale.ROOT keeps the digits ASCII. Frame 42 becomes frames/000042.png.
    return new File(new File(folder(job), FRAMES),
        String.format(Locale.ROOT, "%06d.png", frame));
  }

  /**
   * Writes a rendered image as a PNG frame, through a temp file.
   *
   * @param image packed ARGB, row-major
   * @throws IOException if the frame cannot be written
   */
  void writeFrame(RenderJob job, int frame, int[] image, int width, int height)
      throws IOException {
    BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    // Offset 0 and scansize width read the array row after row, so it must hold at least width ×
    // height pixels.
    picture.setRGB(0, 0, width, height, image, 0, width);
    File target = frame(job, frame);
    File parent = target.getParentFile();
    if (!parent.isDirectory() && !parent.mkdirs()) {
      throw new IOException("Could not create " + parent);
    }
    // The temp file sits beside the target, as 000042.png.tmp, so the move stays within one
    // directory.
    File temp = new File(parent, target.getName() + ".tmp");
    // ImageIO.write returns false rather than throwing when no writer exists for the format.
    if (!ImageIO.write(picture, "png", temp)) {
      throw new IOException("No PNG writer");
    }
    move(temp, target);
  }

  /**
   * @return the frame as it was written
   * @throws IOException if it is missing or not readable
   */
  BufferedImage readFrame(RenderJob job, int frame) throws IOException {
    // ImageIO.read returns null when no reader recognises the file, and this turns that case into
    // an IOException too.
    BufferedImage picture = ImageIO.read(frame(job, frame));
    if (picture == null) {
      throw new IOException("Frame " + frame + " of " + job.id() + " is not readable");
    }
    return picture;
  }

  /**
   * How far the rendering got on disk.
   *
   * @return the number of consecutive frames present from the first, counting marked skips
   */
  int framesOnDisk(RenderJob job) {
    int count = 0;
    // Counting stops at the first index with neither a PNG nor a marker. With 000000.png,
    // 000001.skip, 000002.png and 000004.png the result is 3, so a gap hides any later frames.
    while (frame(job, count).isFile() || skipped(job, count).isFile()) {
      count++;
    }
    return count;
  }

  /**
   * The empty {@code .skip} file that marks frame {@code frame} of {@code job} as skipped.
   */
  private File skipped(RenderJob job, int frame) {
    return new File(new File(folder(job), FRAMES),
        String.format(Locale.ROOT, "%06d.skip", frame));
  }

  /**
   * Marks frame {@code frame} of {@code job} as skipped. {@link #latestFrame} ignores the marker.
   *
   * @throws IOException if the marker cannot be written
   */
  void markSkipped(RenderJob job, int frame) throws IOException {
    write(skipped(job, frame), new byte[0]);
  }

  /**
   * Whether {@code frame} of {@code job} is marked skipped.
   */
  boolean isSkipped(RenderJob job, int frame) {
    return skipped(job, frame).isFile();
  }

  /**
   * The newest frame of a job, picked by name: the names are zero-padded, so their order is
   * the frame order.
   *
   * @return the newest frame, or {@code null} while none is rendered yet
   */
  File latestFrame(RenderJob job) {
    // Only PNGs are listed, so .skip markers and leftover .tmp files are never picked.
    File[] frames = new File(folder(job), FRAMES).listFiles((dir, name) -> name.endsWith(".png"));
    File latest = null;
    if (frames != null) {
      for (File frame : frames) {
        // The names are compared as strings, so 000010.png beats 000009.png because both have six
        // digits.
        if (latest == null || frame.getName().compareTo(latest.getName()) > 0) {
          latest = frame;
        }
      }
    }
    return latest;
  }

  /**
   * Deletes every file in the frames folder but the newest frame.
   */
  void dropFramesButLatest(RenderJob job) {
    File[] frames = new File(folder(job), FRAMES).listFiles();
    if (frames == null) {
      return;
    }
    // When no PNG exists, keep is null and every file in the folder is deleted, markers included.
    File keep = latestFrame(job);
    for (File frame : frames) {
      // Besides the older PNGs, this also removes .skip markers and any leftover .tmp files.
      if (!frame.equals(keep)) {
        //noinspection ResultOfMethodCallIgnored
        frame.delete();
      }
    }
  }

  /**
   * The file an encoded result with the given extension goes into.
   */
  File result(RenderJob job, String extension) {
    // For extension "mp4" this gives result.mp4 in the job folder.
    return new File(folder(job), RESULT + extension);
  }

  /**
   * @return the result file of {@code job}, whatever extension it carries, or {@code null}
   */
  File result(RenderJob job) {
    File[] results = folder(job).listFiles((dir, name) -> name.startsWith(RESULT));
    // When several files start with "result.", this returns whichever one the listing gives first.
    // A missing folder and an empty match both give null.
    return results == null || results.length == 0 ? null : results[0];
  }

  /**
   * Deletes the whole job folder.
   *
   * @param job the job to remove from the store
   */
  void delete(RenderJob job) {
    deleteTree(folder(job));
  }

  /**
   * Deletes everything in the job folder but the record.
   */
  void deleteFiles(RenderJob job) {
    File[] files = folder(job).listFiles();
    if (files != null) {
      for (File file : files) {
        // Only job.json survives, so the record still describes the job while the frames folder
        // and the result go.
        if (!file.getName().equals(JOB)) {
          deleteTree(file);
        }
      }
    }
  }

  /**
   * Writes a whole file through a temp file that is then moved into place.
   *
   * @param content the raw bytes
   * @throws IOException if the directory or the file cannot be written
   */
  public static void write(File file, byte[] content) throws IOException {
    File parent = file.getParentFile();
    if (!parent.isDirectory() && !parent.mkdirs()) {
      throw new IOException("Could not create " + parent);
    }
    File temp = new File(parent, file.getName() + ".tmp");
    // This creates or overwrites the temp file. An earlier leftover .tmp with the same name is
    // simply replaced.
    Files.write(temp.toPath(), content);
    move(temp, file);
  }

  /**
   * Moves a file into place, atomically where the file system allows it.
   *
   * @param from the temp file
   * @param to   the target, replaced if it exists
   * @throws IOException if the move fails
   */
  static void move(File from, File to) throws IOException {
    try {
      Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE,
          StandardCopyOption.REPLACE_EXISTING);
    } catch (AtomicMoveNotSupportedException e) {
      // The fallback still replaces the target, but a reader might briefly see a partly moved
      // file.
      Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } finally {
      // After a successful move the source is already gone and this does nothing. After a failed
      // move it removes the temp file, and the move's exception still propagates.
      Files.deleteIfExists(from.toPath()); // gone after a move; left over after a failed one
    }
  }

  /**
   * The bytes a file or directory takes on disk.
   *
   * @param path a file or directory (a folder's size is the sum of its children)
   * @return the byte count; anything that is neither a file nor a listable folder counts as 0
   */
  static long size(File path) {
    File[] children = path.listFiles();
    if (children == null) {
      // A listing of null means a plain file, which counts its length, or a path that is missing
      // or unreadable, which counts 0.
      return path.isFile() ? path.length() : 0;
    }
    long total = 0;
    for (File child : children) {
      total += size(child);
    }
    return total;
  }

  /**
   * Removes a file or a directory and everything in it, ignoring failures.
   *
   * @param path the file or directory to remove
   */
  static void deleteTree(File path) {
    // Children are removed first, because a directory can only be deleted once it is empty.
    File[] children = path.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteTree(child);
      }
    }
    //noinspection ResultOfMethodCallIgnored
    path.delete();
  }
}
