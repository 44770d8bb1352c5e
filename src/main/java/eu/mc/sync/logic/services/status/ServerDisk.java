/*
 * Reports the total and free bytes of the server's volume, plus a size measurement of the server
 * folder that is refreshed in the background and split into worlds, backups and other folder
 * groups. start stores the settings in volatile statics and gets a shared timer lease. The lease's
 * task hands walkNow to a one-thread executor. walkNow calls measure, which walks the folder with
 * a Walker (a file visitor keeping a stack of Frames), then walks any worlds found outside it, and
 * publishes the result in latest. applyTo reads the volume numbers on every call and attaches
 * latest, so a sample never waits for a walk. stop releases the lease and the executor, and a
 * later start rebuilds both.
 */
package eu.mc.sync.logic.services.status;

import eu.mc.sync.config.McSyncPaths;
import eu.mc.sync.logic.services.general.DaemonThreads;
import eu.mc.sync.logic.services.general.SharedTimer;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Free and total bytes of the volume the server runs on, plus a periodic measurement of the
 * server folder's own size.
 *
 * <p>
 * The volume numbers are read right where the sample is built, as a single set of values.
 * The folder size comes from a background walk whose newest result is reused.
 */
public final class ServerDisk
{
	/**
	 * Volume-wide disk numbers.
	 */
	static final class Volume
	{
		/** Total capacity, bytes — or {@code -1} when unavailable. */
		final long total;

		/** Free capacity, bytes — or {@code -1} when unavailable. */
		final long free;

		Volume(final long total, final long free)
		{
			this.total = total;
			this.free = free;
		}
	}

	/**
	 * The server folder's own size — what it actually occupies, not what the volume has left.
	 */
	static final class Folder
	{
		/** Whole server folder, bytes. */
		final long total;

		/** The worlds on the server's drive, bytes; {@code -1} when no world was seen. */
		final long worlds;

		/** The backup folders alone, bytes; {@code -1} when there are none. */
		final long backups;

		/**
		 * {@code true} when the measurement was cut short by a time or entry budget — the numbers
		 * then reflect how far the walk had got, not the folder as a whole.
		 */
		final boolean partial;

		/** When the measurement finished, as a {@link System#nanoTime} value. */
		final long measuredAtNanos;

		/** The breakdown by worlds and folders as a JSON object. */
		final String detail;

		/**
		 * Only measure builds this, and it takes measuredAtNanos after the walk has ended; start
		 * later subtracts that value from nanoTime to work out how much of the interval is left.
		 */
		Folder(final long total, final long worlds, final long backups,
				final boolean partial, final long measuredAtNanos, final String detail)
		{
			this.total = total;
			this.worlds = worlds;
			this.backups = backups;
			this.partial = partial;
			this.measuredAtNanos = measuredAtNanos;
			this.detail = detail;
		}
	}

	/** The spot the measurement runs on — by default the current directory, the server folder. */
	private static volatile File root = new File(".");

	/** Asks for the current main world before each measurement — it may change during runtime. */
	private static volatile Supplier<File> mainWorld;

	/**
	 * Asks for the world container before each measurement: its direct subfolders with a
	 * {@code level.dat} outside the server folder are walked as outside worlds.
	 */
	private static volatile Supplier<File> worldContainer;

	/** The module's own data folder, measured as its own breakdown group. */
	private static volatile File ownData;

	/** The newest completed measurement — {@code null} until the first walk has finished. */
	private static volatile Folder latest;

	/** Whether the walk may run at all; asked on every pass, {@code null} means always. */
	private static volatile BooleanSupplier enabled;

	/** Repetition of the walk; created in {@link #start} and dismantled in {@link #stop}. */
	private static SharedTimer.Lease scanner;

	/** The one thread the walks run on — never two at once. */
	private static ThreadPoolExecutor walker;

	/**
	 * After how much idle time the walking thread gives up.
	 */
	static final long WALKER_IDLE_SECONDS = 10L;

	/** Delay before the first walk and interval between walks. */
	static final long FIRST_DELAY_SECONDS = 180L;
	/**
	 * 45 minutes is both the period between scheduled walks (2700 seconds) and the age after which
	 * a kept measurement no longer postpones the first walk in start.
	 */
	static final long INTERVAL_MINUTES = 45L;

	/**
	 * At most this many children of a world container are looked at.
	 */
	static final int MAX_CONTAINER_ENTRIES = 1000;

	/** The walk stops after this much time — the rest stays unknown instead of slowing the server. */
	static final long TIME_LIMIT_MILLIS = 60_000L;

