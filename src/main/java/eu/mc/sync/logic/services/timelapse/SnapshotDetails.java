/*
 * What a live capture knows beyond the blocks: the dimension, the game tick, the biome zoom seed,
 * a biome palette and per-section extras (biome cells, where full skylight starts per column and
 * the light values that differ from it), plus block entities and entities. Sections are keyed by
 * Section.keyOf. NONE stands for "no details" and is told apart by identity, so it is shared.
 */
package eu.mc.sync.logic.services.timelapse;

import eu.mc.sync.logic.services.timelapse.render.api.BlockEntityData;
import eu.mc.sync.logic.services.timelapse.render.api.EntityData;

import java.util.List;
import java.util.Map;

/**
 * Live-world details of a snapshot.
 */
record SnapshotDetails(String dimension, long gameTick, long biomeZoomSeed, List<String> biomes,
        Map<Long, Extra> sections, List<BlockEntityData> blockEntities, List<EntityData> entities) {

    /** No details: empty lists and map, so readers need no null tests. */
    static final SnapshotDetails NONE = new SnapshotDetails("", 0L, 0L, List.of(), Map.of(), List.of(), List.of());

    /**
     * The extras of one section: 64 biome cells holding biome index + 1 (0 = unknown) or null,
     * 256 column bytes giving the local y where full skylight starts or null, and the sorted
     * positions with their light bytes (Section.NO_POSITIONS and NO_LIGHT when none).
     */
    record Extra(short[] biomes, byte[] skyFrom, short[] lightAt, byte[] light) {
    }
}
