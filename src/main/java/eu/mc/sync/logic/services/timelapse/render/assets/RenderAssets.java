/*
 * Prepares one game version's client files for the renderer. prepare() starts one background
 * thread that runs load(): load fetches the version json through the manifest, downloads and
 * checks the client jar, extracts it and writes a marker, drops the jar once a dump exists,
 * removes other version folders and mirrors mod assets. The future and the failure fields are
 * guarded by the instance monitor. Every file operation, including the public clientJar,
 * libraries, javaVersion and releaseClientFiles, holds the separate files lock. state() and
 * assets() only read volatile fields and never start work, and every entry point checks the
 * consent supplier first.
 */
package eu.mc.sync.logic.services.timelapse.render.assets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import eu.mc.sync.logic.services.general.DaemonThreads;
import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.rest.util.Downloads;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/// Downloads and extracts the Minecraft client files of one version for the renderer, but only while
/// downloading is accepted. Preparation runs once, on a background thread; every caller receives the
/// same future, and a failure is kept for [#RETRY_AFTER_MILLIS] before it is tried again.
public final class RenderAssets
{
	/// Mojang's version index, which points to the version json of every version.
	static final String MANIFEST_URL = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";
	/// How long a failed preparation stays the answer before it is tried again.
	static final long RETRY_AFTER_MILLIS = TimeUnit.MINUTES.toMillis(10);
	/// Written only after extraction fully succeeded, so a torn extraction is always redone.
	private static final String MARKER = "extracted";
	/// Upper bound for the manifest and the version json.
	private static final long MAX_JSON_BYTES = 16777216L;

	/**
	 * Checked in the constructor, then used both as the folder name and as the id looked up in the
	 * manifest.
	 */
	private final String version;
	/**
	 * Parent of every version folder; deleteOtherVersions removes every directory here except this
	 * version's.
	 */
	private final Path root;
	/**
	 * root/version, holding version.json, client.jar, libraries, the extracted tree, the marker
	 * and the dump.
	 */
	private final Path folder;
	/// The admin's consent, asked for on every call rather than once.
	private final BooleanSupplier accepted;
	private final String manifestUrl;
	private final Downloads downloads;
	/**
	 * Millisecond time source, compared against failedAt to decide whether the retry window has
	 * passed.
	 */
	private final LongSupplier clock;
	/**
	 * Passed unchanged to ModExtraction.sync; null when built through the constructor without a
	 * mods folder.
	 */
	private final Path mods;
	/// One lock for every file the preparation touches: extraction, download, mod mirroring and
	/// disposal never interleave.
	private final Object files = new Object();
	/**
	 * Bytes of the client jar received so far, set by the download callback and read by state()
	 * from other threads.
	 */
	private final AtomicLong downloaded = new AtomicLong();

	/**
	 * The current preparation's future, read and replaced only under the instance monitor; null
	 * until the first prepare().
	 */
	private CompletableFuture<Assets> preparing;
	/**
	 * Set once load() succeeds and never cleared afterwards, so state() reports ready from then on
	 * while consent holds.
	 */
	private volatile FileAssets ready;
	/**
	 * Message of the last failed preparation; prepare() clears it when it starts a new one.
	 */
	private volatile String failure;
	/**
	 * Written in complete and read in prepare, both under the instance monitor, which is why it
	 * needs no volatile.
	 */
	private long failedAt;
	/**
	 * Expected size of the client jar; it stays zero until fetchClientJar sets it, and state()
	 * then reports 0 progress instead of dividing by zero.
	 */
	private volatile long total;

	/// The production preparation: files under the timelapse folder's `assets`, fetched through the
	/// manifest at `manifestUrl` (Mojang's when it is null or blank), with mods read from the
	/// server's `mods` folder.
	public RenderAssets(File timelapseFolder, String version, BooleanSupplier accepted, String manifestUrl)
	{
		// The mods folder is resolved against the process's working directory.
		this(timelapseFolder.toPath().resolve("assets"), version, accepted, manifest(manifestUrl), new Downloads(hosts(manifest(manifestUrl)), 3, 2000L, Thread::sleep), System::currentTimeMillis, Path.of("mods").toAbsolutePath());
	}

