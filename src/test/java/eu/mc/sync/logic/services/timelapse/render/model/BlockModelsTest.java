/*
 * Tests of BlockModels: variant turns move the model where the blockstate says; quarter turns are
 * exact and compose as rotations.
 */
package eu.mc.sync.logic.services.timelapse.render.model;

import eu.mc.sync.logic.services.timelapse.render.api.BakedQuad;
import eu.mc.sync.logic.services.timelapse.render.api.MemoryAssets;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class BlockModelsTest {

    /** A quarter block filling the bottom west quarter (x 0..8, y 0..8) of the cell. */
    private static final MemoryAssets ASSETS = new MemoryAssets()
            .file("blockstates/half.json", """
                    {"variants": {"facing=west": {"model": "block/half"}, "facing=north": {"model": "block/half", "y": 90},
                                  "facing=south": {"model": "block/half", "x": 90}}}""")
            .file("models/block/half.json", """
                    {"textures": {"all": "block/stone"}, "elements": [{"from": [0, 0, 0], "to": [8, 8, 16],
                      "faces": {"up": {"texture": "#all"}, "east": {"texture": "#all"}}}]}""")
            .sprite("block/stone");

    @Test
    void variantTurnsMoveTheModelWhereTheBlockstateSays() {
        BlockModels models = BlockModels.bake(ASSETS);
        assertArrayEquals(new float[] {0, 0, 0, 0.5f, 0.5f, 1}, bounds(models.forState("minecraft:half[facing=west]").quads()));
        // y = 90 turns clockwise seen from above: the west quarter becomes the north one.
        assertArrayEquals(new float[] {0, 0, 0, 1, 0.5f, 0.5f}, bounds(models.forState("minecraft:half[facing=north]").quads()));
        // x = 90 tips the bottom over to the south, the west side staying west.
        assertArrayEquals(new float[] {0, 0, 0.5f, 0.5f, 1, 1}, bounds(models.forState("minecraft:half[facing=south]").quads()));
    }

    @Test
    void quarterTurnsAreExactAndComposeAsRotations() {
        // +z (south) to +x (east) under y 90; +z to +y under x -90; four quarter turns are none.
        Matrix3 y90 = Matrix3.rotation(1, 90);
        assertEquals(1f, y90.x(0, 0, 1));
        assertEquals(1f, Matrix3.rotation(0, -90).y(0, 0, 1));
        assertEquals(true, y90.times(y90).times(y90).times(y90).isIdentity());
        assertEquals(true, y90.times(y90.transposed()).isIdentity());
    }

    private static float[] bounds(List<BakedQuad> quads) {
        float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (BakedQuad q : quads) {
            for (int i = 0; i < 12; i++) {
                b[i % 3] = Math.min(b[i % 3], q.xyz()[i]);
                b[3 + i % 3] = Math.max(b[3 + i % 3], q.xyz()[i]);
            }
        }
        return b;
    }
}
