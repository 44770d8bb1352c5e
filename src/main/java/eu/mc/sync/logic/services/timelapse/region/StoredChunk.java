/*
 * Decompresses one stored chunk record, reads only the NBT tags a caller needs and turns them into
 * chunk info, structure boxes, entity lists or a ChunkBlocks grid. Every entry point goes through
 * read, which picks a decompressor by the record's compression code and wraps it in a
 * BoundedInput. Except for entities, the entry points also go through tags, which rejects a record
 * whose xPos and zPos differ from the requested chunk. blocks first maps the sections that fall in
 * the height range, then copies their block palettes into a ChunkBlocks.Builder, then adds biomes,
 * light, block entities and entities as the detail level asks.
 */
package eu.mc.sync.logic.services.timelapse.region;

import eu.mc.sync.logic.services.timelapse.ChunkBlocks;
import eu.mc.sync.logic.services.timelapse.render.api.BlockEntityData;
import eu.mc.sync.logic.services.timelapse.render.api.EntityData;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/** Reads the parts of one stored chunk record that are needed. */
final class StoredChunk {

	/**
	 * 64L << 20 is 64 MiB, the bound handed to BoundedInput for one record's decompressed bytes.
	 */
	static final long MAX_INFLATED_BYTES = 64L << 20;

	private StoredChunk() {}

	private static final NbtReader.Wanted INFO = NbtReader.Wanted.of("DataVersion", "Status",
		"InhabitedTime", "LastUpdate", "xPos", "zPos");

	// The block palettes only.
	private static final NbtReader.Wanted BLOCK_TAGS = NbtReader.Wanted.of("DataVersion", "Status", "xPos", "zPos")
		.with("sections", NbtReader.Wanted.of("Y", "block_states"));

	/**
	 * Adds the light flag and arrays, the biomes and the block entities, for the FULL detail
	 * level.
	 */
	private static final NbtReader.Wanted DETAIL_TAGS = NbtReader.Wanted
		.of("DataVersion", "Status", "xPos", "zPos", "isLightOn")
		.with("sections", NbtReader.Wanted.of("Y", "block_states", "biomes", "SkyLight", "BlockLight"))
		.with("block_entities", RenderNbt.BLOCK_ENTITY);

	// The block palettes and the biomes.
	private static final NbtReader.Wanted BIOME_TAGS = NbtReader.Wanted.of("DataVersion", "Status", "xPos", "zPos")
		.with("sections", NbtReader.Wanted.of("Y", "block_states", "biomes"));

	/**
	 * Detail levels for blocks; each higher level reads a larger tag set and fills more of the
	 * builder.
	 */
	static final int ONLY_BLOCKS = 0;
	static final int BIOMES = 1;
	static final int FULL = 2;

	private static final NbtReader.Wanted ENTITY_TAGS = NbtReader.Wanted
		.of("DataVersion", "Position")
		.with("Entities", RenderNbt.ENTITY);

	// The structure references and the boxes of the pieces of each start.
	private static final NbtReader.Wanted STRUCTURE_TAGS = NbtReader.Wanted.of("xPos", "zPos")
		.with("structures", NbtReader.Wanted.of("References")
			.with("starts", NbtReader.Wanted.each(NbtReader.Wanted.of()
				.with("Children", NbtReader.Wanted.of("BB")
					.with("pool_element", NbtReader.Wanted.of("projection"))))));

	/**
	 * Marks a palette entry not yet resolved; Integer.MIN_VALUE can't be confused with the -1 that
	 * builder.indexOf may return.
	 */
	private static final int UNSEEN = Integer.MIN_VALUE;

	/** The structure references and piece boxes, terrain matching pieces stretched by 12 up and down. */
	static ChunkStructures structures(RegionFiles.Stored raw, int chunkX, int chunkZ)
		throws IOException {
		// Passing false lets read stop once the wanted tags are read, without draining the rest of
		// the record.
		Map<String, Object> tags = tags(raw, STRUCTURE_TAGS, chunkX, chunkZ, false);
		Map<String, long[]> references = new HashMap<>();
		Map<String, List<int[]>> pieces = new HashMap<>();
		if (tags.get("structures") instanceof Map<?, ?> structures) {
			if (structures.get("References") instanceof Map<?, ?> named) {
				// Reference lists that are empty or not long arrays are dropped, so every kept
				// name has at least one start.
				for (Map.Entry<?, ?> reference : named.entrySet())
					if (reference.getValue() instanceof long[] starts && starts.length > 0)
						references.put((String) reference.getKey(), starts);
			}
			if (structures.get("starts") instanceof Map<?, ?> startsByName) {
				for (Map.Entry<?, ?> start : startsByName.entrySet()) {
					List<int[]> boxes = boxes(start.getValue());
					if (!boxes.isEmpty())
						pieces.put((String) start.getKey(), boxes);
				}
			}
		}
		return new ChunkStructures(references, pieces);
	}

