/*
 * Tests of BlockEntityRenderers: chest draws its layer under the dumped column major transform;
 * chest item draws through its special model; signs draw their board and only standing ones their
 * stick.
 */
package eu.mc.sync.logic.services.timelapse.render.special;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.mc.sync.logic.services.timelapse.render.api.BakedBlock;
import eu.mc.sync.logic.services.timelapse.render.api.BlockEntityData;
import eu.mc.sync.logic.services.timelapse.render.api.LightProbe;
import eu.mc.sync.logic.services.timelapse.render.api.MemoryAssets;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.item.DisplayContext;
import eu.mc.sync.logic.services.timelapse.render.item.ItemLight;
import eu.mc.sync.logic.services.timelapse.render.item.ItemRenderer;
import eu.mc.sync.logic.services.timelapse.render.item.ItemStack;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Block-entity and item renderers driven entirely by the in-memory tables below, checking where a
 * part lands and how many quads each state draws.
 */
class BlockEntityRenderersTest {

    /** One 16 px square in the x-y plane, enough to see where a part lands. */
    private static final String SQUARE = "\"quads\": [[[0, 0, 0, 0, 0], [16, 0, 0, 1, 0], [16, 16, 0, 1, 1], [0, 16, 0, 0, 1]]]";

    /**
     * The chest table has a transform only for north and names the "minecraft:chest" layer for
     * single chests. The entity models give the chest one bottom square and the oak sign two
     * squares, the board and the stick.
     */
    private static final MemoryAssets ASSETS = new MemoryAssets()
            .section("specialModels", """
                    {"tables": {
                      "renderer.blockentity.ChestRenderer": {
                        "TRANSFORMATIONS": {"north": [1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0.25, 0, 0, 1]},
                        "LAYERS": {"single": "minecraft:chest"}},
                      "renderer.Sheets": {"CHEST_REGULAR": {"single": {"atlasLocation": "minecraft:textures/atlas/chest.png",
                                                                       "texture": "minecraft:entity/chest/normal"}}}}}""")
            .section("entityModels", "{\"minecraft:chest#main\": {\"root\": {\"children\": {\"bottom\": {" + SQUARE + "}}}},"
                    + "\"minecraft:sign/oak#main\": {\"root\": {\"children\": {\"sign\": {" + SQUARE + "}, \"stick\": {" + SQUARE + "}}}}}")
            .file("items/chest.json", """
                    {"model": {"type": "minecraft:special", "base": "minecraft:item/chest",
                               "model": {"type": "minecraft:chest", "texture": "minecraft:normal"}}}""")
            .sprite("entity/chest/normal")
            .sprite("entity/signs/oak");

    /**
     * Constant full sky light, no block light and a white tint, so the light probe changes no
     * positions or counts.
     */
    private static final LightProbe DAYLIGHT = new LightProbe() {
        @Override public float sky(double x, double y, double z) { return 15; }
        @Override public float block(double x, double y, double z) { return 0; }
        @Override public int tint(BakedBlock.Tint kind, double x, double y, double z) { return 0xFFFFFF; }
    };

    /**
     * The model lookup returns an empty list for every model, so the chest item's one quad can
     * only come from its special model.
     */
    private final ItemRenderer items = new ItemRenderer(ASSETS, model -> List.of());
    private final BlockEntityRenderers renderers = new BlockEntityRenderers(ASSETS, items, null);

    @Test
    void chestDrawsItsLayerUnderTheDumpedColumnMajorTransform() {
        // The square's first corner (0,0,0) lands at the block origin (5, 64, 7) plus the
        // transform's translation.
        Mesh mesh = render(5, 64, 7, "minecraft:chest[facing=north,type=single]", new JsonObject());
        assertEquals(1, mesh.size());
        float[] v = mesh.vertices();
        // The translation sits in the last column of the dumped matrix: 0.25 along x.
        assertArrayEquals(new float[] {5.25f, 64, 7}, new float[] {v[0], v[1], v[2]}, 1e-5f);
        // A facing the dump has no transform for draws nothing.
        assertEquals(0, render(5, 64, 7, "minecraft:chest[facing=south,type=single]", new JsonObject()).size());
    }

    @Test
    void chestItemDrawsThroughItsSpecialModel() {
        Mesh mesh = new Mesh();
        // render returns true and adds exactly one quad, the chest's bottom square.
        assertTrue(items.render(ItemStack.of("minecraft:chest"), DisplayContext.GUI, new PoseStack(), ItemLight.FULL, mesh));
        assertEquals(1, mesh.size());
    }

    @Test
    void signsDrawTheirBoardAndOnlyStandingOnesTheirStick() {
        // The message is JSON text inside a JSON string, hence the doubled escapes; the counts
        // below show it adds no quads here.
        JsonObject text = JsonParser.parseString("{\"front_text\": {\"messages\": [\"\\\"hi\\\"\", \"\", \"\", \"\"]}}").getAsJsonObject();
        // A standing sign draws both the board and the stick (2 quads), and a wall sign draws the
        // board alone (1 quad).
        assertEquals(2, render(0, 70, 0, "minecraft:oak_sign[rotation=4]", text).size());
        assertEquals(1, render(0, 70, 0, "minecraft:oak_wall_sign[facing=east]", text).size());
    }

    private Mesh render(int x, int y, int z, String state, JsonObject data) {
        Mesh mesh = new Mesh();
        // The same generic entity type is passed for chests and signs, so what is drawn follows
        // from the block state string alone.
        renderers.render(new BlockEntityData(x, y, z, "minecraft:block", data), state, mesh, DAYLIGHT);
        return mesh;
    }
}