	/// Everything injectable, without a mods folder.
	RenderAssets(Path root, String version, BooleanSupplier accepted, String manifestUrl, Downloads downloads, LongSupplier clock)
	{
		this(root, version, accepted, manifestUrl, downloads, clock, null);
	}

	RenderAssets(Path root, String version, BooleanSupplier accepted, String manifestUrl, Downloads downloads, LongSupplier clock, Path mods)
	{
		// A version becomes a path segment, so its alphabet is closed and it may not start with a dot.
		if(version.isEmpty() || ! version.matches("[A-Za-z0-9._+-]+") || version.startsWith("."))
			throw new IllegalArgumentException("not a version: " + version);
		this.root = root;
		this.version = version;
		this.folder = root.resolve(version);
		this.accepted = accepted;
		this.manifestUrl = manifestUrl;
		this.downloads = downloads;
		this.clock = clock;
		this.mods = mods;
	}

	/// The manifest address to use: Mojang's when none is set.
	private static String manifest(String manifestUrl)
	{
		return manifestUrl == null || manifestUrl.isBlank() ? MANIFEST_URL : manifestUrl.trim();
	}

	/// Mojang's hosts and the manifest's own: the version json and the files it names may come from
	/// there too, over plain HTTP only when that host is loopback (see Downloads).
	private static Set<String> hosts(String manifestUrl)
	{
		var hosts = new HashSet<>(Downloads.MOJANG);
		try
		{
			var host = new URI(manifestUrl).getHost();
			if(host != null)
				hosts.add(host);
		}
		catch(URISyntaxException e)
		{
			// No host to add: fetching the manifest then fails and the state reports why.
		}
		return hosts;
	}

	/// The resolved version this instance renders.
	public String version()
	{
		return version;
	}

	/// The current state; it never starts anything on its own.
	public AssetsState state()
	{
		// Consent is checked first, so a withdrawn acceptance reports disabled even when files are
		// ready or a failure is pending.
		if(! accepted.getAsBoolean())
			return AssetsState.disabled(version);
		if(ready != null)
			return AssetsState.ready(version);
		var reason = failure;
		if(reason != null)
			return AssetsState.failed(version, reason);
		var size = total;
		// Example: total 1000 and downloaded 250 give 0.25.
		return AssetsState.downloading(version, size <= 0 ? 0 : (double) downloaded.get() / size);
	}

	/// The assets, but only once they were actually obtained and downloading is still accepted.
	public Optional<Assets> assets()
	{
		var assets = ready;
		return assets != null && accepted.getAsBoolean() ? Optional.of(assets) : Optional.empty();
	}

	/// Starts preparing on first asking, or again once a failure is older than
	/// [#RETRY_AFTER_MILLIS], and returns that preparation's future. Without the acceptance it
	/// refuses before anything else.
	public CompletableFuture<Assets> prepare()
	{
		// Refused without touching the shared state, so no thread starts and no failure is
		// recorded.
		if(! accepted.getAsBoolean())
			return CompletableFuture.failedFuture(new IOException("timelapse.render.acceptDownload is not true"));
		synchronized(this)
		{
			// Example: a failure at time 1000 counts as again once the clock reads 1000 +
			// RETRY_AFTER_MILLIS; one millisecond earlier, the failed future is returned
			// unchanged. A success leaves failure null, so a finished preparation is never
			// restarted.
			var again = failure != null && clock.getAsLong() - failedAt >= RETRY_AFTER_MILLIS;
			if(preparing != null && ! again)
				return preparing;

			// The new future is stored and failure is cleared while the monitor is held, so a
			// concurrent caller sees this future instead of starting another.
			var result = new CompletableFuture<Assets>();
			preparing = result;
			failure = null;
			// load runs off the caller's thread, so prepare returns at once with the pending
			// future.
			DaemonThreads.factory("timelapse-assets").lowPriority().newThread(() -> complete(result)).start();
			return result;
		}
	}