	private static List<int[]> boxes(Object start) {
		List<int[]> boxes = new ArrayList<>();
		if (start instanceof Map<?, ?> tags && tags.get("Children") instanceof List<?> children)
			for (Object child : children) {
				// Pieces without a six-int BB box are skipped rather than failing the whole chunk.
				if (!(child instanceof Map<?, ?> piece) || !(piece.get("BB") instanceof int[] box)
					|| box.length != 6)
					continue;
				boolean onTerrain = piece.get("pool_element") instanceof Map<?, ?> element
					&& "terrain_matching".equals(element.get("projection"));
				// Only the second and fifth values are widened, so a box with 60 and 80 there
				// becomes 48 and 92.
				boxes.add(onTerrain
					? new int[] { box[0], box[1] - 12, box[2], box[3], box[4] + 12, box[5] }
					: box);
			}
		return boxes;
	}

	/** The chunk's data version, status and times only. */
	static ChunkInfo info(RegionFiles.Stored raw, int chunkX, int chunkZ)
		throws IOException {
		return info(tags(raw, INFO, chunkX, chunkZ, false), raw.savedAtSeconds);
	}

	/** The blocks between minY and maxY, without biomes, light or entities. */
	static ChunkBlocks blocks(RegionFiles.Stored raw, int chunkX, int chunkZ, int minY, int maxY,
		BlockStates states)
		throws IOException {
		return blocks(raw, null, chunkX, chunkZ, minY, maxY, states, ONLY_BLOCKS);
	}

	/**
	 * The blocks between minY and maxY. BIOMES adds the biomes; FULL adds the biomes, the light when
	 * the chunk is lit, the block entities and the entities read from the given entities record.
	 * Null when the chunk is not readable.
	 */
	static ChunkBlocks blocks(RegionFiles.Stored raw, RegionFiles.Stored entities, int chunkX,
		int chunkZ, int minY, int maxY, BlockStates states, int details)
		throws IOException {
		// true drains the whole record after reading, so the decompressor reaches the record's
		// end.
		Map<String, Object> tags = tags(raw,
			details == FULL ? DETAIL_TAGS : details == BIOMES ? BIOME_TAGS : BLOCK_TAGS,
			chunkX, chunkZ, true);
		if (!info(tags, raw.savedAtSeconds).isReadable())
			return null;
		ChunkBlocks.Builder builder = new ChunkBlocks.Builder(chunkX, chunkZ, minY, maxY);
		// One slot per section touched by minY up to maxY, where maxY is exclusive; for -64 to 320
		// that is (319 >> 4) - (-64 >> 4) + 1 = 19 + 4 + 1 = 24 slots.
		Map<?, ?>[] sections = new Map[(maxY - 1 >> 4) - (minY >> 4) + 1];
		if (tags.get("sections") instanceof List<?> list) {
			for (Object section : list) {
				// Sections whose Y is missing, not a long or outside the range are ignored; a
				// later duplicate Y overwrites an earlier one.
				if (section instanceof Map<?, ?> map && map.get("Y") instanceof Long y
					&& y >= (minY >> 4) && y <= (maxY - 1 >> 4))
					sections[(int) (y - (minY >> 4))] = map;
			}
		}
		for (int i = 0; i < sections.length; i++)
			if (sections[i] != null && sections[i].get("block_states") instanceof Map<?, ?> section)
				section(builder, section, (minY >> 4) + i, minY, maxY, states);
		if (details == ONLY_BLOCKS)
			return builder.build();
		// The flag only counts when NbtReader yields it as the long 1, and light is only read at
		// the FULL level.
		boolean lit = details == FULL && Long.valueOf(1L).equals(tags.get("isLightOn"));
		for (int i = 0; i < sections.length; i++) {
			int sectionY = (minY >> 4) + i;
			if (sections[i] != null)
				biomes(builder, sections[i].get("biomes"), chunkX, sectionY, chunkZ);
			// Light is set for every section in range, even one missing from the record, with null
			// for absent arrays.
			if (lit)
				builder.light(sectionY,
					sections[i] != null && sections[i].get("SkyLight") instanceof byte[] sky ? sky : null,
					sections[i] != null && sections[i].get("BlockLight") instanceof byte[] block ? block : null);
		}
		if (details == FULL)
			builder.details(blockEntities(tags), entities(entities, chunkX, chunkZ));
		return builder.build();
	}