	/** …and after this many entries. */
	static final long ENTRY_LIMIT = 2_000_000L;
	/**
	 * All state is static; the class has no instances.
	 */
	private ServerDisk()
	{
	}

	/**
	 * Adds the disk numbers of the server volume and the latest folder measurement.
	 */
	static PerformanceSample applyTo(final PerformanceSample base)
	{
		// A RuntimeException from reading or from the sample's setters is swallowed and base is
		// still returned, possibly without the folder numbers.
		try
		{
			// Read from the current root on every call and never cached; a failure comes back as
			// the -1/-1 pair rather than as an exception.
			final ServerDisk.Volume volume = volume(root);

			base.disk(volume.total, volume.free);
			// latest is read once into a local, so every figure below comes from the same Folder
			// even if a walk publishes a new one meanwhile.
			final ServerDisk.Folder folder = latest;

			// No folder numbers until the first walk has finished, which is at least
			// FIRST_DELAY_SECONDS after start.
			if (folder != null)
			{
				base.serverFolder(folder.total, folder.worlds, folder.backups, folder.partial);
				base.serverFolderDetail(folder.detail);
			}
		}
		catch (final RuntimeException ex)
		{
			// the sample goes out without disk numbers
		}

		return base;
	}

	/**
	 * Reads the volume of the given folder.
	 */
	static Volume volume(final File directory)
	{
		try
		{
			// A null directory falls back to the current directory.
			final File folder = directory == null ? new File(".") : directory.getAbsoluteFile();
			// For a path that does not exist, both File calls return 0, so a missing folder ends
			// up in the total <= 0 check below.
			final long total = folder.getTotalSpace();
			final long free = folder.getUsableSpace();

			// Examples: total 0 (missing path) gives -1/-1, and so does free 600 with total 500;
			// only 0 <= free <= total with total > 0 is reported.
			if (total <= 0L || free < 0L || free > total)
			{
				// doubtful numbers count as failed, not as a verdict
				return new Volume(-1L, -1L);
			}

			return new Volume(total, free);
		}
		catch (final RuntimeException ex)
		{
			return new Volume(-1L, -1L);
		}
	}

	/**
	 * Starts the repetitive walk.
	 *
	 * @param serverFolder the spot to measure; {@code null} means the current directory.
	 * @param mainWorld source for the main world.
	 * @param worldContainer source for the world container — {@code null} when there is none.
	 * @param ownDataFolder the module's own data folder — {@code null} or a shared-config
	 *            folder gets no group of its own.
	 * @param whenEnabled queried on every pass; {@code false} means "do not walk now".
	 */
	public static synchronized void start(final File serverFolder, final Supplier<File> mainWorld,
			final Supplier<File> worldContainer, final File ownDataFolder, final BooleanSupplier whenEnabled)
	{
		root = serverFolder == null ? new File(".") : serverFolder;
		ServerDisk.mainWorld = mainWorld;
		ServerDisk.worldContainer = worldContainer;
		ServerDisk.ownData = ownDataFolder;
		// The settings are written before the scanner check, so calling start again on a running
		// schedule swaps the suppliers and folders that the next walkNow reads.
		enabled = whenEnabled;

		// already running: only the settings change, the schedule stays
		if (ServerDisk.scanner != null)
		{
			return;
		}

		// a single low-priority thread; a walk requested while one is running is dropped
		final ThreadPoolExecutor walk = new ThreadPoolExecutor(1, 1, ServerDisk.WALKER_IDLE_SECONDS,
				TimeUnit.SECONDS, new SynchronousQueue<>(), DaemonThreads.factory("disk").lowPriority(),
				new ThreadPoolExecutor.DiscardPolicy());

		// With 45 minutes between walks, the single thread ends after WALKER_IDLE_SECONDS of
		// idleness; the executor creates a new one on the next execute.
		walk.allowCoreThreadTimeOut(true);
		ServerDisk.walker = walk;
		// The lease is held until stop closes it; its being non-null is what marks the walk as
		// running.
		ServerDisk.scanner = SharedTimer.acquire("disk");

		// a measurement kept from before a restart delays the first walk by its age
		long firstDelay = ServerDisk.FIRST_DELAY_SECONDS;
		// stop does not clear latest, so a result from before a restart is still here.
		final Folder previous = ServerDisk.latest;

		if (previous != null)
		{
			final long ageSeconds = TimeUnit.NANOSECONDS.toSeconds(
					System.nanoTime() - previous.measuredAtNanos);
			final long remaining = TimeUnit.MINUTES.toSeconds(ServerDisk.INTERVAL_MINUTES) - ageSeconds;

			// Example: a previous result 30 minutes old leaves 2700 - 1800 = 900 seconds, so the
			// first walk comes after 900 s; a result 50 minutes old gives -300, and the max raises
			// it to 180 s.
			firstDelay = Math.max(ServerDisk.FIRST_DELAY_SECONDS, remaining);
		}

		// The timer thread only submits work, and the walk itself runs on the walker thread.
		// Because of the SynchronousQueue and DiscardPolicy, a submission made while a walk (up to
		// 60 s) is still running is dropped rather than queued.
		ServerDisk.scanner.scheduleWithFixedDelay(new Runnable()
		{
			@Override
			public void run()
			{
				// This uses the captured executor, not the static field; after stop's shutdownNow
				// the executor rejects the task, and DiscardPolicy drops it silently.
				walk.execute(new Runnable()
				{
					@Override
					public void run()
					{
						ServerDisk.walkNow();
					}
				});
			}
		}, firstDelay, TimeUnit.MINUTES.toSeconds(ServerDisk.INTERVAL_MINUTES), TimeUnit.SECONDS);
	}

