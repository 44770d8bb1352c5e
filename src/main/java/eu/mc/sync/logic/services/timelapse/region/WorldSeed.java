package eu.mc.sync.logic.services.timelapse.region;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/** The world's seed, read from its files and hashed for the biome zoom. */
public final class WorldSeed {

	// Only the seed tag is read.
	private static final NbtReader.Wanted SETTINGS = NbtReader.Wanted.of()
		.with("data", NbtReader.Wanted.of("seed"));

	private static final NbtReader.Wanted LEVEL = NbtReader.Wanted.of()
		.with("Data", NbtReader.Wanted.of().with("WorldGenSettings", NbtReader.Wanted.of("seed")));

	// Bound on the inflated size of a settings file.
	private static final long MAX_BYTES = 16L << 20;

	private WorldSeed() {}

	/** 0 when the world's seed cannot be read from disk. */
	public static long biomeZoomSeed(Path regionFolder) {
		Path level = regionFolder;
		// The level folder is taken as four parents above the region folder; a shallower path
		// gives 0.
		for (int i = 0; i < 4 && level != null; i++)
			level = level.getParent();
		if (level == null)
			return 0;
		// The separate settings file first.
		Long seed = seed(level.resolve("data").resolve("minecraft")
			.resolve("world_gen_settings.dat"), SETTINGS, "data", null);
		// Else inside level.dat.
		if (seed == null)
			seed = seed(level.resolve("level.dat"), LEVEL, "Data", "WorldGenSettings");
		return seed == null ? 0 : obfuscate(seed);
	}

	private static Long seed(Path file, NbtReader.Wanted wanted, String outer, String inner) {
		if (!Files.isRegularFile(file))
			return null;
		// Missing files, bad gzip, oversized data and parse errors all become null, so the caller
		// tries the next source.
		try (InputStream raw = Files.newInputStream(file);
			InputStream in = new BufferedInputStream(new BoundedInput(new GZIPInputStream(raw), MAX_BYTES))) {
			Object at = NbtReader.read(in, wanted).get(outer);
			// With inner set, the seed sits one map deeper, as under Data and then
			// WorldGenSettings in level.dat.
			if (inner != null && at instanceof Map<?, ?> map)
				at = map.get(inner);
			return at instanceof Map<?, ?> settings && settings.get("seed") instanceof Long seed ? seed : null;
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	/**
	 * Hashes the seed's eight little-endian bytes with SHA-256 and returns the digest's first
	 * eight bytes read as a little-endian long.
	 */
	public static long obfuscate(long seed) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256")
				.digest(ByteBuffer.allocate(Long.BYTES).order(ByteOrder.LITTLE_ENDIAN).putLong(seed).array());
			return ByteBuffer.wrap(digest, 0, Long.BYTES).order(ByteOrder.LITTLE_ENDIAN).getLong();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

}
