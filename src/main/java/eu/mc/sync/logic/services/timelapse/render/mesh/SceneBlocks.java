/*
 * Precomputes, once per palette id of the RenderWorld, each state's opaque-face mask,
 * ambient-occlusion flag and emission level, so per-cell queries become array reads. Meshers share
 * one instance for neighbour states, culling and light. A negative id means no state and reads as
 * not opaque, not full and not emitting. Light goes through brightness, which prefers recorded
 * world light and otherwise guesses from solidity, and lightCoords, which lifts block light to an
 * emitter's level.
 */
package eu.mc.sync.logic.services.timelapse.render.mesh;

import eu.mc.sync.logic.services.timelapse.render.api.BakedBlock;
import eu.mc.sync.logic.services.timelapse.render.api.RenderWorld;

import java.util.List;

/**
 * The shared, read-only block context a {@link SectionMesher} resolves against.
 * It caches per palette entry the opaque faces, ambient-occlusion occlusion and
 * light emission of each state, and owns the per-cell light reads.
 */
final class SceneBlocks {

    /** All six faces opaque: a face-culled full cube. */
    static final int ALL_FACES = 63;

    private final RenderWorld world;
    private final BlockSource source;
    /**
     * Indexed by palette id; ids returned by stateAt must stay within the palette list read at
     * construction.
     */
    private final String[] states;
    private final int[] opaqueFaces;     // per palette id: bitmask of fully opaque, full-cube faces
    private final boolean[] occludesAo;
    private final int[] lightEmission;

    SceneBlocks(RenderWorld world, BlockSource source) {
        this.world = world;
        this.source = source;
        List<String> palette = world.palette();
        int size = palette.size();
        this.states = palette.toArray(new String[0]);
        this.opaqueFaces = new int[size];
        this.occludesAo = new boolean[size];
        this.lightEmission = new int[size];
        for (int i = 0; i < size; i++) {
            String state = this.states[i];
            // Masks come from the model baked at the origin, so every position of a state shares
            // them.
            BakedBlock block = source.block(state, 0, 0, 0);
            // A state with no quads neither hides faces nor occludes AO, whatever its model
            // reports.
            boolean drawn = !block.quads().isEmpty();
            opaqueFaces[i] = drawn ? block.opaqueFaces() : 0;
            occludesAo[i] = drawn && block.occludesAo();
            lightEmission[i] = source.lightEmission(state);
        }
    }

    RenderWorld world() {
        return world;
    }

    BlockSource source() {
        return source;
    }

    int state(int x, int y, int z) {
        return world.stateAt(x, y, z);
    }

    String stateString(int state) {
        return states[state];
    }

    int opaqueFaces(int state) {
        return state < 0 ? 0 : opaqueFaces[state];
    }

    /** Whether all six faces of the state are opaque. */
    boolean solidRender(int state) {
        return opaqueFaces(state) == ALL_FACES;
    }

    /** Whether the state is drawn and occludes ambient occlusion. */
    boolean fullBlock(int state) {
        return state >= 0 && occludesAo[state];
    }

    float shadeBrightness(int state) {
        return fullBlock(state) ? 0.2F : 1.0F;
    }

    /** The light level the state emits; 0 for no state. */
    int lightEmission(int state) {
        return state < 0 ? 0 : lightEmission[state];
    }

    /**
     * The packed light at a cell, with block light raised to the emission of
     * the cell's own state.
     */
    int lightCoords(int x, int y, int z) {
        return lightCoords(x, y, z, state(x, y, z));
    }

    /** As {@link #lightCoords(int, int, int)}, with block light raised to {@code emitter}'s emission. */
    int lightCoords(int x, int y, int z, int emitter) {
        int packed = brightness(x, y, z);
        int block = LightCoords.block(packed);
        int emission = lightEmission(emitter);
        // Only the low byte changes: bits 16 to 23 of packed are kept and emission << 4 is
        // written, so an emitter at level 10 over block light 3 sets the low byte to 160.
        return block < emission
                ? (packed & 0xFF0000) | (emission << 4)
                : packed;
    }

    /**
     * The packed light a vertex samples at a one-block lattice coordinate, on
     * the world's {@code 0..15} scale. Without recorded light, solid cells are
     * dark and others get full sky light.
     */
    int brightness(int x, int y, int z) {
        int light = world.lightAt(x, y, z);
        // -1 means no recorded light; otherwise the low nibble becomes block light and the next
        // nibble sky light, so 0xE3 gives block 3 and sky 14.
        if (light != -1) {
            return LightCoords.pack(light & 15, light >> 4 & 15);
        }
        int state = state(x, y, z);
        // The fallback treats a cell as fully dark only when all six faces of its state are
        // opaque.
        return solidRender(state) ? 0 : LightCoords.pack(0, 15);
    }
}