	/**
	 * Ends the walker with the module.
	 */
	public static synchronized void stop()
	{
		if (ServerDisk.scanner != null)
		{
			// The lease is closed first so that no new walks are submitted.
			ServerDisk.scanner.close();
			ServerDisk.scanner = null;
		}

		if (ServerDisk.walker != null)
		{
			// shutdownNow interrupts a running walk. Walker.countEntry notices this at its next
			// 512th entry, and walkNow then does not publish the result.
			ServerDisk.walker.shutdownNow();
			ServerDisk.walker = null;
		}
	}

	/**
	 * Runs one measurement pass and keeps its result.
	 */
	static void walkNow()
	{
		try
		{
			// enabled is read once per pass, and null means the walk always runs. The call below
			// passes the main world as an in-folder hint and the container as an outside hint,
			// with a 60 s budget as nanoseconds and a budget of 2,000,000 entries.
			final BooleanSupplier check = ServerDisk.enabled;

			if (check != null && !check.getAsBoolean())
			{
				return;
			}

			// main world and container are asked fresh on every pass
			final Folder folder = ServerDisk.measure(ServerDisk.root,
					ServerDisk.asked(ServerDisk.mainWorld), ServerDisk.asked(ServerDisk.worldContainer),
					ServerDisk.ownData, ServerDisk.SAME_FILE_STORE, TimeUnit.MILLISECONDS.toNanos(ServerDisk.TIME_LIMIT_MILLIS),
					ServerDisk.ENTRY_LIMIT);

			// A pass interrupted by stop is discarded. A pass cut by the time or entry budget is
			// published, with partial set.
			if (folder != null && !Thread.currentThread().isInterrupted())
			{
				ServerDisk.latest = folder;
			}
		}
		catch (final RuntimeException | LinkageError ex)
		{
			// stays silent: the walk must not disturb anything.
		}
	}

	/**
	 * Turns an optional supplier into a list of zero or one element: a null supplier, a null
	 * answer or a throwing supplier all give an empty list, so measure never gets a null element
	 * from here.
	 */
	private static List<File> asked(final Supplier<File> source)
	{
		if (source == null)
		{
			return Collections.emptyList();
		}

		try
		{
			final File answer = source.get();

			return answer == null ? Collections.<File>emptyList() : Collections.singletonList(answer);
		}
		catch (final RuntimeException ex)
		{
			return Collections.emptyList();
		}
	}

	/**
	 * Measures the given folder.
	 *
	 * @param directory the spot to measure.
	 * @param worldHints folders to count as worlds even without a {@code level.dat}.
	 * @param timeLimitNanos time budget in nanoseconds — what has been measured until then is
	 *            reported as partial result.
	 * @param entryLimit the same as an entry count.
	 * @return the result — {@code null} when the folder does not exist or cannot be read.
	 */
	static Folder measure(final File directory, final Collection<File> worldHints, final long timeLimitNanos,
			final long entryLimit)
	{
		// Measures without an own data group and without outside worlds.
		return ServerDisk.measure(directory, worldHints, null, timeLimitNanos, entryLimit);
	}

	/**
	 * {@link #measure(File, Collection, long, long)} with the module's own data
	 * folder as a breakdown group of its own.
	 */
	static Folder measure(final File directory, final Collection<File> worldHints,
			final File ownData, final long timeLimitNanos, final long entryLimit)
	{
		// Without outside worlds, the file-store test passed here is never consulted.
		return ServerDisk.measure(directory, worldHints, null, ownData, ServerDisk.SAME_FILE_STORE,
				timeLimitNanos, entryLimit);
	}

