/*
 * Holds one chunk's captured content for rendering: block states as indexes into a per-chunk
 * palette, biomes per 4×4×4 quart, packed per-section light, and block-entity and entity NBT that
 * is parsed on first request. A Builder is filled first, by set (or by indexOf plus setIndex) for
 * blocks and by biome, light, blockEntity and entity for the rest. Then build hands its cell array
 * over, and it may run only once. All lookups take absolute block coordinates and turn anything
 * outside this chunk's columns or its minY..maxY range into air, null or -1. After build the chunk
 * holds the builder's biome, light and NBT collections by reference, while the palette is copied
 * into an unmodifiable list.
 */
package eu.mc.sync.logic.services.timelapse;

import eu.mc.sync.logic.services.timelapse.region.RenderNbt;
import eu.mc.sync.logic.services.timelapse.render.api.BlockEntityData;
import eu.mc.sync.logic.services.timelapse.render.api.EntityData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The block content of one chunk.
 * Blocks are stored as palette indexes into the distinct block-state strings
 * of the chunk; air is kept as {@link #AIR} and never enters the palette.
 */
public final class ChunkBlocks {

    /** Palette index of an air block — anything below zero renders as air. */
    public static final int AIR = -1;

    /**
     * Fixed at construction; every lookup compares x >> 4 and z >> 4 against chunkX and chunkZ,
     * and y against minY (inclusive) and maxY (exclusive).
     */
    private final int chunkX;
    private final int chunkZ;
    private final int minY;
    private final int maxY;

    /** Distinct block-state strings of the whole chunk; index → state. */
    private final List<String> palette;

    /** Palette index per cell ({@link #AIR} = air), flat {@code (dy * 16 + z) * 16 + x}. */
    private final int[] cells;

    /** Distinct biome names of the whole chunk, in first-seen order. */
    private final List<String> biomes;

    /** Taken biome index + 1 per 4×4×4 quart, flat {@code ((qy * 4 + qz) * 4 + qx)}; 0 = unknown. */
    private final short[] biomeCells;

    /** Light of the chunk, indexed by section − (minY >> 4), as 4096 packed bytes with the sky nibble high; {@code null} sections carry no light. */
    private final byte[][] light;

    /** The NBT of each block entity (e.g. a chest's inventory), one per block entity of the chunk. */
    private final List<byte[]> blockEntityNbt;
    /** The NBT of the entities in the chunk. */
    private final List<byte[]> entityNbt;

    /**
     * These start as whatever the builder received through details, or null otherwise; the
     * synchronized accessors fill them lazily, so they cannot be final.
     */
    private List<BlockEntityData> blockEntities;
    private List<EntityData> entities;

    /** Whether entities of the chunk were left out of the capture. */
    private final boolean entitiesLeftOut;

    /**
     * Only reached from Builder.build, which passes the cell array it has given up, so the builder
     * cannot write into this chunk's blocks afterwards.
     */
    private ChunkBlocks(Builder builder, int[] cells) {
        this.chunkX = builder.chunkX;
        this.chunkZ = builder.chunkZ;
        this.minY = builder.minY;
        this.maxY = builder.maxY;
        // The palette is copied so that later indexOf calls on the builder cannot grow the list
        // this chunk's cells point into.
        this.palette = Collections.unmodifiableList(new ArrayList<>(builder.palette));
        this.cells = cells;
        this.biomes = builder.biomes;
        this.biomeCells = builder.biomeCells;
        this.light = builder.light;
        this.blockEntityNbt = builder.blockEntityNbt;
        this.entityNbt = builder.entityNbt;
        this.blockEntities = builder.blockEntities;
        this.entities = builder.entities;
        this.entitiesLeftOut = builder.entitiesLeftOut;
    }

    /** Whether some entities of this chunk were left out, so they may be missing. */
    public boolean entitiesLeftOut() {
        return entitiesLeftOut;
    }

    /** Chunk coordinates — block coordinates divided by 16, floored. */
    public int chunkX() { return chunkX; }

    public int chunkZ() { return chunkZ; }

    /** Lowest (inclusive) and highest (exclusive) block Y held; anything outside renders as air. */
    public int minY() { return minY; }

    public int maxY() { return maxY; }

    /** The distinct block-state strings of this chunk. */
    public List<String> palette() { return palette; }

    /** Palette index at the absolute block position, {@link #AIR} for air or out-of-range. */
    public int indexAt(int x, int y, int z) {
        // Arithmetic shift floors toward negative infinity, so x = -17 gives chunk -2 and local x
        // & 15 = 15, matching floor-divided chunk coordinates.
        if ((x >> 4) != chunkX || (z >> 4) != chunkZ || y < minY || y >= maxY) {
            return AIR;
        }
        // Example: local x 3 and z 5 at dy 10 give cell (10 * 16 + 5) * 16 + 3 = 2643; a cell
        // holds AIR wherever no non-air state was set.
        return cells[cell(x & 15, y - minY, z & 15)];
    }

    /** Block-state string at the absolute position, {@code null} for air or out-of-range. */
    public String stateAt(int x, int y, int z) {
        int index = indexAt(x, y, z);
        // AIR must be caught before palette.get, since -1 is not a valid list index.
        return index == AIR ? null : palette.get(index);
    }

    /** Biome of the 4×4×4 quart holding the absolute position, {@code null} when unknown or out of range. */
    public String biomeAt(int x, int y, int z) {
        // biomeCells stays null until the builder records at least one biome, so a chunk without
        // biome data answers null everywhere.
        if (biomeCells == null || (x >> 4) != chunkX || (z >> 4) != chunkZ || y < minY || y >= maxY) {
            return null;
        }
        int biome = biomeCells[biomeCell(minY, x, y, z)];
        // Stored values are the index + 1 so that the array's default 0 means unknown; a stored 3
        // maps to biomes.get(2).
        return biome == 0 ? null : biomes.get(biome - 1);
    }

    /**
     * Packed light at the absolute position as sky light in bits 4–7 and block
     * light in bits 0–3 (each 0–15), or −1 for a position whose section carried
     * none, out of range, or a chunk stored without light.
     */
    public int lightAt(int x, int y, int z) {
        if (light == null || (x >> 4) != chunkX || (z >> 4) != chunkZ || y < minY || y >= maxY) {
            return -1;
        }
        // Sections are counted from minY >> 4; with minY -64, y = -50 lands in slot -4 - (-4) = 0.
        byte[] section = light[(y >> 4) - (minY >> 4)];
        // Cells within a section are ordered y, z, x: y & 15 = 2, z & 15 = 5 and x & 15 = 3 give 2
        // << 8 | 5 << 4 | 3 = 595. The & 0xFF keeps the result in 0..255, so a stored byte never
        // reads as the -1 marker.
        return section == null ? -1 : section[(y & 15) << 8 | (z & 15) << 4 | (x & 15)] & 0xFF;
    }

    /** The block entities of this chunk (e.g. a chest's inventory), parsed on first use. */
    public synchronized List<BlockEntityData> blockEntities() {
        // Skipped when the builder was handed parsed lists through details; synchronized, so
        // concurrent callers parse at most once and then share the same unmodifiable list.
        if (blockEntities == null) {
            List<BlockEntityData> parsed = new ArrayList<>();
            for (byte[] nbt : blockEntityNbt) {
                BlockEntityData entity = RenderNbt.blockEntity(nbt);
                // NBT for which RenderNbt.blockEntity returns null is dropped, so the result may
                // be shorter than the captured NBT list.
                if (entity != null) {
                    parsed.add(entity);
                }
            }
            blockEntities = Collections.unmodifiableList(parsed);
        }
        return blockEntities;
    }

    /** The entities of this chunk, parsed on first use. */
    public synchronized List<EntityData> entities() {
        if (entities == null) {
            List<EntityData> parsed = new ArrayList<>();
            for (byte[] nbt : entityNbt) {
                // One NBT record may yield several entities, so each record's list is appended
                // whole.
                parsed.addAll(RenderNbt.entities(nbt));
            }
            entities = Collections.unmodifiableList(parsed);
        }
        return entities;
    }

    /** Flat 4×4×4-quart index for an absolute position within the chunk, against the chunk bottom. */
    private static int biomeCell(int minY, int x, int y, int z) {
        // Quart rows are counted from minY >> 2, matching the size the builder allocates. Example:
        // minY -64, y -60, z & 15 = 9 and x & 15 = 6 give ((-15 + 16) * 4 + 2) * 4 + 1 = 25.
        return (((y >> 2) - (minY >> 2)) * 4 + ((z & 15) >> 2)) * 4 + ((x & 15) >> 2);
    }

    /**
     * Package-visible so that setIndex writes with the same layout indexAt reads; dy is the height
     * above minY, not an absolute y.
     */
    static int cell(int localX, int dy, int localZ) {
        return (dy * 16 + localZ) * 16 + localX;
    }

    /** Collects block states cell by cell, interning the distinct ones into a palette. */
    public static final class Builder {

        private final int chunkX;
        private final int chunkZ;
        private final int minY;
        private final int maxY;

        private final List<String> palette = new ArrayList<>();
        /**
         * Records every state seen, including air states mapped to AIR, so each distinct string is
         * checked by isAir and interned only once.
         */
        private final Map<String, Integer> indexes = new HashMap<>();
        /** 256 columns × height, palette index per block; {@link #AIR} where air. */
        private int[] cells;
        /** Distinct biome names, in first-seen order. */
        private final List<String> biomes = new ArrayList<>();
        /** Biome index + 1 per 4×4×4 quart; 0 = unknown. */
        private short[] biomeCells;
        /** Light per section (indexed by section − minY>>4) as 4096 packed bytes, sky nibble high. */
        private byte[][] light;
        private final List<byte[]> blockEntityNbt = new ArrayList<>();
        private final List<byte[]> entityNbt = new ArrayList<>();
        private boolean entitiesLeftOut;
        /** The parsed views, when a caller parsed already. */
        private List<BlockEntityData> blockEntities;
        private List<EntityData> entities;

        public Builder(int chunkX, int chunkZ, int minY, int maxY) {
            if (maxY <= minY) {
                throw new IllegalArgumentException("empty height range " + minY + ".." + maxY);
            }
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.minY = minY;
            this.maxY = maxY;
            // Each block layer holds 256 cells, times the height; minY 0 and maxY 16 give 4096.
            // The array is pre-filled with AIR because setIndex never writes AIR.
            this.cells = new int[256 * (maxY - minY)];
            Arrays.fill(cells, AIR);
        }

        /** Records the block state at an absolute position; only this chunk's own blocks are accepted. */
        public Builder set(int x, int y, int z, String state) {
            // Positions outside this chunk are ignored rather than rejected, so callers may feed
            // neighbouring blocks without filtering them first.
            if ((x >> 4) != chunkX || (z >> 4) != chunkZ || y < minY || y >= maxY) {
                return this;
            }
            setIndex(x & 15, y, z & 15, indexOf(state));
            return this;
        }

        /** Palette index of a state, interning new ones; {@link #AIR} blocks are allotted none. */
        public int indexOf(String state) {
            if (state == null) {
                return AIR;
            }
            Integer index = indexes.get(state);
            if (index == null) {
                // Air states get AIR and no palette slot, so the palette holds only non-air states
                // and its indexes stay dense from 0.
                index = isAir(state) ? AIR : palette.size();
                if (index != AIR) {
                    palette.add(state);
                }
                indexes.put(state, index);
            }
            return index;
        }

        /** Records the block state by palette index at a chunk-local position; {@link #AIR} stays air. */
        public void setIndex(int localX, int y, int localZ, int index) {
            // cells is null only after build, so any write after build is refused.
            if (cells == null) {
                throw new IllegalStateException("already built");
            }
            // Because the array starts as AIR, skipping AIR leaves any earlier non-air index in
            // that cell in place.
            if (index != AIR) {
                // No range check here: localX and localZ must be 0..15 and y must lie in
                // minY..maxY - 1 for the index to address the intended cell.
                cells[cell(localX, y - minY, localZ)] = index;
            }
        }

        /** Records the biome of the 4×4×4 quart holding the absolute position; only this chunk is accepted. */
        public Builder biome(int x, int y, int z, String biome) {
            if (biome == null || (x >> 4) != chunkX || (z >> 4) != chunkZ || y < minY || y >= maxY) {
                return this;
            }
            if (biomeCells == null) {
                // One row of 16 quart columns per 4 blocks of height; minY -64 and maxY 320 give
                // (79 - (-16) + 1) * 16 = 1536 entries.
                biomeCells = new short[(((maxY - 1 >> 2) - (minY >> 2)) + 1) * 16];
            }
            // A linear search runs for every recorded quart; the list keeps first-seen order.
            int index = biomes.indexOf(biome);
            if (index < 0) {
                // Stops while the stored index + 1 still fits in a short; further new biomes are
                // dropped and their quarts stay unknown.
                if (biomes.size() >= Short.MAX_VALUE - 1) {
                    return this;
                }
                biomes.add(biome);
                index = biomes.size() - 1;
            }
            biomeCells[biomeCell(minY, x, y, z)] = (short) (index + 1);
            return this;
        }

        /** Records one section's light from its packed nibble arrays (2048 bytes each); {@code null} = no light there. */
        public Builder light(int sectionY, byte[] sky, byte[] block) {
            int bottomSection = minY >> 4;
            // With minY -64 and maxY 320 the sections run from -4 to 19, which gives 24 slots.
            int topSection = maxY - 1 >> 4;
            if (light == null) {
                light = new byte[(topSection - bottomSection) + 1][];
            }
            // Sections outside the chunk's range, and layers of any length other than 2048, are
            // ignored; the slot array is allocated before this check.
            if (sectionY < bottomSection || sectionY > topSection
                    || (sky != null && sky.length != ChunkDetails.LAYER_BYTES)
                    || (block != null && block.length != ChunkDetails.LAYER_BYTES)) {
                return this;
            }
            byte[] combined = new byte[4096];
            for (int i = 0; i < 4096; i++) {
                // Each byte holds two cells, with even indexes in the low nibble and odd ones in
                // the high nibble: byte 0xA3 gives 3 for cell 6 and 10 for cell 7. A missing sky
                // layer counts as full sky light 15, and a missing block layer as 0.
                int skyValue = sky == null ? 15 : (sky[i >> 1] >> ((i & 1) << 2)) & 15;
                int blockValue = block == null ? 0 : (block[i >> 1] >> ((i & 1) << 2)) & 15;
                // Packed with sky in the high nibble, the layout lightAt reads back.
                combined[i] = (byte) (skyValue << 4 | blockValue);
            }
            light[sectionY - bottomSection] = combined;
            return this;
        }

        /** Records the packed sky/block light of one absolute position; only this chunk is accepted. */
        public Builder light(int x, int y, int z, int skyAndBlock) {
            if ((x >> 4) != chunkX || (z >> 4) != chunkZ || y < minY || y >= maxY) {
                return this;
            }
            int bottomSection = minY >> 4;
            if (light == null) {
                light = new byte[((maxY - 1) >> 4) - bottomSection + 1][];
            }
            // Unlike the per-section overload, a section not yet present starts as zeros, so unset
            // cells in a touched section read back as 0, not -1.
            byte[] section = light[(y >> 4) - bottomSection];
            if (section == null) {
                section = new byte[4096];
                light[(y >> 4) - bottomSection] = section;
            }
            // Only the low 8 bits of skyAndBlock are kept, so the caller must pack it as sky << 4
            // | block.
            section[(y & 15) << 8 | (z & 15) << 4 | (x & 15)] = (byte) skyAndBlock;
            return this;
        }

        /** Captures one block entity's NBT, bounded by {@link ChunkDetails#MAX_BLOCK_ENTITIES} per chunk. */
        public Builder blockEntity(byte[] nbt) {
            // Null NBT, or NBT beyond the cap, is dropped without any record of the loss.
            if (nbt != null && blockEntityNbt.size() < ChunkDetails.MAX_BLOCK_ENTITIES) {
                blockEntityNbt.add(nbt);
            }
            return this;
        }

        /** Captures one entity's NBT, bounded by {@link ChunkDetails#MAX_ENTITIES} per chunk. */
        public Builder entity(byte[] nbt) {
            // Reaching the cap here does not set entitiesLeftOut; callers that cut entities short
            // must call entitiesLeftOut themselves.
            if (nbt != null && entityNbt.size() < ChunkDetails.MAX_ENTITIES) {
                entityNbt.add(nbt);
            }
            return this;
        }

        /** Marks that entities of this chunk were left out. */
        public Builder entitiesLeftOut() {
            this.entitiesLeftOut = true;
            return this;
        }

        /**
         * Hands over already-parsed block entities and entities — for callers
         * that parsed them anyway — instead of re-parsing their NBT on first use.
         */
        public void details(List<BlockEntityData> blockEntities, List<EntityData> entities) {
            // The given lists are wrapped, not copied, and in the built chunk they replace lazy
            // parsing of the captured NBT.
            this.blockEntities = Collections.unmodifiableList(blockEntities);
            this.entities = Collections.unmodifiableList(entities);
        }

        public ChunkBlocks build() {
            // Build may run only once: the cell array moves into the chunk and cells becomes null,
            // which also blocks setIndex.
            if (cells == null) {
                throw new IllegalStateException("already built");
            }
            int[] handed = cells;
            cells = null;
            return new ChunkBlocks(this, handed);
        }

        static boolean isAir(String state) {
            if (state == null) {
                return true;
            }
            String id = state;
            // Properties in brackets are cut off before the comparison, so an air id with
            // properties still counts as air; ids are matched exactly, including the unnamespaced
            // "air".
            int bracket = id.indexOf('[');
            if (bracket >= 0) {
                id = id.substring(0, bracket);
            }
            return id.equals("minecraft:air") || id.equals("minecraft:cave_air")
                    || id.equals("minecraft:void_air") || id.equals("air");
        }
    }
}
