/*
 * Builds the list of classpath entries that a separately launched worker JVM starts with. resolve
 * walks each origin: an anchor loaded from a plain file or folder is used as is, and any other
 * anchor has the classes under its prefix copied into one staging jar by Staging. Staging copies
 * either from a browsable tree or, for indexed origins, from the resource index. It writes into a
 * temporary file that is moved into place only by finish. Staging remembers copied locations,
 * loaders and entry names, so a source shared by several origins is written once. After the run's
 * jar is settled, staging jars of other runs in the same directory are deleted.
 */
package eu.mc.sync.logic.services.timelapse.render.worker.host;

import com.google.gson.Gson;

import eu.mc.sync.logic.services.timelapse.render.worker.WorkerProtocol;
import eu.mc.sync.rest.util.Downloads;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.ProviderNotFoundException;
import java.nio.file.StandardCopyOption;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The classpath the worker JVM runs on.
 *
 * <p>Everything the worker needs is collected from the code sources of a few anchor classes:
 * our own classes under {@code eu/mc/sync/}, and Gson under {@code com/google/gson/}. An anchor
 * whose code source is a plain file or folder goes on the classpath as is; the classes of any
 * other anchor are copied into one staging jar.
 */
final class WorkerClasspath {

	/**
	 * One group of classes the worker needs: the class that locates them, the path prefix
	 * they live under, and whether the generated index may list them when no tree is readable.
	 */
	record Origin(Class<?> anchor, String prefix, boolean indexed) {
	}

	/** The classes the worker runs on, each forming its own origin. */
	static List<Origin> worker() {
		// Both of our anchors use the OURS prefix, so when they share one code source the second
		// is satisfied by the copied set. Gson is not indexed, so it must be reachable as a plain
		// file or as a tree.
		return List.of(
				new Origin(WorkerProtocol.class, OURS, true),
				new Origin(Downloads.class, OURS, true),
				new Origin(Gson.class, GSON, false));
	}

	/** The generated index that lists every one of our worker resources, for indexed copies. */
	static final String INDEX = "META-INF/mc-sync/worker-classes.txt";

	/**
	 * copyRoot resolves each prefix against a code source root and requires a directory there.
	 */
	static final String OURS = "eu/mc/sync/";
	static final String GSON = "com/google/gson/";

	/**
	 * Prefix and suffix form both the staging jar's name and the glob that deleteOtherStagingJars
	 * matches.
	 */
	private static final String STAGING_PREFIX = "mc-sync-";
	private static final String STAGING_SUFFIX = ".jar";

	private WorkerClasspath() {
	}

	/**
	 * The entries the worker launches with, in order: the plain files or folders the anchors
	 * already run from, and -- when any origin is not on a plain file -- one staging jar that
	 * holds the classes of all those origins.
	 *
	 * <p>The run id names the staging jar; staging jars of other runs are deleted afterwards.
	 */
	static List<Path> resolve(final List<Origin> origins, final Path stagingDir, final String run)
			throws WorkerUnavailableException {
		// Keeps launch order and drops a path reported by two anchors: both of our anchors in one
		// folder yield one entry.
		final Set<Path> entries = new LinkedHashSet<>();
		// A run id of abc gives mc-sync-abc.jar inside stagingDir.
		final Path stagingJar = stagingDir.resolve(STAGING_PREFIX + run + STAGING_SUFFIX);
		// If finish never ran, close deletes the temporary file, so a thrown
		// WorkerUnavailableException or IOException leaves no half-written jar behind.
		try (final Staging staging = new Staging(stagingJar)) {
			for (final Origin origin : origins) {
				// A plain file skips staging. Otherwise the tree copy is tried first, and the
				// index is consulted only for indexed origins. An origin that neither yields fails
				// the whole resolve.
				final Path file = plainFile(origin.anchor());
				if (file != null) {
					entries.add(file);
				} else if (!staging.copyTree(origin) && !(origin.indexed() && staging.copyIndexed(origin))) {
					throw unavailable("no readable code source for " + origin.anchor().getName(), null);
				}
			}
			// finish returns false when every origin was a plain file, so no staging jar joins the
			// entries.
			if (staging.finish()) {
				entries.add(stagingJar);
			}
		} catch (final IOException e) {
			// IOExceptions from copying or publishing, including those thrown by close, become one
			// unavailable error carrying the cause's text.
			throw unavailable("staging the worker's classes failed", e);
		}
		// Reached only after a successful resolve, because every failure throws first. The kept
		// path is spared even when no jar was published this run.
		deleteOtherStagingJars(stagingDir, stagingJar);
		return new ArrayList<>(entries);
	}