	private static List<BlockEntityData> blockEntities(Map<String, Object> tags) {
		List<BlockEntityData> found = new ArrayList<>();
		if (tags.get("block_entities") instanceof List<?> list)
			for (Object element : list) {
				BlockEntityData one = element instanceof Map<?, ?> map
					? RenderNbt.blockEntity(map)
					: null;
				if (one != null)
					found.add(one);
			}
		return found;
	}

	/** The entities of one chunk from its entities record; none when it is missing or unreadable. */
	static List<EntityData> entities(RegionFiles.Stored raw, int chunkX, int chunkZ) {
		List<EntityData> found = new ArrayList<>();
		if (raw == null)
			return found;
		// Any read or parse failure, or a record for another chunk, yields an empty list, so a bad
		// entities record never stops the chunk itself from loading.
		try {
			Map<String, Object> tags = read(raw, ENTITY_TAGS, true);
			// A record of another chunk yields nothing.
			if (!(tags.get("Position") instanceof int[] position)
				|| position.length != 2 || position[0] != chunkX || position[1] != chunkZ
				|| !(tags.get("Entities") instanceof List<?> list))
				return found;
			Set<String> seen = new HashSet<>();
			for (Object element : list)
				if (element instanceof Map<?, ?> map)
					RenderNbt.addEntity(map, found, seen);
		} catch (IOException | RuntimeException e) {
			// Entities added before the failure are discarded, so the caller never gets a partial
			// list.
			found.clear();
		}
		return found;
	}

	/** One section's 4 by 4 by 4 biome cells, each set at the corner block of its cell. */
	private static void biomes(ChunkBlocks.Builder builder, Object value, int chunkX, int sectionY, int chunkZ)
		throws IOException {
		if (!(value instanceof Map<?, ?> biomes) || !(biomes.get("palette") instanceof List<?> palette)
			|| palette.isEmpty())
			return;
		// Bits per cell are the bits of palette size minus one: a palette of 5 gives 32 -
		// numberOfLeadingZeros(4) = 3, and a palette of 1 gives 0, meaning no data array is
		// needed.
		int bits = 32 - Integer.numberOfLeadingZeros(palette.size() - 1);
		long[] data = biomes.get("data") instanceof long[] longs ? longs : null;
		if (bits > 0)
			if (data == null || data.length != (64 + (64 / bits) - 1) / (64 / bits))
				throw new IOException("biome data does not fit its palette of " + palette.size());
		for (int cell = 0; cell < 64; cell++) {
			int entry = bits == 0
				? 0
				: (int) (data[cell / (64 / bits)] >>> ((cell % (64 / bits)) * bits)
					& ((1L << bits) - 1));
			if (entry >= palette.size() || !(palette.get(entry) instanceof String biome))
				throw new IOException("biome outside its palette");
			// The cell index packs x in bits 0-1, z in bits 2-3 and y in bits 4-5; cell 21 is x 1,
			// z 1, y 1, so its biome goes at block offsets 4, 4, 4 from the section's corner.
			builder.biome((chunkX << 4) + ((cell & 3) << 2), (sectionY << 4) + ((cell >> 4) << 2),
				(chunkZ << 4) + (((cell >> 2) & 3) << 2), biome);
		}
	}

	private static Map<String, Object> tags(RegionFiles.Stored raw, NbtReader.Wanted wanted,
		int chunkX, int chunkZ, boolean toTheEnd)
		throws IOException {
		Map<String, Object> tags = read(raw, wanted, toTheEnd);
		if (!Long.valueOf(chunkX).equals(tags.get("xPos")) || !Long.valueOf(chunkZ).equals(tags.get("zPos")))
			throw new IOException("not the chunk " + chunkX + "," + chunkZ);
		return tags;
	}

	private static Map<String, Object> read(RegionFiles.Stored raw, NbtReader.Wanted wanted,
		boolean toTheEnd)
		throws IOException {
		try (InputStream in = new BufferedInputStream(new BoundedInput(inflating(raw), MAX_INFLATED_BYTES))) {
			Map<String, Object> tags = NbtReader.read(in, wanted);
			// Reads on past the wanted tags to the end of the stream, so a record that is too
			// large or broken near its end still raises an IOException here.
			while (toTheEnd && in.read() >= 0)
				in.skip(Long.MAX_VALUE);
			return tags;
		}
	}

