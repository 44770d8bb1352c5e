/*
 * Tests of ModelDrawer: parts land where their pivot and rotation put them; quaternions axis angles
 * and rows agree with the euler turns; mirroring is seen and pop restores.
 */
package eu.mc.sync.logic.services.timelapse.render.part;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModelDrawerTest {

    private static final Texture TEXTURE = Texture.still("minecraft:test", 1, 1, new int[] {0xFFFFFFFF});

    @Test
    void partsLandWhereTheirPivotAndRotationPutThem() {
        // A child part 24 px up, turned a quarter about y, with one quad whose first corner is
        // 16 px along its +x: that corner lands one block towards -z, 1.5 blocks up.
        ModelPart root = ModelPart.layer(JsonParser.parseString("""
                {"root": {"children": {"arm": {"pivot": [0, 24, 0], "rotation": [0, 1.5707964, 0],
                  "quads": [[[16, 0, 0, 0, 0], [16, 0, 16, 1, 0], [16, 16, 16, 1, 1], [16, 16, 0, 0, 1]]]}}}}""").getAsJsonObject());
        Mesh mesh = new Mesh();
        new ModelDrawer().draw(root, Posing.REST, PoseStack.at(10, 0, 0), Surface.cutout(TEXTURE), 15, 0, mesh, null);
        assertEquals(1, mesh.size());
        float[] v = mesh.vertices();
        assertArrayEquals(new float[] {10, 1.5f, -1}, new float[] {v[0], v[1], v[2]}, 1e-5f);
    }

    @Test
    void quaternionsAxisAnglesAndRowsAgreeWithTheEulerTurns() {
        float[] expected = new float[3];
        float[] got = new float[3];
        new PoseStack().rotateYDegrees(90).point(1, 0, 0, expected, 0);
        double half = Math.PI / 4;
        new PoseStack().rotate(0, Math.sin(half), 0, Math.cos(half)).point(1, 0, 0, got, 0);
        assertArrayEquals(expected, got, 1e-6f);

        // translation, then left rotation, then scale: (1, 0, 0) → (2, 0, 0) → (0, 0, -2) → (1, 0, -2).
        JsonObject t = JsonParser.parseString("""
                {"translation": [1, 0, 0], "left_rotation": {"angle": 1.5707964, "axis": [0, 1, 0]},
                 "scale": [2, 2, 2], "right_rotation": [0, 0, 0, 1]}""").getAsJsonObject();
        new PoseStack().transformation(t).point(1, 0, 0, got, 0);
        assertArrayEquals(new float[] {1, 0, -2}, got, 1e-6f);

        new PoseStack().multiply(PoseStack.ofRows(new float[] {0, 0, 1, 5, 0, 1, 0, 0, -1, 0, 0, 0, 0, 0, 0, 1})).point(1, 0, 0, got, 0);
        assertArrayEquals(new float[] {5, 0, -1}, got, 1e-6f);
    }

    @Test
    void mirroringIsSeenAndPopRestores() {
        PoseStack pose = new PoseStack();
        pose.push();
        assertTrue(pose.scale(-1, -1, 1).rotateX(0.3f).scale(1, 1, -1).mirrors());
        pose.pop();
        assertFalse(pose.mirrors());
        assertArrayEquals(new double[] {0, 0, 0}, pose.origin());
    }
}