	/**
	 * The jar file (or folder) backing the anchor's code source -- only when it is a plain
	 * file. Anything else (a nested-jar URL, a JRT URL, a non-{@code file} scheme) makes the
	 * caller stage the anchor's classes instead.
	 */
	static Path plainFile(final Class<?> anchor) {
		// A null location, or a jar: or jrt: scheme, yields null and sends the caller to staging.
		final URI location = location(anchor);
		if (location == null || !"file".equalsIgnoreCase(location.getScheme())) {
			return null;
		}
		final Path path;
		try {
			// Path.of and the file checks may throw for some URIs or under a security policy. Each
			// such failure means "not plain" rather than a fatal error.
			path = Path.of(location);
			return Files.isRegularFile(path) || Files.isDirectory(path) ? path : null;
		} catch (final IllegalArgumentException | FileSystemNotFoundException | SecurityException e) {
			return null;
		}
	}

	/** The code source of a class, or null when it is unknown or hidden by policy. */
	static URI location(final Class<?> anchor) {
		try {
			// The code source and its location may each be null, and either case gives null.
			final CodeSource source = anchor.getProtectionDomain().getCodeSource();
			final URL url = source == null ? null : source.getLocation();
			// toURI throws URISyntaxException for a URL that is not a valid URI, which is also
			// mapped to null.
			return url == null ? null : url.toURI();
		} catch (final URISyntaxException | SecurityException e) {
			return null;
		}
	}

	private static WorkerUnavailableException unavailable(final String what, final Exception cause) {
		// Every classpath failure carries the same kind and flag. The cause's toString is appended
		// only when there is a cause.
		return new WorkerUnavailableException("classpath", true,
				"render worker classpath: " + what + (cause == null ? "" : ": " + cause));
	}

	/** Deletes every staging jar in the directory except the one being kept. */
	private static void deleteOtherStagingJars(final Path stagingDir, final Path keep) {
		if (!Files.isDirectory(stagingDir)) {
			return;
		}
		// Temporary files end in .jar.tmp, so they do not match this glob and are never swept
		// here.
		try (final DirectoryStream<Path> old = Files.newDirectoryStream(stagingDir, STAGING_PREFIX + "*" + STAGING_SUFFIX)) {
			for (final Path jar : old) {
				// Both paths are resolved from stagingDir, so plain equality identifies the kept
				// jar.
				if (!jar.equals(keep)) {
					try {
						Files.deleteIfExists(jar);
					} catch (final IOException ignored) {
						// a stray staging jar only costs a little disk
					}
				}
			}
		} catch (final IOException ignored) {
			// a stray staging jar only costs a little disk
		}
	}

	/**
	 * Writes one deflated jar holding the classes of every origin that could not go on the
	 * classpath as a plain file. The entry names are the classes' own relative names, so the
	 * jar is a classpath entry like any other.
	 */
	private static final class Staging implements AutoCloseable {