	private static InputStream inflating(RegionFiles.Stored raw)
		throws IOException {
		InputStream bytes = new ByteArrayInputStream(raw.bytes);
		// Compression codes 1 to 4 select gzip, zlib, uncompressed and LZ4; any other code is an
		// IOException.
		return switch (raw.compression) {
			case 1 -> new GZIPInputStream(bytes);
			case 2 -> new InflaterInputStream(bytes);
			case 3 -> bytes;
			case 4 -> new Lz4BlockInput(bytes);
			default -> throw new IOException("unknown compression " + raw.compression);
		};
	}

	/**
	 * Missing or mistyped tags become 0 or an empty status instead of failing.
	 */
	private static ChunkInfo info(Map<String, Object> tags, long savedAtSeconds) {
		return new ChunkInfo((int) number(tags, "DataVersion"),
			tags.get("Status") instanceof String status ? status : "", number(tags, "InhabitedTime"),
			number(tags, "LastUpdate"), savedAtSeconds);
	}

	private static long number(Map<?, ?> tags, String name) {
		return tags.get(name) instanceof Long value ? value : 0;
	}

	/** One section's block palette, cut to the rows between minY and maxY. */
	private static void section(ChunkBlocks.Builder builder, Map<?, ?> states, int sectionY, int minY,
		int maxY, BlockStates spelling)
		throws IOException {
		if (!(states.get("palette") instanceof List<?> palette) || palette.isEmpty())
			throw new IOException("section without a palette");
		int[] indexes = new int[palette.size()];
		Arrays.fill(indexes, UNSEEN);
		int bottom = sectionY << 4;
		// from and to are the rows of this section inside the range; with minY 5 and section 0
		// they are 5 and 16, so rows 0 to 4 are left unset.
		int from = Math.max(minY, bottom) - bottom;
		int to = Math.min(maxY, bottom + 16) - bottom;
		// A one-entry palette has no data array, so the state is resolved once and written to
		// every cell in the rows.
		if (palette.size() == 1) {
			int index = builder.indexOf(state(palette.get(0), spelling));
			for (int cell = from * 256; index != -1 && cell < to * 256; cell++)
				builder.setIndex(cell & 15, bottom + (cell >> 8), (cell >> 4) & 15, index);
			return;
		}
		// Block data uses at least 4 bits per entry: a palette of 5 gives 4 bits, 16 per long and
		// 256 longs; a palette of 40 gives 6 bits, 10 per long and (4096 + 9) / 10 = 410 longs.
		int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
		int perLong = 64 / bits;
		long mask = (1L << bits) - 1;
		if (!(states.get("data") instanceof long[] data)
			|| data.length != (4096 + perLong - 1) / perLong)
			throw new IOException("block data does not fit its palette of " + palette.size());
		// Cells are ordered y, then z, then x, 256 per row, so cell 300 is y 1, z 2, x 12.
		for (int cell = from * 256; cell < to * 256; cell++) {
			int entry = (int) (data[cell / perLong] >>> ((cell % perLong) * bits) & mask);
			if (entry >= indexes.length)
				throw new IOException("block outside its palette");
			// Each palette entry is spelled and looked up only on first use, so unused entries
			// cost nothing.
			if (indexes[entry] == UNSEEN)
				indexes[entry] = builder.indexOf(state(palette.get(entry), spelling));
			builder.setIndex(cell & 15, bottom + (cell >> 8), (cell >> 4) & 15, indexes[entry]);
		}
	}

	private static final String[] NONE = {};

	private static String state(Object entry, BlockStates spelling)
		throws IOException {
		Object value = entry;
		// A palette entry may be a map with the single empty key around the real value.
		if (value instanceof Map<?, ?> wrapped && wrapped.size() == 1 && wrapped.containsKey(""))
			value = wrapped.get("");
		if (value instanceof String id)
			return spelling.spell(id, NONE, NONE);
		if (value instanceof Map<?, ?> tags && first(tags, "id", "Name") instanceof String blockName) {
			if (!(first(tags, "properties", "Properties") instanceof Map<?, ?> properties))
				return spelling.spell(blockName, NONE, NONE);
			String[] names = new String[properties.size()];
			String[] values = new String[names.length];
			int i = 0;
			// Names and values keep the map's iteration order, pairwise in step.
			for (Map.Entry<?, ?> property : properties.entrySet()) {
				if (!(property.getValue() instanceof String text))
					throw new IOException("block property that is not text");
				names[i] = (String) property.getKey();
				values[i++] = text;
			}
			return spelling.spell(blockName, names, values);
		}
		throw new IOException("palette entry without a block");
	}

	// The tag under its current name, else under its older one.
	private static Object first(Map<?, ?> tags, String name, String olderName) {
		Object value = tags.get(name);
		return value != null ? value : tags.get(olderName);
	}

}