	/**
	 * {@link #measure(File, Collection, long, long)} with outside worlds: world hints outside
	 * the folder and worlds in the given containers are walked after the folder itself, and
	 * are kept apart when they lie on another drive.
	 *
	 * @param outsideWorldHints world containers whose direct subfolders with a {@code level.dat}
	 *            count as worlds.
	 * @param sameFileStore tells whether two paths lie on the same drive; {@code null} means
	 *            always.
	 */
	static Folder measure(final File directory, final Collection<File> worldHints,
			final Collection<File> outsideWorldHints, final File ownData,
			final BiPredicate<Path, Path> sameFileStore, final long timeLimitNanos, final long entryLimit)
	{
		if (directory == null)
		{
			return null;
		}

		final Path start;

		try
		{
			// normalize removes "." segments, so new File(".") becomes the plain absolute server
			// folder. Walker compares paths with equals and startsWith, so start, the hints and
			// the own folder are all normalized the same way.
			start = directory.getAbsoluteFile().toPath().normalize();
		}
		catch (final RuntimeException ex)
		{
			return null;
		}

		// A start that is missing, not a directory, or itself a symbolic link gives null.
		if (!Files.isDirectory(start, LinkOption.NOFOLLOW_LINKS))
		{
			return null;
		}

		// The hints are normalized like start, so Walker.frameOf can find a directory in this set
		// with equals; a hint whose conversion throws is dropped.
		final Set<Path> hints = new HashSet<>();

		if (worldHints != null)
		{
			for (final File hint : worldHints)
			{
				try
				{
					hints.add(hint.getAbsoluteFile().toPath().normalize());
				}
				catch (final RuntimeException ex)
				{
					// an unusable hint is skipped
				}
			}
		}

		// The deadline is an absolute nanoTime value shared by the main walk and every outside
		// walk.
		final Walker walker = new Walker(start, hints, ServerDisk.ownPath(start, ownData),
				System.nanoTime() + timeLimitNanos, entryLimit);

		try
		{
			// With no FileVisitOptions, links are not followed, and the depth is unlimited.
			Files.walkFileTree(start, EnumSet.noneOf(FileVisitOption.class), Integer.MAX_VALUE, walker);

			// Outside worlds reuse the same Walker, so its counters and budgets carry over.
			// Listing containers also uses up entries, and once partial is set the remaining
			// outside worlds are skipped. A null sameFileStore treats every world as being on the
			// same drive.
			for (final Path out : ServerDisk.outsideWorlds(start, worldHints, outsideWorldHints, walker))
			{
				if (walker.partial)
				{
					break;
				}

				walker.walkOutside(out, sameFileStore == null || sameFileStore.test(start, out));
			}
		}
		catch (final IOException ex)
		{
			// a break during the walk itself must not end as a figure.
			return null;
		}
		catch (final RuntimeException ex)
		{
			return null;
		}

		// preVisitDirectory counts start itself, so zero means the walk never got into start;
		// walkFileTree then calls only visitFileFailed, for example when start's attributes cannot
		// be read.
		if (walker.entries == 0L)
		{
			return null;
		}

		// -1 marks that no world or no backup folder was seen, as opposed to one that is empty.
		return new Folder(walker.total,
				walker.sawWorld ? walker.worlds : -1L,
				walker.sawBackups ? walker.backups : -1L,
				walker.partial,
				System.nanoTime(),
				walker.breakdown.toJson());
	}