		/**
		 * The final destination, written only by the move in finish.
		 */
		private final Path jar;
		/**
		 * A sibling such as mc-sync-abc.jar.tmp, which receives every write before publishing.
		 */
		private final Path temporary;
		/**
		 * Every entry name already written. When two origins supply the same name, the first copy
		 * wins.
		 */
		private final Set<String> names = new HashSet<>();
		/**
		 * Holds URI and prefix pairs for tree copies and ClassLoaders for index copies, so each
		 * source is copied at most once.
		 */
		private final Set<Object> copied = new HashSet<>();
		/**
		 * Stays null until the first put and is reset to null by finish. Because it opens lazily,
		 * nothing is created on disk when nothing is staged.
		 */
		private ZipOutputStream zip;
		/**
		 * Set only after the move succeeds, so close knows the temporary file no longer needs
		 * deleting.
		 */
		private boolean finished;

		Staging(final Path jar) {
			this.jar = jar;
			this.temporary = jar.resolveSibling(jar.getFileName() + ".tmp");
		}

		/** Copies an origin's classes when they are reachable as a tree; false when they are not. */
		boolean copyTree(final Origin origin) throws IOException {
			// Unreadable sources return false instead of throwing, so resolve can fall back to the
			// index.
			final URI location = location(origin.anchor());
			if (location == null) {
				return false;
			}
			if (copied.contains(List.of(location, origin.prefix()))) {
				return true;
			}
			final boolean found;
			try {
				// A location without this anchor or prefix tree is not recorded, so another origin
				// sharing it tries again with its own anchor and prefix.
				found = copyFrom(location, origin);
			} catch (final IllegalArgumentException | FileSystemNotFoundException
					| ProviderNotFoundException | UnsupportedOperationException | SecurityException e) {
				// the code source cannot be opened as a tree
				return false;
			}
			if (found) {
				copied.add(List.of(location, origin.prefix()));
			}
			return found;
		}

		/** Opens the code source -- a jar or a folder -- and copies the origin's classes. */
		private boolean copyFrom(final URI location, final Origin origin) throws IOException {
			try {
				// This works for file: URIs and for jar: URIs whose zip file system is already
				// open. Otherwise the provider throws FileSystemNotFoundException.
				return copyRoot(Path.of(location), origin);
			} catch (final FileSystemNotFoundException e) {
				// the location's file system is not open yet: open it for this copy
				try (FileSystem opened = FileSystems.newFileSystem(location, Map.of())) {
					// The file system opened here closes on return. By then copyRoot has already
					// streamed every file into the zip.
					return copyRoot(opened.provider().getPath(location), origin);
				}
			}
		}

		private boolean copyRoot(final Path root, final Origin origin) throws IOException {
			// A regular file that is not a zip makes newFileSystem throw
			// ProviderNotFoundException, which copyTree treats as "not a tree".
			if (Files.isRegularFile(root)) {
				// a regular file is a jar: copy from inside it
				try (FileSystem inner = FileSystems.newFileSystem(root)) {
					return copyRoot(inner.getPath("/"), origin);
				}
			}
			// the root counts only when it holds the anchor class and the prefix tree
			final Path anchorFile = root.resolve(origin.anchor().getName().replace('.', '/') + ".class");
			final Path tree = root.resolve(origin.prefix());
			if (!Files.isRegularFile(anchorFile) || !Files.isDirectory(tree)) {
				return false;
			}
			// walk also visits the tree folder and its subfolders, and only regular files are
			// written. Names stay relative to root, so they keep the prefix, as in
			// eu/mc/sync/a/B.class.
			try (Stream<Path> files = Files.walk(tree)) {
				// The cast turns the stream into an Iterable so a checked IOException from put can
				// leave the loop, which a forEach lambda could not throw.
				for (final Path file : (Iterable<Path>) files::iterator) {
					if (Files.isRegularFile(file)) {
						try (InputStream in = Files.newInputStream(file)) {
							put(entryName(root, file), in);
						}
					}
				}
			}
			return true;
		}

