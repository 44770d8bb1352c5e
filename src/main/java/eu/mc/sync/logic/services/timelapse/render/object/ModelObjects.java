/*
 * Renders one of two fixed entity models, chosen by type: any type ending in end_crystal draws the
 * crystal, and every other type draws the leash knot. Leashes also calls this to draw fence knots
 * the world does not list. Model parts and textures are loaded once in the constructor and stay
 * empty when missing, and render then returns false. Both models are lit from a probe half a block
 * above the entity position.
 */
package eu.mc.sync.logic.services.timelapse.render.object;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.EntityData;
import eu.mc.sync.logic.services.timelapse.render.api.Json;
import eu.mc.sync.logic.services.timelapse.render.api.LightProbe;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;
import eu.mc.sync.logic.services.timelapse.render.item.ItemLight;
import eu.mc.sync.logic.services.timelapse.render.mesh.MeshOptions;
import eu.mc.sync.logic.services.timelapse.render.part.ModelDrawer;
import eu.mc.sync.logic.services.timelapse.render.part.ModelLayers;
import eu.mc.sync.logic.services.timelapse.render.part.ModelPart;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;
import eu.mc.sync.logic.services.timelapse.render.part.Posing;
import eu.mc.sync.logic.services.timelapse.render.part.Surface;

import java.util.Optional;

/**
 * Draws end crystals and leash knots from their entity models. End crystals read "ShowBottom" from
 * their data to hide the base.
 */
final class ModelObjects implements ObjectRenderer {

    /** Rotation of the crystal's glass and cube: 60 degrees about the normalized (1, 0, 1) axis. */
    private static final PoseStack TILT = new PoseStack().rotate(
            Math.sin(0.5235987755982988) * Math.sin(0.7853981633974483),
            0.0,
            Math.sin(0.5235987755982988) * Math.sin(0.7853981633974483),
            Math.cos(0.5235987755982988));

    /** Offset of the outer glass. */
    private static final float[] LIFT = {0.0F, -8.8F, 0.0F};

    /**
     * Each is empty when the assets lack it; render checks the part and its texture together
     * before drawing.
     */
    private final Optional<ModelPart> crystal;
    private final Optional<Texture> crystalTexture;
    private final Optional<ModelPart> knot;
    private final Optional<Texture> knotTexture;

    /** Prepares crystal and leash-knot assets. */
    ModelObjects(Assets assets) {
        this.crystal = ModelLayers.of(assets).get("end_crystal");
        this.crystalTexture = assets.texture("entity/end_crystal/end_crystal");
        this.knot = ModelLayers.of(assets).get("leash_knot");
        this.knotTexture = assets.texture("entity/lead_knot/lead_knot");
    }

    @Override
    public boolean render(EntityData e, LightProbe probe, MeshOptions.View view, Mesh out) {
        // Light is sampled 0.5 above the entity base rather than at the base itself.
        ItemLight light = ItemLight.at(probe, e.x(), e.y() + 0.5, e.z());
        ModelDrawer drawer = new ModelDrawer();
        if (e.type().endsWith("end_crystal")) {
            if (crystal.isEmpty() || crystalTexture.isEmpty()) {
                return false;
            }
            // glass shells and cube are tilted; the outer glass is lifted
            Posing pose = new Posing().turn("outer_glass", TILT).turn("inner_glass", TILT).turn("cube", TILT).move("outer_glass", LIFT[0], LIFT[1], LIFT[2]);
            // ShowBottom defaults to true, so the base is hidden only when the data sets it to
            // false.
            if (!Json.bool(e.data(), "ShowBottom", true)) {
                pose.hide("base");
            }
            // The crystal is drawn at twice its model size, with a -0.5 y offset applied after the
            // scale.
            drawer.draw(crystal.get(), pose, PoseStack.at(e.x(), e.y(), e.z()).scale(2.0).translate(0, -0.5, 0), Surface.cutout(crystalTexture.get()), light.sky(), light.block(), out, null);
            return true;
        }
        // leash knot, with the model space flipped on x and y
        if (knot.isEmpty() || knotTexture.isEmpty()) {
            return false;
        }
        // The knot uses rest posing, with no translation beyond the entity position.
        drawer.draw(knot.get(), Posing.REST, PoseStack.at(e.x(), e.y(), e.z()).scale(-1.0F, -1.0F, 1.0F), Surface.cutout(knotTexture.get()), light.sky(), light.block(), out, null);
        return true;
    }
}