	/**
	 * Worlds outside the server folder that are to be walked separately: every existing
	 * world hint that lies neither inside nor above the folder, and every direct subfolder of a
	 * world container that proves itself a world through {@code level.dat} — each resolved to
	 * its real spot and reduced to the outermost folders so nothing gets measured twice.
	 */
	static List<Path> outsideWorlds(final Path start, final Collection<File> worldHints,
			final Collection<File> containers, final Walker accounting)
	{
		// real paths against real paths: the start folder may itself be a link
		final Path inside = ServerDisk.realPath(start);
		final List<Path> found = new ArrayList<>();

		if (worldHints != null)
		{
			for (final File hint : worldHints)
			{
				final Path world = ServerDisk.realPath(hint);

				// A hint is kept only when its real path neither lies inside the server folder nor
				// contains it, and is a directory. Example with server /srv/mc: /srv/mc/world was
				// already covered by the main walk, /srv lies above, and only /data/world is kept.
				if (world != null && ServerDisk.outside(inside, world) && Files.isDirectory(world))
				{
					found.add(world);
				}
			}
		}

		if (containers != null)
		{
			for (final File container : containers)
			{
				final Path folder = ServerDisk.realPath(container);

				// A container inside the server folder is skipped, since the main walk has already
				// covered it. A container above the folder is still listed, and worldsIn's outside
				// test drops the server folder itself.
				if (folder == null || folder.startsWith(inside)
						|| !Files.isDirectory(folder))
				{
					continue;
				}

				ServerDisk.worldsIn(folder, inside, found, accounting);
			}
		}

		// outer folders first, so nested ones can be dropped below
		Collections.sort(found, new Comparator<Path>()
		{
			@Override
			public int compare(final Path left, final Path right)
			{
				// Sorted by depth, then by path for a stable order. Example: /data/worlds (2
				// names) sorts before /data/worlds/a (3 names).
				final int depth = Integer.compare(left.getNameCount(), right.getNameCount());

				return depth != 0 ? depth : left.compareTo(right);
			}
		});

		final List<Path> roots = new ArrayList<>();

		outer:

		for (final Path world : found)
		{
			for (final Path known : roots)
			{
				// Because every ancestor sorts before its descendants, a world below a kept root
				// is dropped. startsWith is true for an equal path, so the same world found both
				// as a hint and as a container child is kept only once.
				if (world.startsWith(known))
				{
					// already inside a folder that gets measured
					continue outer;
				}
			}

			roots.add(world);
		}

		return roots;
	}

