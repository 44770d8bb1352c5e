/*
 * Builds a painting as a grid of one-block cells. Each cell gets a front quad textured with its
 * share of the variant artwork and a back quad, and cells on the outer rows and columns also get
 * edge quads. The variant is read either inline from the entity's variant object or from a
 * painting_variant JSON asset named by an id string. Nothing is drawn if the variant, its front
 * texture or the shared back texture is missing. Each cell is lit by sampling the light probe at
 * its transformed center.
 */
package eu.mc.sync.logic.services.timelapse.render.object;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.EntityData;
import eu.mc.sync.logic.services.timelapse.render.api.Ids;
import eu.mc.sync.logic.services.timelapse.render.api.Json;
import eu.mc.sync.logic.services.timelapse.render.api.Layer;
import eu.mc.sync.logic.services.timelapse.render.api.LightProbe;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;
import eu.mc.sync.logic.services.timelapse.render.mesh.MeshOptions;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;
import eu.mc.sync.logic.services.timelapse.render.part.QuadWriter;
import eu.mc.sync.logic.services.timelapse.render.part.Surface;

import java.util.Optional;

/** Draws painting artwork together with its back and edges. */
final class Paintings implements ObjectRenderer {

    /**
     * Half the slab thickness along local z: the front face sits at -HALF_DEPTH and the back at
     * +HALF_DEPTH.
     */
    private static final float HALF_DEPTH = 0.03125F;
    /**
     * V extent of the edge quads, so edges sample only a thin strip at the top of the back
     * texture.
     */
    private static final float EDGE = 0.0625F;

    /** One painting-variant asset and its block span. */
    record Variant(int width, int height, String asset) {}

    private final Assets assets;
    /**
     * Loaded once and shared by every painting; while it is absent, render always returns false.
     */
    private final Optional<Texture> back;

    Paintings(Assets assets) {
        this.assets = assets;
        this.back = assets.texture("painting/back");
    }

    @Override
    public boolean render(EntityData entity, LightProbe light, MeshOptions.View view, Mesh out) {
        JsonObject data = entity.data();
        Variant variant = variant(data.get("variant"));
        if (variant == null) return false;
        Optional<Texture> front = assets.texture("painting/" + variant.asset());
        if (front.isEmpty() || back.isEmpty()) return false;

        // The lowercase facing key is read first, then Facing, then 0.
        int quarters = Json.integer(data, "facing", Json.integer(data, "Facing", 0));
        // Turns quarter turns into yaw. floorMod keeps the value in 0..3, so -1 becomes 3 and
        // gives 180 - 270 = -90 degrees, while 0 gives 180.
        double angle = 180 - Math.floorMod(quarters, 4) * 90;

        PoseStack pose = PoseStack.at(entity.x(), entity.y(), entity.z()).rotateYDegrees(angle);
        QuadWriter writer = new QuadWriter();
        float width = variant.width();
        float height = variant.height();
        for (int x = 0; x < variant.width(); x++) {
            for (int y = 0; y < variant.height(); y++) {
                // The offsets center the grid on the entity: for width 3, x=0 starts at -1.5 and
                // x=2 ends at 1.5.
                float a = -width / 2f + x;
                float b = -height / 2f + y;
                float[] point = new float[3];
                // Transforms the cell center into world space, so the light sample matches this
                // cell rather than the entity origin.
                pose.point(new float[] {a + 0.5F, b + 0.5F, 0F}, 0, point, 0);
                writer.light(light.sky(point[0], point[1], point[2]),
                        light.block(point[0], point[1], point[2]));
                cell(pose, a, b, width, height, x, y, front.get(), writer, out);
            }
        }
        return true;
    }

    private void cell(PoseStack pose, float xa, float y0, float w, float h, int col, int row,
                      Texture front, QuadWriter writer, Mesh out) {
        float xb = xa + 1;
        float y1 = y0 + 1;
        float z0 = -HALF_DEPTH;
        float z1 = HALF_DEPTH;
        // U and V count from the far end: with w=4, col 0 samples 0.75..1.0; with h=2, row 0
        // samples 0.5..1.0.
        float u0 = (w - col - 1) / w;
        float u1 = (w - col) / w;
        float vt0 = (h - row - 1) / h;
        float vt1 = (h - row) / h;

        quad(pose, new float[] {xb, y1, z0, xb, y0, z0, xa, y0, z0, xa, y1, z0},
                new float[] {u0, vt0, u0, vt1, u1, vt1, u1, vt0}, front, writer, out);

        Texture backTexture = back.get();
        // The back uses the whole back texture on every cell, not a share of it.
        quad(pose, new float[] {xa, y1, z1, xa, y0, z1, xb, y0, z1, xb, y1, z1},
                new float[] {0, 0, 0, 1, 1, 1, 1, 0}, backTexture, writer, out);
        float[] edge = {0, 0, 0, EDGE, 1, EDGE, 1, 0};
        // Edge quads are emitted only on the boundary: the top on the last row, the bottom on row
        // 0, and the sides on the first and last columns. A 1x1 painting gets all four.
        if (row == (int) h - 1) quad(pose, new float[] {xa, y1, z0, xa, y1, z1, xb, y1, z1, xb, y1, z0}, edge, backTexture, writer, out);
        if (row == 0) quad(pose, new float[] {xa, y0, z1, xa, y0, z0, xb, y0, z0, xb, y0, z1}, edge, backTexture, writer, out);
        if (col == 0) quad(pose, new float[] {xa, y1, z0, xa, y0, z0, xa, y0, z1, xa, y1, z1}, edge, backTexture, writer, out);
        if (col == (int) w - 1) quad(pose, new float[] {xb, y1, z1, xb, y0, z1, xb, y0, z0, xb, y1, z0}, edge, backTexture, writer, out);
    }

    private static void quad(PoseStack pose, float[] xyz, float[] uvs, Texture texture, QuadWriter writer, Mesh out) {
        // Every face is solid with a white tint and the same flags; only the texture and
        // coordinates differ.
        writer.quad(out, pose, xyz, uvs, 1, new Surface(texture, Layer.SOLID, 0xFFFFFF, 0, true, false));
    }

    /**
     * Returns null for null input, for a missing or non-object data asset, or for a missing
     * asset_id. Width and height are clamped to at least 1, so a zero or negative size still draws
     * one cell.
     */
    Variant variant(JsonElement value) {
        if (value == null) return null;
        JsonObject record;
        if (value.isJsonObject()) {
            record = value.getAsJsonObject();
        } else {
            String id = Ids.path(value.getAsString());
            Optional<JsonElement> data = assets.data("painting_variant/" + id + ".json");
            if (data.isEmpty() || !data.get().isJsonObject()) return null;
            record = data.get().getAsJsonObject();
        }
        String asset = Json.string(record, "asset_id", null);
        if (asset == null) return null;
        return new Variant(Math.max(1, Json.integer(record, "width", 1)),
                Math.max(1, Json.integer(record, "height", 1)), Ids.path(asset));
    }
}