	private void complete(CompletableFuture<Assets> result)
	{
		try
		{
			var assets = load();
			// ready is set before the future completes, so anything chained on the future already
			// finds assets() non-empty while consent holds.
			ready = assets;
			result.complete(assets);
		}
		catch(Throwable e)
		{
			// `preparing` keeps the failed future until the window elapses: the failure is an
			// answer, not a condition to poll for, and the window is what spaces the retries.
			synchronized(this)
			{
				// An exception without a message is reported by its simple class name, so a bare
				// NullPointerException becomes "NullPointerException".
				failure = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
				failedAt = clock.getAsLong();
			}
			result.completeExceptionally(e);
			// Errors such as OutOfMemoryError are rethrown only after the future has failed, so
			// waiters are released first.
			if(e instanceof VirtualMachineError error)
				throw error;
		}
	}

	/// Everything the preparation does, synchronously. Marker-guarded, so download and extraction
	/// happen once per version and later calls only resolve the files.
	FileAssets load() throws IOException
	{
		synchronized(files)
		{
			// A missing marker means no extraction finished in this folder, whether it never
			// started or was cut off.
			if(! Files.isRegularFile(folder.resolve(MARKER)))
			{
				// Also fetches version.json when it is absent, and sets the progress fields that
				// state() reads.
				var jar = fetchClientJar();
				// Extraction seeds `assets`, and only the marker proves it finished; a torn tree
				// without one would otherwise be served as the whole game's assets.
				deleteTree(folder.resolve("assets"));
				deleteTree(folder.resolve("data"));
				ClientExtraction.extract(jar, folder);
				// Written last. The content is the version and a newline, but only the file's
				// existence is ever checked.
				Files.writeString(folder.resolve(MARKER), version + "\n", StandardCharsets.UTF_8);
			}
			// Only an existing dump shows the client jar is no longer needed.
			if(Files.isRegularFile(dumpFile()))
				releaseClientFiles();
			// Runs on every load, not only after an extraction, so switching versions removes the
			// previous version's whole folder.
			deleteOtherVersions();
			// Best effort: missing mod assets must not fail a render of the vanilla game.
			try
			{
				ModExtraction.sync(mods, folder.resolve("mods"));
			}
			catch(IOException ignored)
			{
			}

			return new FileAssets(version, folder);
		}
	}

	/// The downloaded client jar itself, for the block-state dump.
	public Path clientJar() throws IOException
	{
		requireAccepted();
		synchronized(files)
		{
			// Same fetch as during preparation: an intact jar is reused, and a released one is
			// downloaded again.
			return fetchClientJar();
		}
	}

	/// The libraries the version json lists for this platform, downloaded into the version folder
	/// wherever a file is missing or does not match.
	public List<Path> libraries() throws IOException
	{
		requireAccepted();
		synchronized(files)
		{
			var versionFiles = versionFiles();
			var libraries = folder.resolve("libraries");
			var paths = new ArrayList<Path>();
			for(var library : versionFiles.libraries())
			{
				var file = libraries.resolve(library.path());
				var expected = Downloads.Expected.sha1(library.sha1(), library.size());
				// Each library is checked by sha1 and size. Only missing or mismatched ones are
				// downloaded, with no progress callback, so state() progress covers the client jar
				// alone.
				if(! Downloads.matches(file.toFile(), expected))
					downloads.download(library.url(), file.toFile(), expected, null);
				paths.add(file);
			}
			// Unmodifiable, in the order the version json lists the libraries.
			return List.copyOf(paths);
		}
	}

	/// The Java major version the version json declares, or 21 for a json without the field.
	public int javaVersion() throws IOException
	{
		requireAccepted();
		synchronized(files)
		{
			// Called for its side effect: it fetches and stores version.json when absent, so the
			// read below finds the file.
			versionFiles();
			var java = object(Files.readAllBytes(folder.resolve("version.json")), "version json").get("javaVersion");
			// Example: {"javaVersion":{"majorVersion":17}} yields 17; a missing field, a
			// non-object value or an object without majorVersion yields 21.
			return java == null || ! java.isJsonObject() || ! java.getAsJsonObject().has("majorVersion") ? 21 : java.getAsJsonObject().get("majorVersion").getAsInt();
		}
	}

