/*
 * Supplies a separate class loader for the jcodec jar. fetch reuses a cached jar whose digest
 * matches the pinned one, and otherwise downloads it again from the listed repositories. load
 * wraps the jar in a URLClassLoader whose parent is the platform loader. load is synchronized and
 * remembers both outcomes: the first success is returned on every later call, and the first
 * failure's message is thrown again without another download.
 */
package eu.mc.sync.logic.services.timelapse.render.encode;

import eu.mc.sync.rest.util.Downloads;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Provides jcodec's classes: the jar is fetched from Maven Central once, pinned by the sha-256
 * here, cached, and loaded through its own class loader whose parent is the JDK's platform
 * loader, so nothing else the server carries is visible from inside it.
 */
final class JcodecLibrary {
  /**
   * Repository path of the jar and its pinned SHA-256 digest; the path is appended to each
   * repository base to form a download address.
   */
  static final Artifact JCODEC =
      new Artifact(
          "org/jcodec/jcodec/0.2.5/jcodec-0.2.5.jar",
          "890329dad124e8b739c1d6602a59a53c8a474daddff265c2561e21c498496c81");
  /** The repositories the jar is fetched from. */
  static final String[] MAVEN = {
    "https://repo1.maven.org/maven2/",
    "https://maven-central.storage-download.googleapis.com/maven2/"
  };

  /** Upper bound for the size of the downloaded jar. */
  private static final long MAX_DOWNLOAD = 8L * 1024 * 1024;

  private final Path cache;
  private final String[] repositories;

  /**
   * The loader from the first successful load, returned as is on every later call.
   */
  private ClassLoader loaded;
  /** Why loading failed once; later loads fail with the same message instead of retrying. */
  private String failure;

  record Artifact(String path, String sha256) {
    String fileName() {
      // The text after the last slash, here jcodec-0.2.5.jar, is the file name in the cache.
      return path.substring(path.lastIndexOf('/') + 1);
    }
  }

  JcodecLibrary(Path cache) {
    this(cache, MAVEN);
  }

  JcodecLibrary(Path cache, String[] repositories) {
    this.cache = cache;
    this.repositories = repositories;
  }

  /** Why the last load failed, or null. */
  synchronized String failure() {
    return failure;
  }

  /**
   * The loader for jcodec's classes: the cached jar, fetched and verified on first call. The
   * parent is the platform loader, so jcodec sees nothing of the server.
   */
  synchronized ClassLoader load() throws IOException {
    if (loaded != null) {
      return loaded;
    }
    if (failure != null) {
      throw new IOException(failure);
    }
    try {
      Path jar = fetch(cache, JCODEC, repositories, MAX_DOWNLOAD);
      // Because the parent is the platform loader, application classes stay invisible to jcodec,
      // while JDK classes are still reached through delegation.
      loaded =
          new URLClassLoader(
              "mc-sync-jcodec",
              new URL[] {jar.toUri().toURL()},
              ClassLoader.getPlatformClassLoader());
      return loaded;
    } catch (IOException e) {
      // Only the message is kept, so later calls throw a new IOException that carries no cause.
      failure = e.getMessage();
      throw e;
    }
  }

  /**
   * Downloads the artifact once: a cached file whose digest matches is reused, any other gets
   * downloaded again.
   */
  static Path fetch(Path cache, Artifact artifact, String[] repositories, long maxBytes)
      throws IOException {
    File file = cache.resolve(artifact.fileName()).toFile();
    Downloads.Expected expected = Downloads.Expected.sha256(artifact.sha256(), maxBytes);
    // Downloads only when Downloads.matches rejects the cached file against the expected digest
    // and size bound.
    if (!Downloads.matches(file, expected)) {
      new Downloads(Downloads.MAVEN_CENTRAL)
          .download(
              Arrays.stream(repositories).map(repository -> repository + artifact.path()).toList(),
              file,
              expected,
              null);
    }
    return file.toPath();
  }
}