	/**
	 * The direct subfolders of a container that prove themselves a world through
	 * {@code level.dat} and lie outside the configured folder. A container with more children
	 * than {@link #MAX_CONTAINER_ENTRIES} is only read that far.
	 */
	private static void worldsIn(final Path container, final Path inside,
			final List<Path> found, final Walker accounting)
	{
		int seen = 0;

		try (DirectoryStream<Path> children = Files.newDirectoryStream(container))
		{
			for (final Path child : children)
			{
				// every child also counts against the walk's shared entry budget
				if (++seen > ServerDisk.MAX_CONTAINER_ENTRIES || accounting != null && !accounting.countEntry())
				{
					// The 1001st child ends the listing. A false countEntry (entry or time budget
					// spent) also ends it and sets partial, which makes measure skip every outside
					// walk.
					break;
				}

				// A child is compared as listed, without resolving it. A linked child folder, or a
				// level.dat that is a link, does not count.
				if (ServerDisk.outside(inside, child)
						&& Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)
						&& Files.isRegularFile(child.resolve("level.dat"), LinkOption.NOFOLLOW_LINKS))
				{
					found.add(child);
				}
			}
		}
		catch (final IOException ex)
		{
			// an unreadable container contributes no worlds.
		}
		catch (final RuntimeException ex)
		{
			// an unreadable container contributes no worlds.
		}
	}

	/**
	 * Equal paths start with each other, so a path is never outside itself.
	 */
	private static boolean outside(final Path inside, final Path world)
	{
		return !world.startsWith(inside) && !inside.startsWith(world);
	}

	private static Path realPath(final File file)
	{
		if (file == null)
		{
			return null;
		}

		try
		{
			return ServerDisk.realPath(file.getAbsoluteFile().toPath().normalize());
		}
		catch (final RuntimeException ex)
		{
			return null;
		}
	}

	/**
	 * toRealPath resolves links; a path that is missing or cannot be resolved is returned
	 * normalized but unresolved, and later fails the isDirectory checks.
	 */
	private static Path realPath(final Path path)
	{
		try
		{
			return path.toRealPath();
		}
		catch (final IOException ex)
		{
			// missing or unresolvable: the normalized path stays
			return path;
		}
		catch (final RuntimeException ex)
		{
			// missing or unresolvable: the normalized path stays
			return path;
		}
	}

	/**
	 * The module's own data folder, when it lies below the server folder (but is not the folder
	 * itself) and is not a shared config folder; otherwise {@code null}.
	 */
	private static Path ownPath(final Path start, final File ownData)
	{
		// A folder that McSyncPaths.isSharedConfig accepts gets no group of its own.
		if (ownData == null || McSyncPaths.isSharedConfig(ownData))
		{
			return null;
		}

		try
		{
			final Path own = ownData.getAbsoluteFile().toPath().normalize();

			// Compared on normalized paths, the form Walker hands to frameOf. Example with start
			// /srv/mc: /srv/mc/plugins/X is kept, while /srv/mc itself or /opt/X gives null.
			return own.startsWith(start) && !own.equals(start) ? own : null;
		}
		catch (final RuntimeException ex)
		{
			return null;
		}
	}

	/**
	 * Maps a relative path under a world folder to a dimension tag:
	 * top-level {@code DIM-1}/{@code DIM1} are nether and end, other numbered
	 * {@code DIM} folders keep their name, {@code dimensions/<namespace>/<path>}
	 * becomes {@code <namespace>:<path>}, {@code region}/{@code entities}/{@code poi} are the
	 * overworld. Anything else stays untagged.
	 */
	static String dimensionOf(final Path inWorld)
	{
		final int depth = inWorld.getNameCount();

		// frameOf calls this for every folder below a world until a tag is found, and deeper
		// folders inherit it. Example: dimensions (depth 1) and dimensions/ns (depth 2) give null,
		// and dimensions/ns/path (depth 3) gives ns:path.
		if (depth == 1)
		{
			final String name = inWorld.getFileName().toString();

			if ("DIM-1".equals(name))
			{
				return "minecraft:the_nether";
			}

			if ("DIM1".equals(name))
			{
				return "minecraft:the_end";
			}

			// DIM-1 and DIM1 are handled above; this catches, for example, DIM7 or DIM-42.
			if (name.matches("DIM-?\\d+"))
			{
				// other numeric dimensions are reported under their folder name
				return name;
			}

			if ("region".equals(name) || "entities".equals(name) || "poi".equals(name))
			{
				return "minecraft:overworld";
			}
		}
		else if (depth == 3 && "dimensions".equals(inWorld.getName(0).toString()))
		{
			return inWorld.getName(1) + ":" + inWorld.getName(2);
		}

		return null;
	}

	/**
	 * Whether a folder name marks a backup container: it ends on {@code backup} or
	 * {@code backups}, case-insensitive.
	 */
	static boolean isBackupFolder(final String name)
	{
		// Locale.ROOT keeps the lower-casing independent of the server locale. Example:
		// WorldBackups matches through backups, while backup_old does not.
		final String lower = name.toLowerCase(Locale.ROOT);

		return lower.endsWith("backup") || lower.endsWith("backups");
	}

	/**
	 * What a subtree counts as: other, world (plus dimension) or backup.
	 */
	private enum Kind
	{
		OTHER, WORLD, BACKUP
	}

	/**
	 * Whether two paths lie on the same file store.
	 */
	static final BiPredicate<Path, Path> SAME_FILE_STORE = new BiPredicate<Path, Path>()
	{
		@Override
		public boolean test(final Path first, final Path second)
		{
			try
			{
				// If either store cannot be read, the world counts as being on another drive, so
				// it stays out of the totals.
				return Files.getFileStore(first).equals(Files.getFileStore(second));
			}
			catch (final IOException ex)
			{
				// unknown store counts as another drive
			}
			catch (final RuntimeException ex)
			{
				// unknown store counts as another drive
			}
			return false;
		}
	};

	/**
	 * One open folder: what it counts as, which world its files land in, the dimension
	 * of that world and the breakdown group of its files.
	 */
	private static final class Frame
	{
		final Kind kind;
		final FolderBreakdown.World world;

		/** The folder of the world this frame belongs to; dimensions are derived relative to it. */
		final Path worldPath;

		/** The dimension, inherited from the parent once known. */
		final String dimension;
		/**
		 * The breakdown folder name for the files of an OTHER frame; it is null in the root frame,
		 * whose files visitFile books under "".
		 */
		final String group;

		Frame(final Kind kind, final FolderBreakdown.World world, final Path worldPath,
				final String dimension, final String group)
		{
			this.kind = kind;
			this.world = world;
			this.worldPath = worldPath;
			this.dimension = dimension;
			this.group = group;
		}
	}

	/**
	 * Walks the server folder in one pass without following symbolic links and counts every
	 * regular file it reaches.
	 *
	 * <p>
	 * A folder with a {@code level.dat} (or named as a world hint) counts as a world, with
	 * dimension tags from the path relative to the world; top-level backup folders count as
	 * backups; everything else lands in the {@link FolderBreakdown} under its top folder.
	 */
	static final class Walker extends SimpleFileVisitor<Path>
	{
		private final Path start;
		private final Set<Path> worldHints;
		private final Path own;
		private final long deadline;
		private final long entryLimit;

		/** The open folders; each frame is derived from its parent's frame. */
		private final ArrayDeque<Frame> frames = new ArrayDeque<>();

		/**
		 * Frame of the folder the walk starts in: files directly in it count as OTHER without a
		 * group.
		 */
		private Frame rootFrame = new Frame(Kind.OTHER, null, null, null, null);

		/** Breakdown by worlds and folders, filled also by a partial walk. */
		final FolderBreakdown breakdown = new FolderBreakdown();

		/**
		 * Counts directories, files and container children against entryLimit, across the main
		 * walk and every outside walk.
		 */
		long entries;
		/**
		 * Bytes on the server's drive; worlds on another drive are left out.
		 */
		long total;
		long worlds;
		long backups;
		boolean sawWorld;
		boolean sawBackups;
		boolean partial;

		Walker(final Path start, final Set<Path> worldHints, final Path own,
				final long deadline, final long entryLimit)
		{
			this.start = start;
			this.worldHints = worldHints;
			this.own = own;

			if (own != null)
			{
				// relative needs this.start, which is why this call comes after start is assigned;
				// the own folder is registered with the breakdown before the walk begins.
				breakdown.markOwn(relative(own));
			}

			this.deadline = deadline;
			this.entryLimit = entryLimit;
		}

		/**
		 * Walks one world that lies outside the server folder.
		 *
		 * @param sameDisk whether the world lies on the server's drive — only then it counts
		 *            towards the totals; otherwise it is recorded in the breakdown alone.
		 */
		void walkOutside(final Path world, final boolean sameDisk) throws IOException
		{
			final Path worldName = world.getFileName();
			// A root path has no file name, so the full path string serves as the name.
			final FolderBreakdown.World entry = breakdown.outsideWorld(
					worldName == null ? world.toString() : worldName.toString(), !sameDisk);

			// The world's top folder becomes a WORLD frame for the outside entry. The stack is
			// cleared so that frames left by a walk that ended with TERMINATE cannot become its
			// parent.
			this.rootFrame = new Frame(Kind.WORLD, entry, world, null, null);
			this.frames.clear();

			// Only worlds on the same drive set sawWorld, so the worlds figure stays -1 if the
			// only worlds seen are on other drives.
			if (sameDisk)
			{
				this.sawWorld = true;
			}

			Files.walkFileTree(world, EnumSet.noneOf(FileVisitOption.class), Integer.MAX_VALUE, this);
		}

		@Override
		public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs)
		{
			// TERMINATE ends the whole walkFileTree at once; countEntry has already set partial.
			if (!this.countEntry())
			{
				return FileVisitResult.TERMINATE;
			}

			// peek gives null for the walk's top folder, which then receives rootFrame.
			this.frames.push(this.frameOf(dir, this.frames.peek()));

			return FileVisitResult.CONTINUE;
		}

		@Override
		public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs)
		{
			if (!this.countEntry())
			{
				return FileVisitResult.TERMINATE;
			}

			if (attrs.isRegularFile())
			{
				// The size attribute is counted, not the disk blocks the file occupies; negative
				// values are clamped to 0.
				final long size = Math.max(0L, attrs.size());
				final Frame frame = this.frames.peek();

				// a world on another drive counts only in its own breakdown entry
				if (frame != null && frame.kind == Kind.WORLD && frame.world.otherDrive)
				{
					frame.world.add(frame.dimension, size);

					return FileVisitResult.CONTINUE;
				}

				this.total += size;

				// Files directly in the start folder have a null group and land in group "".
				if (frame == null || frame.kind == Kind.OTHER)
				{
					this.breakdown.addFolder(frame != null && frame.group != null ? frame.group : "", size);
				}
				else if (frame.kind == Kind.WORLD)
				{
					// Same-drive outside worlds add to worlds as well as to total.
					this.worlds += size;
					frame.world.add(frame.dimension, size);
				}
				else
				{
					// The only kind left is BACKUP.
					this.backups += size;
				}
			}

			// Without FOLLOW_LINKS, links arrive here as non-regular entries: they use up budget
			// but add no bytes.
			return FileVisitResult.CONTINUE;
		}

		/**
		 * Failed entries are not counted against the budget, and a folder that cannot be opened
		 * never gets preVisitDirectory, so no frame is pushed and the pops stay paired.
		 */
		@Override
		public FileVisitResult visitFileFailed(final Path file, final IOException exc)
		{
			// unreadable entries are skipped
			return FileVisitResult.CONTINUE;
		}

		@Override
		public FileVisitResult postVisitDirectory(final Path dir, final IOException exc)
		{
			// This pairs with the push in preVisitDirectory.
			if (!this.frames.isEmpty())
			{
				this.frames.pop();
			}

			return FileVisitResult.CONTINUE;
		}

		private Frame frameOf(final Path dir, final Frame parent)
		{
			if (parent == null)
			{
				return this.rootFrame;
			}

			// Once inside a world, every subfolder stays WORLD; the dimension is looked up
			// relative to the world folder until one is found, and is inherited after that.
			if (parent.kind == Kind.WORLD)
			{
				// the dimension comes from the path relative to the world folder
				final String dim = parent.dimension != null ? parent.dimension
						: ServerDisk.dimensionOf(parent.worldPath.relativize(dir));

				return new Frame(Kind.WORLD, parent.world, parent.worldPath, dim, null);
			}

			if (parent.kind == Kind.BACKUP)
			{
				// Everything below a backup folder shares its frame, so world copies inside it
				// count as backup.
				return parent;
			}

			final Path name = dir.getFileName();
			// Backups are recognized only directly below start: /srv/mc/backups counts, while
			// /srv/mc/plugins/x/backups becomes OTHER in the group plugins/x.
			final boolean topLevel = this.start.equals(dir.getParent());

			// The backup test runs before the world test, so a top-level backup folder with a
			// level.dat counts as backup.
			if (name != null && topLevel && ServerDisk.isBackupFolder(name.toString()))
			{
				this.sawBackups = true;

				return new Frame(Kind.BACKUP, null, null, null, null);
			}

			// The breakdown entry is named by the path relative to start, for example
			// world_nether.
			if (this.worldHints.contains(dir) || Files.isRegularFile(dir.resolve("level.dat"), LinkOption.NOFOLLOW_LINKS))
			{
				this.sawWorld = true;

				return new Frame(Kind.WORLD, this.breakdown.world(this.relative(dir)), dir, null, null);
			}

			// the group is the top-level folder, or the plugin's folder below plugins;
			// deeper folders inherit it
			String group = parent.group;

			// Example: a configured own folder config/x gets group config/x instead of config.
			if (dir.equals(this.own))
			{
				// the own data folder is a group of its own wherever it lies
				group = this.relative(dir);
			}
			else if (topLevel || this.start.resolve(ServerDisk.PLUGINS).equals(dir.getParent()) && ServerDisk.PLUGINS.equals(group))
			{
				// Example: plugins gets group plugins, plugins/Foo gets plugins/Foo because its
				// parent is start/plugins with group plugins, and plugins/Foo/data inherits
				// plugins/Foo.
				group = this.relative(dir);
			}

			return new Frame(Kind.OTHER, null, null, null, group);
		}

		private String relative(final Path dir)
		{
			// The parts are joined with '/' on every platform, for example plugins/Foo.
			final StringBuilder relative = new StringBuilder();

			for (final Path part : this.start.relativize(dir))
			{
				if (relative.length() > 0)
				{
					relative.append('/');
				}

				relative.append(part.toString());
			}

			return relative.toString();
		}

		/**
		 * Counts one entry against the budgets. Time and interruption are looked at only every
		 * 512th entry.
		 */
		boolean countEntry()
		{
			this.entries++;

			// With 2,000,000, the 2,000,001st entry fails and every later call fails too, because
			// entries keeps growing.
			if (this.entries > this.entryLimit)
			{
				this.partial = true;

				return false;
			}

			if (this.entries % 512L == 0L)
			{
				// The deadline is compared by subtraction so that nanoTime wrap-around does not
				// matter. Because it is checked only every 512th entry, a walk may run up to 511
				// entries past it. The interrupt from stop's shutdownNow is seen here.
				if (System.nanoTime() - this.deadline > 0L || Thread.currentThread().isInterrupted())
				{
					this.partial = true;

					return false;
				}

				if (this.entries % ServerDisk.PAUSE_EVERY == 0L)
				{
					// a short pause every few thousand entries leaves the CPU to the server
					try
					{
						Thread.sleep(2L);
					}
					catch (final InterruptedException ex)
					{
						// The interrupt is restored so that walkNow sees it and does not publish
						// the result.
						Thread.currentThread().interrupt();
						this.partial = true;

						return false;
					}
				}
			}

			return true;
		}
	}

	/** Pause in the walker after how many entries, briefly, so the walk gives up the CPU. */
	private static final int PAUSE_EVERY = 4_000;

	/**
	 * The top-level folder whose direct subfolders each get their own breakdown group.
	 */
	private static final String PLUGINS = "plugins";
}
