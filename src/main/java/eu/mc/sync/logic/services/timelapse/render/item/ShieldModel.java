/*
 * The shield entity model is looked up once at construction. Each render picks the wood texture
 * from the stack's components, draws handle and plate solid, and then, only for decorated shields,
 * redraws the plate once per BannerPatterns layer with that layer's texture and tint in the
 * translucent layer.
 */
package eu.mc.sync.logic.services.timelapse.render.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.Layer;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;
import eu.mc.sync.logic.services.timelapse.render.part.ModelDrawer;
import eu.mc.sync.logic.services.timelapse.render.part.ModelLayers;
import eu.mc.sync.logic.services.timelapse.render.part.ModelPart;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;
import eu.mc.sync.logic.services.timelapse.render.part.Posing;
import eu.mc.sync.logic.services.timelapse.render.part.Surface;

import java.util.List;
import java.util.Optional;

/**
 * Shield special model: the {@code handle} piece followed by the
 * {@code plate} piece in the rest pose. A base colour or banner patterns
 * replace the {@code shield_base_nopattern} texture with
 * {@code shield_base} and layer the pattern textures over the plate
 * (shared {@link BannerPatterns}).
 */
final class ShieldModel implements SpecialItemModel {

    /** Per-pattern-layer scale step against z-fighting. */
    private static final float LAYER_STEP = 0.002f;

    private final Assets assets;
    /**
     * Empty when the assets have no shield layer, in which case render draws nothing.
     */
    private final Optional<ModelPart> model;

    ShieldModel(Assets assets) {
        this.assets = assets;
        this.model = ModelLayers.of(assets).get("shield");
    }

    @Override
    public void render(JsonObject spec, ItemStack stack, PoseStack pose, ItemLight light, Mesh out) {
        if (model.isEmpty()) {
            return;
        }
        // Either part may be missing; each is checked before it is drawn.
        ModelPart handle = model.get().find("handle");
        ModelPart plate = model.get().find("plate");
        ModelDrawer drawer = new ModelDrawer();
        // without base colour or patterns the plain shield texture is used.
        JsonElement base = stack.component("base_color");
        JsonElement patterns = stack.component("banner_patterns");
        // A shield is plain only with no base colour and no non-empty patterns array; a base
        // colour alone switches to shield_base.
        boolean plain = base == null
                && (patterns == null || !patterns.isJsonArray() || patterns.getAsJsonArray().isEmpty());
        Optional<Texture> wood = assets.texture(plain
                ? "entity/shield/shield_base_nopattern"
                : "entity/shield/shield_base");
        // Without the chosen wood texture nothing is drawn, not even the handle.
        if (wood.isEmpty()) {
            return;
        }
        if (handle != null) {
            drawer.draw(
                    handle, Posing.REST, pose, Surface.cutout(wood.get()).in(Layer.SOLID),
                    light.sky(), light.block(), out, null
            );
        }
        // No plate means no surface for the pattern layers either, so render stops here.
        if (plate == null) {
            return;
        }
        drawer.draw(
                plate, Posing.REST, pose, Surface.cutout(wood.get()).in(Layer.SOLID),
                light.sky(), light.block(), out, null
        );
        // Past this point base_color, when present, is read as a string, and a missing one is
        // passed to BannerPatterns as white.
        if (plain) {
            return;
        }
        // each pattern layer is drawn on the plate, scaled slightly
        // further outward than the one before it.
        List<BannerPatterns.Layer> layers = BannerPatterns.layers(
                assets, "entity/shield/", base == null ? "white" : base.getAsString(), patterns
        );
        // Layer i is drawn on pose.copy() scaled by 1 + 0.002 * (i + 1), so the first is 1.002 and
        // the second 1.004, keeping each later layer outside the earlier ones.
        for (int i = 0; i < layers.size(); i++) {
            BannerPatterns.Layer layer = layers.get(i);
            drawer.draw(
                    plate, Posing.REST, pose.copy().scale(1f + LAYER_STEP * (i + 1)),
                    Surface.cutout(layer.texture()).in(Layer.TRANSLUCENT).tinted(layer.rgb()),
                    light.sky(), light.block(), out, null
            );
        }
    }
}