		/** Copies every resource the anchor's loader lists in the index; false without an index. */
		boolean copyIndexed(final Origin origin) throws IOException {
			// Both of our origins normally come through one loader, so the index is read and
			// copied only once.
			final ClassLoader loader = loader(origin.anchor());
			if (copied.contains(loader)) {
				return true;
			}
			final List<String> resources = index(loader);
			// An index that is absent, or holds only blanks and comments, counts as no index.
			if (resources.isEmpty()) {
				return false;
			}
			for (final String resource : resources) {
				try (InputStream in = loader.getResourceAsStream(resource)) {
					if (in == null) {
						// A listed but missing resource is an IOException rather than false, so
						// resolve fails outright instead of trying another way.
						throw new IOException("listed in " + WorkerClasspath.INDEX
								+ " but not in the jar: " + resource);
					}
					put(resource, in);
				}
			}
			// The loader is recorded only after every listed resource has been copied.
			copied.add(loader);
			return true;
		}

		/** The loader a class is opened from, defaulted to the system loader for boot classes. */
		private static ClassLoader loader(final Class<?> anchor) {
			final ClassLoader loader = anchor.getClassLoader();
			return loader != null ? loader : ClassLoader.getSystemClassLoader();
		}

		/** The resource names the index lists, skipping blank lines and {@code #} comments. */
		private static List<String> index(final ClassLoader loader) throws IOException {
			final List<String> resources = new ArrayList<>();
			try (InputStream in = loader.getResourceAsStream(INDEX)) {
				if (in == null) {
					// A loader without the index yields an empty list, not an error.
					return resources;
				}
				final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					// Lines are trimmed first, so " a/B.class " becomes a/B.class and an indented
					// # line is still a comment.
					line = line.trim();
					if (!line.isEmpty() && !line.startsWith("#")) {
						resources.add(line);
					}
				}
			}
			return resources;
		}

		/** The class's name relative to the group root, always with '/' separators. */
		private static String entryName(final Path root, final Path file) {
			final StringBuilder name = new StringBuilder();
			// Joining the path elements with '/' avoids the platform separator. Root /out and file
			// /out/eu/mc/A.class give eu/mc/A.class.
			for (final Path part : root.relativize(file)) {
				if (!name.isEmpty()) {
					name.append('/');
				}
				String text = part.toString();
				// An element that ends in '/' is trimmed so the join never produces a doubled
				// separator.
				if (text.endsWith("/")) {
					text = text.substring(0, text.length() - 1);
				}
				name.append(text);
			}
			return name.toString();
		}

		private void put(final String name, final InputStream in) throws IOException {
			if (!names.add(name)) {
				// A duplicate is skipped without reading the stream, and the caller still closes
				// it.
				return;
			}
			if (zip == null) {
				// The staging directory is created on demand, just before the first entry.
				Files.createDirectories(jar.getParent());
				zip = new ZipOutputStream(Files.newOutputStream(temporary));
				// Favours fast staging over a smaller jar.
				zip.setLevel(Deflater.BEST_SPEED);
			}
			// Only file entries are written; the jar holds no directory entries.
			zip.putNextEntry(new ZipEntry(name));
			in.transferTo(zip);
			zip.closeEntry();
		}

		/**
		 * Publishes the staging jar, atomically where the file system allows it.
		 *
		 * @return true when a jar was published, false when nothing was staged
		 */
		boolean finish() throws IOException {
			if (zip == null) {
				return false;
			}
			// Closing writes the zip's central directory. Moving before that would publish a
			// truncated jar.
			zip.close();
			zip = null;
			try {
				// REPLACE_EXISTING covers a leftover jar with the same run id. The atomic move
				// keeps readers from ever seeing a partial jar, and the plain move is the
				// fallback.
				Files.move(temporary, jar, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (final AtomicMoveNotSupportedException e) {
				Files.move(temporary, jar, StandardCopyOption.REPLACE_EXISTING);
			}
			// If the move throws, this stays false and close deletes the temporary file.
			finished = true;
			return true;
		}

		@Override
		public void close() throws IOException {
			if (zip != null) {
				// A failed copy leaves the stream open, so it is closed first to release the file
				// before it is deleted.
				zip.close();
			}
			if (!finished) {
				// A failed copy must never leave a jar the next launch would trust.
				Files.deleteIfExists(temporary);
			}
		}
	}
}
