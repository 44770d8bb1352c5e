/*
 * Renders the trident item from the trident entity model and texture, both looked up once in the
 * constructor.
 */
package eu.mc.sync.logic.services.timelapse.render.item;

import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;
import eu.mc.sync.logic.services.timelapse.render.part.ModelDrawer;
import eu.mc.sync.logic.services.timelapse.render.part.ModelLayers;
import eu.mc.sync.logic.services.timelapse.render.part.ModelPart;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;
import eu.mc.sync.logic.services.timelapse.render.part.Posing;
import eu.mc.sync.logic.services.timelapse.render.part.Surface;

import java.util.Optional;

/**
 * Trident special model: the {@code trident} entity model with the
 * {@code entity/trident/trident} texture, undecorated.
 */
final class TridentModel implements SpecialItemModel {

    private final Optional<ModelPart> model;
    private final Optional<Texture> texture;

    TridentModel(Assets assets) {
        this.model = ModelLayers.of(assets).get("trident");
        // Either lookup may be empty; render then draws nothing.
        this.texture = assets.texture("entity/trident/trident");
    }

    @Override
    public void render(JsonObject spec, ItemStack stack, PoseStack pose, ItemLight light, Mesh out) {
        if (model.isEmpty() || texture.isEmpty()) {
            return;
        }
        // The whole model is drawn at rest in one pass with a cutout surface and no explicit
        // layer; the spec and stack are never read, so every trident looks the same.
        new ModelDrawer().draw(
                model.get(), Posing.REST, pose, Surface.cutout(texture.get()),
                light.sky(), light.block(), out, null
        );
    }
}
