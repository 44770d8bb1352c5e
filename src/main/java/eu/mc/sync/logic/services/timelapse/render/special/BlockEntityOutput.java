/*
 * Collects what a block entity renderer draws. A placed-block instance takes its pose from the
 * block position and samples sky and block light once at the block centre. The other constructor
 * takes an explicit pose and fixed light. Renderers read the position and tick for animation, then
 * call quad for raw faces or model for model parts. Each call composes onto the world pose and
 * writes into the same mesh with this entity's light, reusing one writer and one drawer.
 */
package eu.mc.sync.logic.services.timelapse.render.special;

import eu.mc.sync.logic.services.timelapse.render.api.Layer;
import eu.mc.sync.logic.services.timelapse.render.api.LightProbe;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;
import eu.mc.sync.logic.services.timelapse.render.part.ModelDrawer;
import eu.mc.sync.logic.services.timelapse.render.part.ModelPart;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;
import eu.mc.sync.logic.services.timelapse.render.part.Posing;
import eu.mc.sync.logic.services.timelapse.render.part.QuadWriter;
import eu.mc.sync.logic.services.timelapse.render.part.Surface;

import java.util.function.Function;

/**
 * The sink block entity renderers draw into: it places local geometry with
 * the world pose, lights it with the entity's sky and block light, and writes
 * the quads into the mesh.
 */
final class BlockEntityOutput {
    static final int FULL_BRIGHT = 15;

    private final Mesh mesh;
    private final PoseStack toWorld;
    private final int x;
    private final int y;
    private final int z;
    private final float sky;
    private final float block;
    private final long tick;
    private final QuadWriter writer = new QuadWriter();
    private final ModelDrawer drawer = new ModelDrawer();

    /** A placed block entity: the model rides the block origin, lit at the block centre. */
    BlockEntityOutput(Mesh mesh, LightProbe light, int x, int y, int z, long tick) {
        // Light is sampled once at the block centre, so every quad of the entity shares one sky
        // and one block level.
        this(mesh, PoseStack.at(x, y, z), x, y, z,
                light.sky(x + 0.5, y + 0.5, z + 0.5),
                light.block(x + 0.5, y + 0.5, z + 0.5), tick);
    }

    /** An explicit pose and fixed light, at the origin and tick 0. */
    BlockEntityOutput(Mesh mesh, PoseStack pose, float sky, float block) {
        // Position and tick are zero, so renderers that key animation off them always see the same
        // phase: the banner phase is floorMod(0, 100)/100 = 0.
        this(mesh, pose, 0, 0, 0, sky, block, 0L);
    }

    private BlockEntityOutput(Mesh mesh, PoseStack toWorld, int x, int y, int z,
                              float sky, float block, long tick) {
        this.mesh = mesh;
        this.toWorld = toWorld;
        this.x = x;
        this.y = y;
        this.z = z;
        this.sky = sky;
        this.block = block;
        this.tick = tick;
    }

    /** The block position the entity renderer is drawing. */
    int x() {
        return x;
    }

    int y() {
        return y;
    }

    int z() {
        return z;
    }

    /** The game tick the frame is rendered at. */
    long tick() {
        return tick;
    }

    void quad(float[] local, float[] uv, Texture texture, Layer layer, int tint,
              int emission, boolean shade, boolean doubleSided) {
        // Emissive quads are lit at least to their emission: block light 3 with emission 15 writes
        // 15, while sky light is passed unchanged.
        writer.light(sky, Math.max(block, emission))
                .quad(mesh, toWorld, local, uv, 1f,
                        new Surface(texture, layer, tint, emission, shade, doubleSided));
    }

    /**
     * Emits a model at {@code posing} under {@code local}, lit with this
     * entity's light. A null pose or surface texture emits nothing.
     */
    void model(ModelPart model, Posing posing, PoseStack local, Surface surface) {
        if (local == null || surface.texture() == null) return;
        // Copying keeps toWorld unchanged for later calls; the local pose is multiplied on after
        // the world pose.
        drawer.draw(model, posing, toWorld.copy().multiply(local), surface, sky, block, mesh, null);
    }

    /** {@link #model} with per-part surfaces. */
    void model(ModelPart model, Posing posing, PoseStack local, Function<String, Surface> surfaces) {
        // Unlike the single-surface overload, no texture check happens here, since each part's
        // surface comes from the function.
        if (local == null) return;
        drawer.draw(model, posing, toWorld.copy().multiply(local), surfaces, sky, block, mesh, null);
    }
}