	/// Where the dump stage writes its result — and the proof the client jar is spent.
	public Path dumpFile()
	{
		return folder.resolve("dump.json");
	}

	/// Deletes the client jar and every library, keeping the extracted tree and the marker.
	public void releaseClientFiles() throws IOException
	{
		synchronized(files)
		{
			// The extracted tree, marker, version.json and dump stay, so later loads skip
			// extraction; clientJar and libraries download again when asked.
			Files.deleteIfExists(folder.resolve("client.jar"));
			deleteTree(folder.resolve("libraries"));
		}
	}

	private Path fetchClientJar() throws IOException
	{
		var client = versionFiles().client();
		var jar = folder.resolve("client.jar");
		// Set before the intact check so that state() has a denominator on both paths.
		total = client.size();
		var expected = Downloads.Expected.sha1(client.sha1(), client.size());
		// An intact jar from an earlier attempt is not downloaded again.
		if(Downloads.matches(jar.toFile(), expected))
		{
			// An intact jar reports full progress at once.
			downloaded.set(client.size());
			return jar;
		}

		// Reset before downloading so that a retry shows progress from zero; the callback then
		// sets the running byte count.
		downloaded.set(0L);
		downloads.download(client.url(), jar.toFile(), expected, downloaded::set);
		return jar;
	}

	private VersionFiles versionFiles() throws IOException
	{
		var file = folder.resolve("version.json");
		// The version json is kept on disk, so the manifest is consulted only while that file is
		// missing.
		if(! Files.isRegularFile(file))
		{
			// The manifest is fetched with no expected hash; the entry's sha1 is then passed when
			// fetching the version json.
			var manifest = object(downloads.fetch(manifestUrl, MAX_JSON_BYTES, null), "version manifest");
			var entry = VersionFiles.ManifestEntry.find(manifest, version);
			var bytes = downloads.fetch(entry.url(), MAX_JSON_BYTES, entry.sha1());
			// Checked as json before it is stored, and stored through a part file so it is never torn.
			object(bytes, "version json");
			Files.createDirectories(folder);
			var part = folder.resolve("version.json.part");
			Files.write(part, bytes);
			// The atomic rename means readers see either no version.json or a complete one.
			Files.move(part, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		}
		// Unset system properties become empty strings, which launcherOs maps to linux.
		return VersionFiles.parse(object(Files.readAllBytes(file), "version json"), System.getProperty("os.name", ""), System.getProperty("os.arch", ""));
	}

	private void requireAccepted() throws IOException
	{
		if(! accepted.getAsBoolean())
			throw new IOException("timelapse.render.acceptDownload is not true");
	}

	private void deleteOtherVersions() throws IOException
	{
		if(! Files.isDirectory(root))
			return;
		// Only directories are listed, so plain files directly under root are kept.
		try(var others = Files.newDirectoryStream(root, Files::isDirectory))
		{
			for(var other : others)
				if(! other.getFileName().toString().equals(version))
					deleteTree(other);
		}
	}

	private static JsonObject object(byte[] bytes, String what) throws IOException
	{
		try
		{
			// Decoded as UTF-8. Valid json that is not an object, such as an array or a primitive,
			// falls through to the second throw.
			var parsed = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
			if(parsed.isJsonObject())
				return parsed.getAsJsonObject();
		}
		catch(JsonParseException e)
		{
			throw new IOException("unreadable " + what, e);
		}
		throw new IOException("unreadable " + what);
	}

	/// Deletes a tree children first; I/O failures the walk reports unchecked are rethrown as the
	/// checked original.
	static void deleteTree(Path folder) throws IOException
	{
		if(! Files.exists(folder))
			return;
		try(var entries = Files.walk(folder))
		{
			// Reverse lexical order puts every child before its parent, so each directory is
			// already empty when it is deleted.
			for(var entry : (Iterable<Path>) entries.sorted(Comparator.reverseOrder())::iterator)
				Files.delete(entry);
		}
		catch(UncheckedIOException e)
		{
			// The walk's unchecked wrapper is removed, so callers see only IOException.
			throw e.getCause();
		}
	}
}
