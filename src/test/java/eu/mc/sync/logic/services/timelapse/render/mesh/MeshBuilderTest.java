/*
 * Tests of MeshBuilder: cube faces against a neighbour are culled; hollow water is filled down to
 * the captured bed.
 */
package eu.mc.sync.logic.services.timelapse.render.mesh;

import eu.mc.sync.logic.services.timelapse.Box;
import eu.mc.sync.logic.services.timelapse.render.api.BlockEntityData;
import eu.mc.sync.logic.services.timelapse.render.api.EntityData;
import eu.mc.sync.logic.services.timelapse.render.api.FarTerrain;
import eu.mc.sync.logic.services.timelapse.render.api.MemoryAssets;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.api.RenderWorld;
import eu.mc.sync.logic.services.timelapse.render.model.BlockModels;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Meshes built from a small in-memory asset set and a map-backed world, checking face culling and
 * the water fill.
 */
class MeshBuilderTest {

    /**
     * Full 16 px cube whose every face names its own direction as its cullface, so a face goes
     * whenever a full neighbour sits on that side.
     */
    private static final String CUBE = """
            {"textures": {"all": "block/stone"}, "elements": [{"from": [0, 0, 0], "to": [16, 16, 16], "faces": {
              "down": {"texture": "#all", "cullface": "down"}, "up": {"texture": "#all", "cullface": "up"},
              "north": {"texture": "#all", "cullface": "north"}, "south": {"texture": "#all", "cullface": "south"},
              "west": {"texture": "#all", "cullface": "west"}, "east": {"texture": "#all", "cullface": "east"}}}]}""";

    /**
     * The empty variant key maps every stone state to the cube model; the sprite gives its texture
     * a place to resolve to.
     */
    private static final MemoryAssets ASSETS = new MemoryAssets()
            .file("blockstates/stone.json", "{\"variants\": {\"\": {\"model\": \"minecraft:block/stone\"}}}")
            .file("models/block/stone.json", CUBE)
            .sprite("block/stone");

    @Test
    void cubeFacesAgainstANeighbourAreCulled() {
        TestWorld world = new TestWorld().put(0, 64, 0, "minecraft:stone");
        // A lone cube keeps all six faces.
        assertEquals(6, mesh(world).size());
        // The touching faces of two neighbours go: 12 faces less 2.
        world.put(1, 64, 0, "minecraft:stone");
        Mesh mesh = mesh(world);
        assertEquals(10, mesh.size());
        // The first float of a quad's first vertex is its x. A face pointing along x at x = 1
        // could only be one of the two faces on the shared plane between the cubes.
        for (int q = 0; q < mesh.size(); q++) {
            float x = mesh.vertices()[q * 4 * Mesh.VERTEX_FLOATS];
            assertTrue(mesh.normalX(q) == 0 || x != 1, "a face between the cubes survived");
        }
    }

    @Test
    void hollowWaterIsFilledDownToTheCapturedBed() {
        // Surface water over a stone bed 44 blocks down, with two whole sections between them not
        // captured; a second water column has no bed, a third has a dry top.
        TestWorld world = new TestWorld()
                .put(0, 64, 0, "minecraft:water[level=0]").put(0, 20, 0, "minecraft:stone")
                .put(3, 64, 0, "minecraft:water[level=0]")
                .put(5, 64, 0, "minecraft:stone").put(5, 20, 0, "minecraft:stone");
        // Column 0 has surface water over a stone bed, column 3 has water with nothing below, and
        // column 5 is stone at both heights.
        FilledWorld filled = FilledWorld.of(SectionedWorld.of(world), null);
        int water = filled.palette().indexOf("minecraft:water[level=0]");
        // The fill runs from just under the surface (63) down to just above the bed (21), so the
        // stone at y 20 is not overwritten.
        assertEquals(water, filled.stateAt(0, 63, 0));
        assertEquals(water, filled.stateAt(0, 40, 0));
        assertEquals(water, filled.stateAt(0, 21, 0));
        // Without a captured bed below it, the column is not filled and stays UNKNOWN.
        assertEquals(RenderWorld.UNKNOWN, filled.stateAt(3, 40, 0));
        // A column whose top block is stone gets no water.
        assertEquals(RenderWorld.UNKNOWN, filled.stateAt(5, 40, 0));
        List<Integer> sections = new ArrayList<>();
        filled.forEachSection(key -> sections.add(RenderWorld.sectionY(key)));
        // With 16-block sections, y 20 is in section 1 and y 64 in section 4. Sections 2 and 3
        // hold no captured block and show up only because the fill reaches them.
        assertEquals(List.of(1, 2, 3, 4), sections);
        int[] filledInSection2 = {0};
        // Section 2 spans y 32..47, and only column 0 is filled there, one water block per level:
        // 16 blocks.
        filled.forEachBlockIn(0, 2, 0, (x, y, z, state) -> filledInSection2[0]++);
        assertEquals(16, filledInSection2[0]);
    }

    private static Mesh mesh(RenderWorld world) {
        MeshBuilder builder = new MeshBuilder(new ModelBlockSource(BlockModels.bake(ASSETS), ASSETS), ASSETS, MeshPasses.NONE, 0);
        // The common pool lets the build run in parallel; the result must not depend on the order
        // of the work.
        return builder.build(world, MeshOptions.DEFAULT, ForkJoinPool.commonPool());
    }

    /** Loose blocks in a box well away from them, so no edge skirt hangs from them. */
    private static final class TestWorld implements RenderWorld {
        /**
         * Palette indices follow the order in which states first appear; the LinkedHashMap makes
         * forEachBlock visit blocks in the order they were put.
         */
        private final List<String> palette = new ArrayList<>();
        private final Map<List<Integer>, Integer> blocks = new LinkedHashMap<>();

        TestWorld put(int x, int y, int z, String state) {
            if (!palette.contains(state)) palette.add(state);
            // A second put at the same coordinates replaces the state held there.
            blocks.put(List.of(x, y, z), palette.indexOf(state));
            return this;
        }

        @Override public String world() { return "world"; }
        @Override public String dimension() { return "minecraft:overworld"; }
        @Override public long time() { return 0; }
        @Override public long gameTick() { return 0; }
        @Override public Box focus() { return bounds(); }
        @Override public Box bounds() { return Box.of(-8, 0, -8, 8, 100, 8); }
        @Override public List<String> palette() { return palette; }

        @Override
        public void forEachBlock(BlockVisitor visitor) {
            blocks.forEach((at, state) -> visitor.block(at.get(0), at.get(1), at.get(2), state));
        }

        @Override
        public int stateAt(int x, int y, int z) {
            // Unset positions read as UNKNOWN rather than as a placed block, which is how the
            // water fill tells uncaptured space apart.
            return blocks.getOrDefault(List.of(x, y, z), UNKNOWN);
        }

        @Override public List<String> biomes() { return List.of("minecraft:plains"); }
        @Override public int biomeAt(int x, int y, int z) { return 0; }
        @Override public int lightAt(int x, int y, int z) { return -1; }
        @Override public List<BlockEntityData> blockEntities() { return List.of(); }
        @Override public List<EntityData> entities() { return List.of(); }
        @Override public FarTerrain far() { return null; }
    }
}
